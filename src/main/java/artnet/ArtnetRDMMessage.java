package artnet;

/**
 * ArtRdm (opcode 0x8300) carrying an ANSI E1.20 packet without its start code from byte 24:
 * sub-start code, length, destination and source UIDs, transaction number, port or response
 * type, message count, sub-device, command class, parameter id, data length, data, checksum.
 * Discovery requests, ArtTodRequest (0x8000) and ArtTodControl (0x8200), travel in it too.
 */
public class ArtnetRDMMessage extends ArtnetMessage
{
	private static final long serialVersionUID = 0xa7L;

	public static final int kOpRdm = 0x8300;
	public static final int kOpTodRequest = 0x8000;
	public static final int kOpTodControl = 0x8200;

	public static final int kNetIdx = 21;
	public static final int kCommandIdx = 22;
	public static final int kAddressIdx = 23;
	public static final int kRdmIdx = 24;
	public static final int kLengthIdx = 25;
	public static final int kDestUidIdx = 26;
	public static final int kSourceUidIdx = 32;
	public static final int kTransactionIdx = 38;
	public static final int kResponseTypeIdx = 39;
	public static final int kCommandClassIdx = 43;
	public static final int kParamIdIdx = 44;
	public static final int kParamLengthIdx = 46;
	public static final int kParamDataIdx = 47;

	public static final int kGetCommand = 0x20;
	public static final int kSetCommand = 0x30;
	public static final int kResponseAck = 0;
	public static final int kResponseNack = 2;
	public static final int kResponseOverflow = 3;

	/** the controller's own UID, in the prototype manufacturer range */
	public static final long kControllerUid = 0x7FF000000001L;
	private static final int kStartCode = 0xCC;
	/**
	 * One counter is shared by all messages. Only its low 8 bits are written, so transaction
	 * numbers wrap every 256.
	 */
	private static int sTransaction = 0;

	private int mRetryCount;

	public ArtnetRDMMessage(int iSize)
	{	super(kOpRdm, Math.max(iSize, kRdmIdx));	}

	public void copyWithRetries(ArtnetRDMMessage iMsg)
	{
		copy(iMsg);
		// copy() alone does not carry the retry count.
		mRetryCount = iMsg.mRetryCount;
	}

	public void increaseRetryCount()
	{	mRetryCount++;	}

	public int getRetryCount()
	{	return mRetryCount;	}

	/** a GET or SET with a one byte parameter */
	public void fill(int iUniverse, long iUid, byte iParamId, int iCommandClass, byte iParamData)
	{	fill(iUniverse, iUid, iCommandClass, iParamId & 0xFF, new byte[] {iParamData});	}

	public void fill(int iUniverse, long iUid, int iCommandClass, int iParamId, byte[] iParamData)
	{
		// 47 bytes up to the parameter data, then the data, then a 2-byte checksum.
		reset(kOpRdm, kParamDataIdx + iParamData.length + 2);
		setByte(kSequenceIdx, 1);					// RDM version
		setUniverseFields(iUniverse, kAddressIdx);
		setByte(kRdmIdx, 1);						// sub-start code
		// The RDM length counts the start code, which is not in the buffer, but not the checksum:
		// 23 + n bytes plus 1. For example, 1 data byte gives 25.
		setByte(kLengthIdx, kParamDataIdx - kRdmIdx + 1 + iParamData.length);
		setUid(kDestUidIdx, iUid);
		setUid(kSourceUidIdx, kControllerUid);
		setByte(kTransactionIdx, sTransaction++);
		setByte(kResponseTypeIdx, 1);				// port id
		setByte(kCommandClassIdx, iCommandClass);
		setShortBE(kParamIdIdx, iParamId);
		setByte(kParamLengthIdx, iParamData.length);
		System.arraycopy(iParamData, 0, mData, kParamDataIdx, iParamData.length);
		// The sum starts at the start code because the buffer lacks it, then adds every byte from
		// the sub-start code to the last data byte.
		int sum = kStartCode;
		for (int i = kRdmIdx; i < kParamDataIdx + iParamData.length; i++)
		{
			sum += getByte(i);
		}
		// setShortBE keeps only the low 16 bits of the sum.
		setShortBE(kParamDataIdx + iParamData.length, sum);
	}

	/** full discovery is ArtTodControl flush, incremental an ArtTodRequest */
	public void fillDiscovery(int iUniverse, boolean iFull)
	{
		if (iFull)
		{
			// A bare 24-byte header; the universe low byte goes at 23.
			reset(kOpTodControl, kRdmIdx);
			setByte(kCommandIdx, 1);				// AtcFlush
			setUniverseFields(iUniverse, kAddressIdx);
		}
		else
		{
			// 24 header bytes plus a 32-byte address list, of which only the first entry is used.
			reset(kOpTodRequest, kRdmIdx + 32);
			setByte(kAddressIdx, 1);				// address count
			// In ArtTodRequest the universe low byte sits in the first address slot at 24, not at
			// 23.
			setUniverseFields(iUniverse, kRdmIdx);
		}
	}

	private void setUniverseFields(int iUniverse, int iAddressIdx)
	{
		setByte(kNetIdx, (iUniverse >> 8) & 0x7F);
		setByte(iAddressIdx, iUniverse);
	}

	private void setUid(int iIdx, long iUid)
	{
		for (int i = 0; i < 6; i++)
		{
			// 48-bit UID written high byte first; getUid reads it back the same way.
			mData[iIdx + i] = (byte) (iUid >> (40 - 8 * i));
		}
	}

	public static long getUid(byte[] iData, int iIdx)
	{
		long uid = 0;
		for (int i = 0; i < 6; i++)
		{
			uid = (uid << 8) | (iData[iIdx + i] & 0xFF);
		}
		return uid;
	}

	public int getUniverse()
	{
		// Reads the universe from the same place fillDiscovery wrote it for each opcode.
		int addressIdx = getOpcode() == kOpTodRequest ? kRdmIdx : kAddressIdx;
		return getByte(addressIdx) | (getByte(kNetIdx) << 8);
	}

	public long GetSourceUid()
	{	return getUid(mData, kSourceUidIdx);	}

	public long GetDestUid()
	{	return getUid(mData, kDestUidIdx);	}

	/** 0 ack, 1 ack timer, 2 nack, 3 ack overflow */
	public int GetResponseType()
	{	return getByte(kResponseTypeIdx);	}

	public int getCommandClass()
	{	return getByte(kCommandClassIdx);	}

	public int getParamId()
	{	return getShortBE(kParamIdIdx);	}

	public int getParamDataLength()
	{	return getByte(kParamLengthIdx);	}

	public byte getParamDataByte()
	{	return mData[kParamDataIdx];	}

	public short getParamDataShort()
	{	return (short) getShortBE(kParamDataIdx);	}

	/** the first iCount parameter data bytes, zero past the data length */
	public byte[] getParamDataBytes(int iCount)
	{
		byte[] data = new byte[iCount];
		// Bounded by the request, the declared data length and the bytes received; a negative
		// count copies nothing.
		int count = Math.min(iCount, Math.min(getParamDataLength(), mMsgSize - kParamDataIdx));
		System.arraycopy(mData, kParamDataIdx, data, 0, Math.max(count, 0));
		return data;
	}
}
