/*
 * Parses setup replies by copying the received bytes over a fresh header-initialised buffer of
 * kSetupSize, cutting longer input and leaving absent fields zero; the merge text uses the same
 * name mapping as source replies.
 */
package artnet;

/**
 * S400 setup settings reply (opcode 0x420D): merge setting, ethernet output and backlight.
 */
public class ArtnetSetupMessage extends ArtnetMessage
{
	private static final long serialVersionUID = 0xa5L;

	public static final int kOpSetupReply = 0x420D;
	public static final int kMergeIdx = 14;
	public static final int kEthernetOutputIdx = 15;
	public static final int kBacklightIdx = 16;
	public static final int kSetupSize = 17;

	public ArtnetSetupMessage(byte[] iData, int iLength)
	{
		super(kOpSetupReply, kSetupSize);
		System.arraycopy(iData, 0, mData, 0, Math.min(iLength, kSetupSize));
	}

	public String getMergeSettingString()
	{	return ArtnetSourceMessage.mergeSettingString(getByte(kMergeIdx));	}
}
