/*
 * Connects to one device given by IP address and prints each parking-space report it sends, then
 * saves any attached picture to disk. main initialises the native SDK, logs in, and registers
 * parkingSpaceInfoCallback only when the login handle is non-zero. The callback copies a fixed
 * 1392-byte result block and decodes up to six records from it using byteArrayToInt and strlen. It
 * turns codes into text with getStatus and getName, and passes picture bytes to savePic. nTotalID
 * is a static counter shared across every callback invocation.
 */
package demo;

import com.sun.jna.Pointer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Demo {
	
	/**
	 * 把byte[]作为4字节的整型进行解析
	 * @param b			解析的字节数组
	 * @param offset	解析位置的偏移
	 * @param len		解析字节的长度
	 */
	private static int byteArrayToInt(byte[] b, int offset, int len) {
	      int value = 0;
	      for (int i = 0; i < len; i++) {
	         // Little-endian: byte i lands in bits 8*i upward, so bytes 0x01,0x02 with len 2 give
	         // 0x0201 = 513; masking with 0xFF stops sign extension of negative bytes.
	         value += (b[offset + i] &0x000000FF) << (8 * i);
	      }
	      return value;
	}
	
	/**
	 * 获取实际C语言字符串长度
	 * @param b			字节数组
	 * @param offset	解析位置的偏移
	 * @param maxlen	最大长度
	 */
	private static int strlen(byte[] b, int offset, int maxlen) {
		// Returns the index of the first NUL within maxlen bytes, or maxlen if none is found, so
		// the result can be used directly as a String length.
		for(int i = 0; i < maxlen; i++) {
			if(b[offset + i] == '\0') {
				return i;
			}
		}
		return maxlen;
	}

	public static void savePic(String strIP, byte[] data) {
		String strPath = "D:/Parking_java/";
		Date dtNow = new Date();
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat timeFormat=new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String dateNow = dateFormat.format(dtNow);
		String timeNow = timeFormat.format(dtNow);
		// Pictures are grouped per device IP and per day, for example
		// D:/Parking_java/<ip>/<yyyyMMdd>/<yyyyMMddHHmmssSSS>.jpg.
		strPath += strIP + "/" + dateNow;
		File file=new File(strPath);

		if(!file.exists()){
			file.mkdirs();
		}
		String filename = strPath + "/" + timeNow;
		filename = filename.trim();
		filename += ".jpg";
		// Two pictures stamped in the same millisecond get the same name, so the later write
		// replaces the earlier one; IOException is only printed, not rethrown.
		try (DataOutputStream out=new DataOutputStream(new FileOutputStream(filename))) {
			
			out.write(data);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}
	
	private final static int ICE_MAX_PARKING_SPACE_NUM = 6;
	static int nTotalID = 0;
	private static String getStatus(int nStatus) {
		String strResult = "";
		// Codes not listed here, including combinations such as 3, yield an empty string.
		switch(nStatus) {
		case 0:
			strResult = "none";
			break;
		case 1: 
			strResult = "Car in parking space";
			break;
		case 2: 
			strResult = "empty";
			break;
		case 4:
			strResult = "One car occupies multiple parking spaces";
			break;
		case 8:
			strResult = "disable";
			break;
		}
		return strResult;
	}
	
	private static String getName(String[] names, int nIndex) {
		// Out-of-range codes from the device map to an empty string instead of throwing.
		if (nIndex < 0 || nIndex >= names.length) {
			return "";
		}
		return names[nIndex];
	}
	
	public static class parkingSpaceInfoCallback implements JNADll.IParkingSpaceInfoCallback {
		public void ICE_IPCSDK_OnParkingSpaceInfo(int nPort, String strIP, Pointer pstParkingResult, Pointer pcPicData, int u32PicLen, Pointer pvReserve,
				int u32Reserve1, int u32Reserve2, int u32Reserve3, int u32Reserve4) {
			if(pstParkingResult != null) {
				byte[] baData = new byte[1392];
				pstParkingResult.read(0, baData, 0, 1392);

				byte byTotal = baData[0];
				// byTotal is a signed byte, so it is clamped to the range 0..6 before it sizes the
				// arrays and bounds the loops.
				int nTotal = byTotal < ICE_MAX_PARKING_SPACE_NUM ? byTotal : ICE_MAX_PARKING_SPACE_NUM;
				if (nTotal < 0) {
					nTotal = 0;
				}
				int [] nParkingPlaceStatus = new int[nTotal];
				String [] strPlateNum = new String[nTotal];
				int [] nPlateColor = new int[nTotal];
				int [] nCarType = new int[nTotal];
				int [] nEventType = new int[nTotal];
				
				int nOffset = 4;
				int nLen = 0;

				for(int i = 0; i < nTotal; i++) {
					// Records start after a 4-byte header and are 220 bytes apart; for space i=1
					// the status is at 224, the plate text at 228 (up to 16 bytes), colour at 260,
					// car type at 316 and event at 320.
					nParkingPlaceStatus[i] = byteArrayToInt(baData, nOffset + i * 220, 4); 
					nLen = strlen(baData, nOffset + 4 + i * 220, 16);
					try {
						strPlateNum[i] = new String(baData, nOffset + 4 + i * 220, nLen, "GB2312");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					nPlateColor[i] = byteArrayToInt(baData, nOffset + 36 + i * 220, 4);
					nCarType[i] = byteArrayToInt(baData, nOffset + 36 + 56 + i * 220, 4);
					nEventType[i] = byteArrayToInt(baData, nOffset + 36 + 60 + i * 220, 4);
				}

				String[] strColor = {"Unknown", "Blue", "Yellow", "White", "Black", "Green", "Green", "Yellow-green"};
				String[] strCarType = {"temporary", "book", "fixed"};
				String[] strEventType = {"No change", "Car in", "Car out"};
				
				for(int i = 0; i < nTotal; i++) {
					// nTotalID increments once per printed space, giving a running row number
					// across all reports.
					System.out.print((++nTotalID) + "," + strIP + "," + (i + 1) + "," + getStatus(nParkingPlaceStatus[i]) + "," + strPlateNum[i] + ",");
					System.out.println(getName(strColor, nPlateColor[i]) + "," + getName(strCarType, nCarType[i]) + "," + getName(strEventType, nEventType[i]));
				}
			}
			if(u32PicLen > 0) {
				byte[] baData = new byte[u32PicLen];
				// The picture is read only when a positive length is reported.
				pcPicData.read(0, baData, 0, u32PicLen);
				savePic(strIP, baData);
			}
		}
	}
	static int hSDK = 0;	//登录句柄
	/**
	 * Held in a static field so the callback object stays reachable for as long as the SDK may
	 * call it.
	 */
	static parkingSpaceInfoCallback callback = new parkingSpaceInfoCallback();
	public static void main(String[] args) {
		
		// args[0] 设备的ip地址
		if (args.length == 0) {
			System.out.println("Please input ip");
			System.exit(0);
		}
		JNADll.ICESDKInstance.ICE_IPCSDK_Init();
		
		hSDK = JNADll.ICESDKInstance.ICE_IPCSDK_Login(args[0], "", "", null, null, null, 1);
		
		//设定回调函数后会收到每一次车检发送过来的数据
		if (hSDK != 0) {
			System.out.println("connect success");
			JNADll.ICESDKInstance.ICE_IPCSDK_SetParkingSpaceInfoCallBack(hSDK, callback, 0);
		}else {
			System.out.println("connect failed");
			return;
		}
		
		// Keeps the program running so callbacks can keep arriving; it never logs out or calls
		// Fini.
		while(true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
