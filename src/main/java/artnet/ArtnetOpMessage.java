/*
 * Builds outgoing ArtDmx frames and reads received ones through the DmxMessage interface. The
 * sending constructor sizes the buffer to header plus slots and writes the address and length
 * fields; the getters read those offsets back, and setDMXChannel and getDmxByte index slots from
 * kDataIdx.
 */
package artnet;

import beldalio.BeldaLio;
import beldalio.DmxMessage;

/**
 * ArtDmx (opcode 0x5000): sequence, physical, SubUni, Net, length (high byte first), then the
 * DMX data from byte 18.
 */
public class ArtnetOpMessage extends ArtnetMessage implements DmxMessage
{
	private static final long serialVersionUID = 0xa6L;

	public static final int kOpDmx = 0x5000;
	public static final int kPhysicalIdx = 13;
	public static final int kSubUniIdx = 14;
	public static final int kNetIdx = 15;
	public static final int kLengthIdx = 16;
	public static final int kDataIdx = 18;

	public ArtnetOpMessage(int iUniverse, int iPhysical, int iLength)
	{
		super(kOpDmx, kDataIdx + iLength);
		setByte(kPhysicalIdx, iPhysical);
		setByte(kSubUniIdx, iUniverse);
		// The 15-bit universe splits into SubUni (low byte, cut by setByte's cast) and Net (bits
		// 8-14). For example 0x0123 gives SubUni 0x23 and Net 0x01, which getUniverse joins again.
		setByte(kNetIdx, (iUniverse >> 8) & 0x7F);
		setShortBE(kLengthIdx, iLength);
	}

	public ArtnetOpMessage(byte[] iData, int iLength)
	{	super(iData, iLength);	}

	public void setDMXChannel(int iSlot, int iValue)
	{	mData[kDataIdx + iSlot] = (byte) iValue;	}

	@Override
	public Protocol getProtocol()
	{	return Protocol.kArtnet;	}

	@Override
	public int getUniverse()
	{	return getByte(kSubUniIdx) | (getByte(kNetIdx) << 8);	}

	/**
	 * The source is the application's current one, not a field of the packet.
	 */
	@Override
	public int getSystemOrPriority()
	{	return BeldaLio.GetCurrentSource();	}

	@Override
	public int getPhysicalOrPort()
	{	return getByte(kPhysicalIdx);	}

	/**
	 * Clamps the declared length to the bytes actually held, never below zero; a 118-byte packet
	 * declaring 512 slots yields 100.
	 */
	@Override
	public int getSlotCount()
	{	return Math.max(0, Math.min(getShortBE(kLengthIdx), mMsgSize - kDataIdx));	}

	@Override
	public byte getDmxByte(int iSlot)
	{	return mData[kDataIdx + iSlot];	}
}
