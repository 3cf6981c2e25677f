package beldalio;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * One received packet, with the protocol it came in on.
 */
public class MailboxItem
{
	public static final int kMaxPacketSize = 1000;

	/**
	 * Each item owns its own buffer; a datagram longer than 1000 bytes is truncated on receive.
	 */
	public final DatagramPacket mPacket = new DatagramPacket(new byte[kMaxPacketSize], kMaxPacketSize);
	private final boolean mIsArtnet;

	public MailboxItem(boolean iIsArtnet)
	{
		mIsArtnet = iIsArtnet;
	}

	public InetAddress getAddress()
	{
		return mPacket.getAddress();
	}

	public boolean isArtnet()
	{
		return mIsArtnet;
	}
}
