package artnet;

import java.io.IOException;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An Art-Net framed UDP message: a byte buffer mMsgSize long that sends itself to port 6454.
 * Bytes 0-7 hold "Art-Net", 8-9 the opcode (low byte first), 10-11 the protocol version and,
 * for the messages that have one, 12 the sequence number.
 */
public class ArtnetMessage implements Serializable
{
	private static final long serialVersionUID = 0xa1L;

	public static final int kArtnetPort = 6454;
	public static final int kHeaderSize = 12;
	public static final int kSequenceIdx = 12;
	/**
	 * Eight bytes including the trailing NUL, matching header bytes 0-7.
	 */
	private static final byte[] kArtnetId = "Art-Net\0".getBytes(StandardCharsets.US_ASCII);
	private static final int kProtocolVersion = 14;

	public int mMsgSize;
	protected byte[] mData;

	public ArtnetMessage(int iOpcode, int iSize)
	{	reset(iOpcode, iSize);	}

	/** start over as an empty message of this opcode and size */
	protected void reset(int iOpcode, int iSize)
	{
		mMsgSize = iSize;
		mData = new byte[iSize];
		System.arraycopy(kArtnetId, 0, mData, 0, kArtnetId.length);
		setOpcode(iOpcode);
		// Byte 10 stays 0, so version 14 goes out high byte first as 0x00 0x0E.
		mData[11] = kProtocolVersion;
	}

	public ArtnetMessage(byte[] iData, int iLength)
	{
		// An empty buffer makes copy allocate exactly iLength bytes.
		mData = new byte[0];
		copy(iData, iLength);
	}

	/**
	 * @return the opcode of a received packet, or -1 when it is not Art-Net
	 */
	public static int getMsgOpcode(byte[] iData)
	{
		// Packets shorter than the 12-byte header, or without the ID, give -1.
		if (iData.length < kHeaderSize || !Arrays.equals(iData, 0, 8, kArtnetId, 0, 8))
		{
			return -1;
		}
		// For example, bytes 0x00 0x50 give opcode 0x5000.
		return (iData[8] & 0xFF) | ((iData[9] & 0xFF) << 8);
	}

	public int getOpcode()
	{	return getMsgOpcode(mData);	}

	public void setOpcode(int iOpcode)
	{	setShortLE(8, iOpcode);	}

	/**
	 * The byte wraps, so the unsigned sequence goes from 255 to 0.
	 */
	public void incrementSequenceNumber()
	{	mData[kSequenceIdx]++;	}

	/**
	 * iSize may be smaller than mMsgSize to send only a prefix. Send failures are logged, not
	 * thrown.
	 */
	public void send(DatagramSocket iSocket, int iSize, InetAddress iAddr)
	{
		try
		{
			iSocket.send(new DatagramPacket(mData, iSize, iAddr, kArtnetPort));
		}
		catch (IOException ex)
		{
			System.err.println("ArtnetMessage send to " + iAddr + ": " + ex);
		}
	}

	public void send(DatagramSocket iSocket, String iAddress)
	{
		try
		{
			send(iSocket, mMsgSize, InetAddress.getByName(iAddress));
		}
		catch (UnknownHostException ex)
		{
			System.err.println("ArtnetMessage unknown host " + iAddress);
		}
	}

	public void copy(ArtnetMessage iMsg)
	{	copy(iMsg.mData, iMsg.mMsgSize);	}

	public void copy(byte[] iData, int iLength)
	{
		// The buffer only grows. A larger buffer keeps stale bytes past iLength, and mMsgSize
		// marks the end.
		if (mData.length < iLength)
		{
			mData = new byte[iLength];
		}
		System.arraycopy(iData, 0, mData, 0, iLength);
		mMsgSize = iLength;
	}

	public byte[] getData()
	{	return mData;	}

	// field access, unsigned
	public int getByte(int iIdx)
	{	return mData[iIdx] & 0xFF;	}

	public void setByte(int iIdx, int iValue)
	{	mData[iIdx] = (byte) iValue;	}

	public int getShortLE(int iIdx)
	{	return (mData[iIdx] & 0xFF) | ((mData[iIdx + 1] & 0xFF) << 8);	}

	public void setShortLE(int iIdx, int iValue)
	{
		mData[iIdx] = (byte) iValue;
		mData[iIdx + 1] = (byte) (iValue >> 8);
	}

	public int getShortBE(int iIdx)
	{	return ((mData[iIdx] & 0xFF) << 8) | (mData[iIdx + 1] & 0xFF);	}

	public void setShortBE(int iIdx, int iValue)
	{
		mData[iIdx] = (byte) (iValue >> 8);
		mData[iIdx + 1] = (byte) iValue;
	}

	// a null padded text field of iLength bytes
	protected String getString(int iIdx, int iLength)
	{
		int end = iIdx;
		// Stops at the first NUL, at the field end, or at the end of the received data, whichever
		// comes first.
		while (end < iIdx + iLength && end < mMsgSize && mData[end] != 0)
		{
			end++;
		}
		return new String(mData, iIdx, end - iIdx, StandardCharsets.US_ASCII);
	}

	protected void setString(int iIdx, int iLength, String iText)
	{
		byte[] text = iText.getBytes(StandardCharsets.US_ASCII);
		Arrays.fill(mData, iIdx, iIdx + iLength, (byte) 0);
		// At most iLength - 1 bytes are copied, so the field always ends in a NUL. Characters
		// outside ASCII become '?'.
		System.arraycopy(text, 0, mData, iIdx, Math.min(text.length, iLength - 1));
	}
}
