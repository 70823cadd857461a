/*
 * JNA structure with 21 fields mirroring a native plate result: text and picture strings, picture
 * lengths, the plate rectangle, a confidence value, vehicle and alarm codes, and reserved
 * integers. The order that getFieldOrder returns fixes the memory layout JNA uses.
 */
package demo;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ICE_IPCSDK_OnPlate extends Structure {
	public String pvParam;
	public String ip;
	public String pcNumber;
	public String pcColor;
	public String pcPicData;
	public int  picLen;
	public String pcCloseUpPicData;
	public int closeUpPicLen;
	public short platePosLeft;
	public short platePosTop;
	public short platePosRight;
	public short platePosBottom;
	public float PlateConfidence;
	public int vehicleColor;
	public int plateType;
	public int vehicleDir;
	public int alarmType;
	public int reserved1;
	public int reserved2;
	public int reserved3;
	public int reserved4;
	@SuppressWarnings("rawtypes")
	@Override
	protected List getFieldOrder() {
		// Each name must match a public field exactly, and any field added above must also be
		// added here in its native position.
		return Arrays.asList("pvParam", "ip","pcNumber","pcColor", "pcPicData", "picLen", "pcCloseUpPicData", 
				"closeUpPicLen",
				"platePosLeft", "platePosTop", "platePosRight", "platePosBottom",
				"PlateConfidence", "vehicleColor", "plateType", "vehicleDir", "alarmType",
				"reserved1", "reserved2", "reserved3", "reserved4"); 
	}
}
