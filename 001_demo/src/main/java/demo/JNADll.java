/*
 * JNA binding for the native camera SDK, loaded once from the working directory into
 * ICESDKInstance. Demo calls Init, then OpenPreview and RegLprResult for each camera, then
 * TriggerExt or OpenGate, then Close for each handle and Fini.
 */
package demo;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;

public interface JNADll extends Library {
	// 载入ice_ipcsdk.dll
	// DLL位于当前工作目录
	String strdir = System.getProperty("user.dir")
			+ "\\ice_ipcsdk.dll";
	/**
	 * Loaded when the interface is first used; if the library file is missing, loadLibrary throws
	 * and no call through ICESDKInstance can succeed.
	 */
	JNADll ICESDKInstance = Native.loadLibrary(strdir, JNADll.class);

	// SDK对外标准函数
	// SDK初始化
	void ICE_IPCSDK_Init();

	// 打开预览
	int ICE_IPCSDK_OpenPreview(String strIP, byte bMainOrSub, byte bTCPOrUDP,
			WinDef.HWND hwnd, Demo.IPlateCallback func, int param);
	
	//建立通道
    int ICE_IPCSDK_OpenDevice(String strIP);

	// 设置车牌回调
	void ICE_IPCSDK_SetPlateCallback(int hSdk, Demo.IPlateCallback func, int param);
	
	//订阅车牌
	int ICE_IPCSDK_RegLprResult(int hSdk, int nType, int nFlag);

	// 关闭预览 同OpenPreview
	void ICE_IPCSDK_Close(int hSdk);

	// 抓拍
	int ICE_IPCSDK_TriggerExt(int hSdk);
	
	//开闸
	int ICE_IPCSDK_OpenGate(int hSdk);

	// SDK反初始化
	int ICE_IPCSDK_Fini();

}
