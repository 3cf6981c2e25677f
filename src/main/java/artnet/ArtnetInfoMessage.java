package artnet;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * S400 device info: the request (opcode 0x010D), the reply (0x020D Mod/RI and nodes, 0x120D
 * FOH) and the config message (0x150D), which is a reply sent back with changed fields.
 * Layout after the sequence byte: device type, name, two breakout addresses and names, then
 * kMaxPorts port records of status, direction, universe (signed, low byte first) and source.
 */
public class ArtnetInfoMessage extends ArtnetMessage
{
	private static final long serialVersionUID = 0xa2L;

	public static final int kOpInfoRequest = 0x010D;
	public static final int kOpInfoReply = 0x020D;
	public static final int kOpInfoReplyFOH = 0x120D;
	public static final int kOpConfig = 0x150D;

	public static final int kMaxPorts = 17;
	public static final int kTypeIdx = 13;
	public static final int kNameIdx = 14;
	public static final int kNameSize = 32;
	public static final int kBreakout1IpIdx = 46;
	public static final int kBreakout2IpIdx = 50;
	public static final int kBreakout1NameIdx = 54;
	public static final int kBreakout2NameIdx = 70;
	public static final int kBreakoutNameSize = 16;
	public static final int kPortIdx = 86;
	public static final int kPortSize = 5;
	// offsets inside a port record
	public static final int kPortStatus = 0;
	public static final int kPortDirection = 1;
	public static final int kPortUniverse = 2;
	public static final int kPortSource = 4;
	/**
	 * 86 + 17 × 5 = 171 bytes, the full size of a reply or config message.
	 */
	public static final int kInfoSize = kPortIdx + kMaxPorts * kPortSize;

	/** the info request */
	public ArtnetInfoMessage()
	{	super(kOpInfoRequest, kTypeIdx + 1);	}

	/**
	 * Goes through the byte-array constructor of ArtnetMessage, which allocates its own buffer, so
	 * the copy does not share bytes with iMsg.
	 */
	public ArtnetInfoMessage(ArtnetInfoMessage iMsg)
	{	super(iMsg.mData, iMsg.mMsgSize);	}

	public ArtnetInfoMessage(byte[] iData, int iLength)
	{
		// A received packet always becomes kInfoSize bytes: a short packet leaves its missing
		// fields zero and a longer one is cut at 171.
		super(new byte[kInfoSize], kInfoSize);
		System.arraycopy(iData, 0, mData, 0, Math.min(iLength, kInfoSize));
	}

	public boolean isEqual(ArtnetInfoMessage iMsg)
	{
		// The sequence byte is skipped, so two replies that differ only in sequence number compare
		// equal.
		return mMsgSize == iMsg.mMsgSize
				&& Arrays.equals(mData, 0, kSequenceIdx, iMsg.mData, 0, kSequenceIdx)
				&& Arrays.equals(mData, kSequenceIdx + 1, mMsgSize, iMsg.mData, kSequenceIdx + 1, mMsgSize);
	}

	public String getDeviceName()
	{	return getString(kNameIdx, kNameSize);	}

	public void setDeviceName(String iName)
	{	setString(kNameIdx, kNameSize, iName);	}

	/** 0 Mod/RI and FOH (told apart by opcode), 10 Node, 11 Node+, 12 SuperNode */
	public int getDeviceType()
	{	return getByte(kTypeIdx);	}

	public String getBreakout1Ip()
	{	return getIp(kBreakout1IpIdx);	}

	public String getBreakout2Ip()
	{	return getIp(kBreakout2IpIdx);	}

	private String getIp(int iIdx)
	{
		try
		{
			// Four bytes is always a valid IPv4 length, so the catch only satisfies the checked
			// exception.
			return InetAddress.getByAddress(Arrays.copyOfRange(mData, iIdx, iIdx + 4)).getHostAddress();
		}
		catch (UnknownHostException ex)
		{
			return "";
		}
	}

	public String getBreakout1Name()
	{	return getString(kBreakout1NameIdx, kBreakoutNameSize);	}

	public void setBreakout1Name(String iName)
	{	setString(kBreakout1NameIdx, kBreakoutNameSize, iName);	}

	public String getBreakout2Name()
	{	return getString(kBreakout2NameIdx, kBreakoutNameSize);	}

	public void setBreakout2Name(String iName)
	{	setString(kBreakout2NameIdx, kBreakoutNameSize, iName);	}

	/**
	 * Ports are 0-based here; for example, port 2's universe field is 86 + 2 × 5 + 2 = 98.
	 */
	public static int portField(int iPort, int iField)
	{	return kPortIdx + iPort * kPortSize + iField;	}

	/** 3 is offline */
	public int getPortStatus(byte iPort)
	{	return getByte(portField(iPort, kPortStatus));	}

	/** 1 in, 2 out, 0 none */
	public int getPortDirection(int iPort)
	{	return getByte(portField(iPort, kPortDirection));	}

	public void setPortDirection(int iPort, int iDirection)
	{	setByte(portField(iPort, kPortDirection), iDirection);	}

	public boolean isPortInput(byte iPort)
	{	return getPortDirection(iPort) == 1;	}

	/** -1 is unassigned */
	public int getUniverse(int iPort)
	{	return (short) getShortLE(portField(iPort, kPortUniverse));	}

	public void setUniverse(int iPort, int iUniverse)
	{	setShortLE(portField(iPort, kPortUniverse), iUniverse);	}

	/** the source letter: 0 a, 1 b, 2 c, 3 * */
	public int getSystem(int iPort)
	{	return mData[portField(iPort, kPortSource)];	}

	public void setSystem(int iPort, byte iSystem)
	{	mData[portField(iPort, kPortSource)] = iSystem;	}
}
