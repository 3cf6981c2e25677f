/*
 * Wraps a received sACN datagram and reads its fields in place at fixed big-endian offsets,
 * keeping the caller's array without copying it. isValidsACNPacket checks the length and the fixed
 * preamble, vector, address-type and start-code fields. The accessors index the array without
 * their own bounds checks, so they only stay in range on a packet that has passed validation.
 */
package beldalio;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An E1.31 (sACN) data packet: root, framing and DMP layers, the property values (start code
 * first) from byte 125.
 */
public class StreamingACNMessage implements DmxMessage
{
	private static final byte[] kAcnId = "ASC-E1.17\0\0\0".getBytes(StandardCharsets.US_ASCII);
	private static final int kAcnIdIdx = 4;
	private static final int kRootVectorIdx = 18;
	private static final int kFramingVectorIdx = 40;
	private static final int kPriorityIdx = 108;
	private static final int kUniverseIdx = 113;
	private static final int kDmpVectorIdx = 117;
	private static final int kAddressTypeIdx = 118;
	private static final int kValueCountIdx = 123;
	private static final int kStartCodeIdx = 125;

	private final byte[] mData;

	public StreamingACNMessage(byte[] iData)
	{
		mData = iData;
	}

	public boolean isValidsACNPacket()
	{
		// A length above 125 puts every fixed offset read here and by the accessors, the start
		// code included, inside the array.
		return mData.length > kStartCodeIdx
				&& getShort(0) == 0x0010
				&& Arrays.equals(mData, kAcnIdIdx, kAcnIdIdx + kAcnId.length, kAcnId, 0, kAcnId.length)
				&& getInt(kRootVectorIdx) == 4
				&& getInt(kFramingVectorIdx) == 2
				&& mData[kDmpVectorIdx] == 2
				&& (mData[kAddressTypeIdx] & 0xFF) == 0xA1
				&& mData[kStartCodeIdx] == 0;
	}

	private int getShort(int iIdx)
	{	return ((mData[iIdx] & 0xFF) << 8) | (mData[iIdx + 1] & 0xFF);	}

	private int getInt(int iIdx)
	{	return (getShort(iIdx) << 16) | getShort(iIdx + 2);	}

	@Override
	public Protocol getProtocol()
	{	return Protocol.kStreamingACN;	}

	@Override
	public int getUniverse()
	{	return getShort(kUniverseIdx);	}

	@Override
	public int getSystemOrPriority()
	{	return mData[kPriorityIdx] & 0xFF;	}

	@Override
	public int getPhysicalOrPort()
	{	return 0;	}

	@Override
	public int getSlotCount()
	{	return Math.max(0, Math.min(getShort(kValueCountIdx) - 1, mData.length - kStartCodeIdx - 1));	}

	@Override
	public byte getDmxByte(int iSlot)
	{	return mData[kStartCodeIdx + 1 + iSlot];	}
}
