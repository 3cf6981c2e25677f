package artnet;

/**
 * S400 source settings: the request (opcode 0x320D, with the takeover flag) and the reply
 * (0x220D) carrying the merge setting and the current source.
 */
public class ArtnetSourceMessage extends ArtnetMessage
{
	private static final long serialVersionUID = 0xa4L;

	public static final int kOpSourceRequest = 0x320D;
	public static final int kOpSourceReply = 0x220D;
	public static final int kTakeoverIdx = 13;
	public static final int kMergeIdx = 14;
	public static final int kSourceIdx = 15;
	public static final int kSourceSize = 16;
	private static final String[] kMergeNames = {"disabled", "HTP", "LTP"};

	public ArtnetSourceMessage(int iOpcode)
	{	super(iOpcode, kSourceSize);	}

	public ArtnetSourceMessage(byte[] iData, int iLength)
	{
		// The received bytes then overwrite the header, opcode included.
		this(kOpSourceReply);
		System.arraycopy(iData, 0, mData, 0, Math.min(iLength, kSourceSize));
	}

	public void setTakeoverFlag(boolean iTakeover)
	{	setByte(kTakeoverIdx, iTakeover ? 1 : 0);	}

	public String getMergeSettingString()
	{	return mergeSettingString(getByte(kMergeIdx));	}

	static String mergeSettingString(int iMerge)
	{	return iMerge < kMergeNames.length ? kMergeNames[iMerge] : "unknown";	}
}
