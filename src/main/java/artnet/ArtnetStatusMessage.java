package artnet;

/**
 * S400 device status: the request (opcode 0x1A08) and the reply (0x1A09). The reply has four
 * slots (main device, breakout 1, breakout 2, one more), each a device type (low byte first,
 * 0xFFFF none; 0 RI, 1 BOB, 3 FOH input, 51 Node, 47 SuperNode) and 8 version bytes.
 */
public class ArtnetStatusMessage extends ArtnetMessage
{
	private static final long serialVersionUID = 0xa3L;

	public static final int kOpStatusRequest = 0x1A08;
	public static final int kOpStatusReply = 0x1A09;
	public static final int kSlots = 4;
	public static final int kSlotIdx = 14;
	public static final int kSlotSize = 10;
	public static final int kVersionSize = 8;
	public static final int kNoDevice = 0xFFFF;
	/**
	 * 14 + 4 × 10 = 54 bytes.
	 */
	public static final int kStatusSize = kSlotIdx + kSlots * kSlotSize;

	public ArtnetStatusMessage(int iOpcode)
	{
		super(iOpcode, kStatusSize);
		// Every slot starts as no device, so slots beyond a short reply stay empty.
		for (int i = 0; i < kSlots; i++)
		{
			setDeviceType(i, kNoDevice);
		}
	}

	public ArtnetStatusMessage(byte[] iData, int iLength)
	{
		this(kOpStatusReply);
		System.arraycopy(iData, 0, mData, 0, Math.min(iLength, kStatusSize));
	}

	public int getDeviceType(int iSlot)
	{	return getShortLE(kSlotIdx + iSlot * kSlotSize);	}

	public void setDeviceType(int iSlot, int iType)
	{	setShortLE(kSlotIdx + iSlot * kSlotSize, iType);	}

	public byte[] getVersionInfo(int iSlot)
	{
		byte[] version = new byte[kVersionSize];
		// Version bytes follow the 2-byte device type in each slot.
		System.arraycopy(mData, kSlotIdx + iSlot * kSlotSize + 2, version, 0, kVersionSize);
		return version;
	}

	public void setVersionInfo(int iSlot, byte[] iVersion)
	{	System.arraycopy(iVersion, 0, mData, kSlotIdx + iSlot * kSlotSize + 2, kVersionSize);	}

	/** the version as hex text, empty for a slot with no device */
	public String getFullVersion(int iSlot)
	{
		if (getDeviceType(iSlot) == kNoDevice)
		{
			return "";
		}
		StringBuilder text = new StringBuilder();
		for (byte b : getVersionInfo(iSlot))
		{
			// Bytes format as unsigned hex, for example -1 gives "ff"; 8 bytes give 16 characters.
			text.append(String.format("%02x", b));
		}
		return text.toString();
	}
}
