package artnet;

/**
 * ArtTodData (opcode 0x8100): a node's table of RDM devices for one universe; the UID count is
 * at byte 27 and the UIDs, 6 bytes each, follow from byte 28.
 */
public class ArtnetRDMTODData extends ArtnetMessage
{
	private static final long serialVersionUID = 0xa8L;

	public static final int kOpTodData = 0x8100;
	public static final int kUidCountIdx = 27;
	public static final int kUidIdx = 28;

	public ArtnetRDMTODData(byte iUidCount)
	{	super(kOpTodData, kUidIdx + 6 * (iUidCount & 0xFF));	}

	public int getUniverse()
	{	return getByte(ArtnetRDMMessage.kAddressIdx) | (getByte(ArtnetRDMMessage.kNetIdx) << 8);	}

	public int getUidCount()
	{	return Math.min(getByte(kUidCountIdx), (mMsgSize - kUidIdx) / 6);	}

	public long getUid(int iIndex)
	{	return ArtnetRDMMessage.getUid(mData, kUidIdx + 6 * iIndex);	}
}
