/*
 * Maps the native parking SDK into Java through JNA, loading the DLL from the working directory
 * when the interface is first initialised. Calls go through ICESDKInstance; Init precedes Login,
 * whose returned handle is passed as nPort to the other calls.
 */
package demo;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public interface JNADll extends Library{
	
	/**
	 * Built with a backslash separator, so the path assumes a Windows file layout.
	 */
	public static String strdir = System.getProperty("user.dir") + "\\ice_ipgsdk.dll";
	JNADll ICESDKInstance = Native.loadLibrary(strdir, JNADll.class);
	
	//回调函数
	public static interface IParkingSpaceInfoCallback extends Callback {
		/**
		 * JNA invokes this single method from native code, passing pointers that are read only
		 * inside the call.
		 */
		public void ICE_IPCSDK_OnParkingSpaceInfo(int nPort, String strIP, Pointer pstParkingResult, Pointer pcPicData, int u32PicLen, Pointer pvReserve,
				int u32Reserve1, int u32Reserve2, int u32Reserve3, int u32Reserve4);
	}
	
	public void ICE_IPCSDK_Init();
	
	public int ICE_IPCSDK_Fini();
	
	public int ICE_IPCSDK_Login(String pIP, String pUser, String pPwd, Pointer pReserve,
										Pointer pReserve0, Pointer pReserve1, int nReserve);
	public void ICE_IPCSDK_Close(int nPort);
	
	public int ICE_IPCSDK_GetStatus(int nPort);
	
	public void ICE_IPCSDK_SetParkingSpaceInfoCallBack(int nPort,
			IParkingSpaceInfoCallback pParkingSpaceInfoCallback, int nReserve);

	public int ICE_IPCSDK_TransSerialPort(int nPort, byte[] pBuffer, int len);
}
