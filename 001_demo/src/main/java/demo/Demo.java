/*
 * Connects to up to six network cameras whose addresses come from the command line, through a
 * native SDK called via JNA. Each camera's live video is drawn into one black panel of a
 * two-by-three grid, and all cameras report plate results to one shared static callback. main
 * initializes the SDK, opens a preview for each address and stores the handle in hSDK at the same
 * slot index the callback later receives as nIndex, then subscribes to plate results. The callback
 * decodes the plate number and color, updates the per-slot arrays, rebuilds the window title and
 * saves the full and plate pictures through savePic. The buttons trigger a capture or open the
 * gate on every nonzero handle, and closing the window closes all handles before finalizing the
 * SDK.
 */
package demo;

import com.sun.jna.Callback;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import java.awt.Button;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFrame;

/**
 * 使用JNA接入高清球机的Demo程序。
 */

public class Demo extends JFrame {

	/**
	 * 辅助函数：按照车牌号、日期、以及事件类型自动生成图片名称和存储路径
	 */
	public static void savePic(String strIP, String strNumber, byte[] data,
			int type, long lTime) {
		// 创建存放图片的文件夹
		String strPath = "D:/snap_java/";
		// lTime为0时使用当前时间
		Date now = null;
		// lTime is taken as milliseconds since the epoch, as Date(long) expects, so the callers' 0
		// always means the current time.
		if (0 == lTime) {
			now = new Date();
		} else {
			now = new Date(lTime);
		}
		// The day pattern names the folder and the millisecond pattern names the file, giving
		// D:/snap_java/<ip>/<yyyyMMdd>/<yyyyMMddHHmmssSSS>_<plate>.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String dateNow = dateFormat.format(now);
		String timeNow = timeFormat.format(now);
		strPath = strPath + strIP + "/" + dateNow;

		// mkdirs also creates missing parents; its result is not checked, so a failure only shows
		// up when the stream below cannot be opened.
		File file = new File(strPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		// 创建文件绝对路径
		String filename = strPath + "/" + timeNow + "_" + toFileNamePart(strNumber);
		// trim only removes whitespace at the two ends of the whole path, such as blanks trailing
		// the plate text, before the suffix is added.
		filename = filename.trim();
		// Type 1 gives "_plate", 2 "_Capture" and 3 "_trigger"; any other value, including the 0
		// used for the full picture, gets no suffix.
		if (1 == type) {
			filename += "_plate";
		} else if (2 == type) {
			filename += "_Capture";
		} else if (3 == type) {
			filename += "_trigger";
		}
		filename += ".jpg";
		// try-with-resources closes the file even when write fails; errors are printed and not
		// rethrown, so callers cannot tell that saving failed.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(
				filename))) {
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 辅助类： 内部类，车牌结果回调。
	 */
	public static class PlateCallback implements IPlateCallback {
		// 当有车牌结果时进入该回调，nIndex是打开预览时传入的摄像头索引，
		// pLprResult包含车牌信息，pFullPicData是全景图，
		// pPlatePicData是车牌小图，nFullPicLen和nPlatePiclen为对应图片长度。
		public void ICE_IPCSDK_Plate(int nIndex, String strIP,
				Pointer pLprResult, Pointer pFullPicData, int nFullPicLen,
				Pointer pPlatePicData, int nPlatePiclen, int nReserved1,
				int nReserved2) {
			// 解析车牌号
			// 1.将车牌结果内存按照Java字节数组形式读取。
			// 2.分别解析出字节数组中表示车牌号码(128字节)和车牌颜色(32字节)所对应的字节内容，并组织成所对应的字符串信息。
			if (pLprResult == null)
				return;
			
			// The plate number is read from the first 128 bytes of this block and the color from
			// the next 32, each ending at its first zero byte or at the end of its field.
			byte[] data = new byte[1716];
			pLprResult.read(0, data, 0, 1716);

			// 解析车牌号码和车牌颜色
			int nLen = 0;
			String strNumber = ""; // 车牌号码
			String strColor = ""; // 车牌颜色
			try {
				// If a field holds 7 bytes of text followed by zeros, strlen returns 7, so the
				// string excludes the padding.
				nLen = strlen(data, 0, 128);
				strNumber = new String(data, 0, nLen, "UTF-8");
				nLen = strlen(data, 128, 32);
				strColor = new String(data, 128, nLen, "UTF-8");

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// nIndex is the slot passed as the last argument of OpenPreview (0 to 5), so it
			// selects this camera's entries in every per-slot array.
			strNumbers[nIndex] = strNumber;
			strColors[nIndex] = strColor;
			count[nIndex]++;
			String strTitle = "";
			// Each slot with an open handle adds "slot.ip,count,number,color", for example
			// "1.<ip>,3,<plate>,<color> ".
			for(int i = 0; i < 6; i++){
				if(hSDK[i] != 0){
					strTitle = strTitle + (i+1) + "." + strIPs[i] + "," + count[i] + "," + strNumbers[i] + "," + strColors[i] + " ";
				}
			}
			mainFrame.setTitle(strTitle);
		

			// 全景图长度超过0，保存全景图
			if (nFullPicLen > 0) {
				// 用Pointer.read将全景图读取为Java字节数组
				byte[] dst = new byte[nFullPicLen];
				// The picture pointers are read only when their length is positive, so a picture
				// with zero length is never read.
				pFullPicData.read(0, dst, 0, nFullPicLen);
				// 保存全景图到本地
				savePic(strIP, strNumber, dst, 0, 0);
			}
			// 车牌小图长度超过0，保存车牌小图到本地
			if (nPlatePiclen > 0) {
				// 用Pointer.read将车牌小图读取为Java字节数组
				byte[] dst = new byte[nPlatePiclen];
				pPlatePicData.read(0, dst, 0, nPlatePiclen);
				// 保存车牌小图到本地
				savePic(strIP, strNumber, dst, 1, 0);
			}
		}
	}

	/**
	 * 辅助类： 内部类，触发抓拍监听事件
	 */
	public class TriggerListener implements ActionListener {
		/**
		 * Each open camera is triggered on its own, so a failure on one does not stop the others.
		 */
		public void actionPerformed(ActionEvent e) {
			// 开始抓拍
			// 调用外部触发抓拍DLL函数，成功返回1
			for (int i = 0; i < 6; i++) {
				if (hSDK[i] != 0) {
					int nFlag = JNADll.ICESDKInstance.ICE_IPCSDK_TriggerExt(hSDK[i]);
					if (1 == nFlag)
						System.out.println("Camera" + (i + 1) + ": Trigger successed");
					else
						System.out.println("Camera" + (i + 1) + ": Trigger failed");
				}
			}
		}
	}

	public class OpenGateListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// 开闸
			for (int i = 0; i < 6; i++) {
				if (hSDK[i] != 0) {
					int nFlag = JNADll.ICESDKInstance.ICE_IPCSDK_OpenGate(hSDK[i]);
					if (1 == nFlag)
						System.out.println("Camera" + (i + 1) + ": openGate successed");
					else
						System.out.println("Camera" + (i + 1) + ": openGate failed");
				}
			}
		}

	}

	/**
	 * Only windowClosing does any work; the other handlers are empty.
	 */
	public class CloseListener implements WindowListener {
		// 当窗口已经关闭时进入
		public void windowClosed(WindowEvent e) {
		}

		// 当窗口处于关闭过程时执行（譬如点击右上角的“X”）
		public void windowClosing(WindowEvent e) {
			// 完整的结束程序段： 停止预览->反初始化
			// 关闭预览
			for (int i = 0; i < 6; i++) {
				// Every handle is closed and reset to 0 before Fini, so later loops skip it and no
				// handle outlives the SDK.
				if (hSDK[i] != 0) {
					JNADll.ICESDKInstance.ICE_IPCSDK_Close(hSDK[i]);
					hSDK[i] = 0;
				}
			}
			// 反初始化
			JNADll.ICESDKInstance.ICE_IPCSDK_Fini();
		}

		// 当窗口失去焦点时进入
		public void windowDeactivated(WindowEvent e) {
		}

		// 当窗口从最小化状态恢复过来时进入
		public void windowDeiconified(WindowEvent e) {
		}

		// 当窗口最小化时进入
		public void windowIconified(WindowEvent e) {
		}

		// 第一次启动窗口时进入
		public void windowOpened(WindowEvent e) {
		}

		// 当窗口重新获得焦点
		public void windowActivated(WindowEvent e) {
		}

	}

	/**
	 * Demo静态属性数据 包含整个应用程序所需要的属性。 由于实例中管理的预览个数最多为6个，所以各数组长度为6
	 */

	static int[] count = new int[6]; // 6个摄像机的过车计数器

	/**
	 * Last plate number per slot; an entry stays null until that slot's first result.
	 */
	static String[] strNumbers = new String[6];

	static String[] strColors = new String[6];

	/**
	 * The single frame is created at class load, and the listener inner classes are built through
	 * it with mainFrame.new.
	 */
	static Demo mainFrame = new Demo();
	/**
	 * SDK handle per slot; 0 marks a slot that was never opened, failed to open or has been
	 * closed, and every loop skips it.
	 */
	static int[] hSDK = new int[6];
	static Panel panel[] = new Panel[6];
	static Panel mainPanelLeft = new Panel();
	static Panel mainPanelRight = new Panel();
	/**
	 * One callback object serves all cameras; keeping it in a static field keeps it reachable,
	 * which JNA needs for the native side to go on calling it.
	 */
	static PlateCallback callback = new PlateCallback();
	static String[] strIPs = new String[6];

	// JNA入口函数，IP地址从命令行传入
	// 可以传入多个摄像头地址，每个摄像头对应一个预览面板
	// 右侧Button Trigger触发抓拍，Opengate触发开闸
	public static void main(String[] args) {
		// With no addresses the program prints a hint and exits with status 0.
		if (0 == args.length) {
			System.out.println("Please input ip");
			System.exit(0);
		}

		// 程序主窗口
		mainFrame.setLayout(null);
		mainFrame.setVisible(true);
		mainFrame.setBounds(0, 0, 1300, 600);
		// Listeners receive windowClosing before EXIT_ON_CLOSE exits, so the cleanup in CloseListener
		// runs first.
		mainFrame.setDefaultCloseOperation(EXIT_ON_CLOSE);
		mainFrame.addWindowListener(mainFrame.new CloseListener());

		// 主Panel分为左右一边预览，一边Trigger
		// 设置Panel位置
		mainPanelLeft.setBounds(0, 0, 1200, 600);
		mainFrame.add(mainPanelLeft);
		mainPanelRight.setBounds(1200, 0, 100, 600);
		mainFrame.add(mainPanelRight);

		// 抓拍按钮设置
		Button btn_Trigger = new Button("Trigger");
		mainPanelRight.add(btn_Trigger);
		
		Button btn_OpenGate = new Button("Opengate");
		mainPanelRight.add(btn_OpenGate);

		// 创建panel并且设置
		mainPanelLeft.setLayout(new GridLayout(2, 3));
		for (int i = 0; i < 6; i++) {
			panel[i] = new Panel();
			// Column is i % 3 and row is i / 3, so i = 4 gives x 400, y 300.
			panel[i].setBounds((i % 3) * 400, (i / 3) * 300, 400, 300);
			panel[i].setBackground(Color.BLACK);
			mainPanelLeft.add(panel[i]);
		}

		// JNA调用必须进行初始化操作
		JNADll.ICESDKInstance.ICE_IPCSDK_Init();

		// 增加摄像头,建立对应的预览数据结构（IP地址/panel）
		for (int i = 0; i < args.length && i < 6; i++) {
			// 建立对应的数据结构
			strIPs[i] = args[i];
			// 打开预览。通过对应的panel位置信息来打开。
			hSDK[i] = JNADll.ICESDKInstance.ICE_IPCSDK_OpenPreview(
					args[i], (byte) 0x01, (byte) 1,
					createHWNDByComponent(panel[i]), callback, i);

			// 如果hSDK为0，说明失败
			// 暂不理会
			if (0 == hSDK[i]) {
				System.out.println(strIPs[i] + ": connect failed");
			} else {
				System.out.println(strIPs[i] + ": connect successed");
			}
			// 订阅车牌结果，最多尝试3次
			for(int retry = 0; retry < 3; retry++){
				// Subscribing is retried up to three times in a row, stopping at the first return
				// value of 1.
				int nReg = JNADll.ICESDKInstance.ICE_IPCSDK_RegLprResult(hSDK[i], 1, 0);
				if(1 == nReg)
					break;
			}
		}

		// 绑定抓拍监听事件
		btn_Trigger.addActionListener(mainFrame.new TriggerListener());

		// Listeners are attached only after every camera has been opened.
		btn_OpenGate.addActionListener(mainFrame.new OpenGateListener());

	}

	// 辅助函数
	private static WinDef.HWND createHWNDByComponent(Panel panel) {
		// Gives the SDK the native window handle of the panel to draw the video into.
		return new WinDef.HWND(Native.getComponentPointer(panel));
	}

	/**
	 * Parameter order and types must match the native callback signature, because JNA maps the
	 * arguments by position.
	 */
	public interface IPlateCallback extends Callback {
		public void ICE_IPCSDK_Plate(int nIndex, String strIP,
				Pointer pLprResult, Pointer pFullPicData, int nFullPicLen,
				Pointer pPlatePicData, int nPlatePiclen, int nReserved1,
				int nReserved2);
	}

	/**
	 * Slashes and backslashes become underscores so plate text cannot create subfolders; null
	 * becomes an empty string.
	 */
	private static String toFileNamePart(String strName) {
		if (strName == null) {
			return "";
		}
		return strName.replace('/', '_').replace('\\', '_');
	}

	/**
	 * Returns how many bytes come before the first zero at or after nPos, at most nMaxLen; for
	 * "AB" followed by a zero it returns 2.
	 */
	static private int strlen(byte[] pData, int nPos, int nMaxLen) {
		for (int i = 0; i < nMaxLen; i++) {
			if (pData[nPos + i] == 0) {
				return i;
			}
		}
		return nMaxLen;
	}
}
