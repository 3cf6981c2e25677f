package rdm;

import artnet.ArtnetRDMMessage;
import beldalio.MailboxItem;

/**
 * A mailbox item carrying one RDM message, the handler of its replies and whether and how long
 * a reply is awaited.
 */
public class RDMMailboxItem extends MailboxItem
{
	public static final int kDefaultResponseTimeout = 500;		// in ms

	/**
	 * A fresh message per item, for the sender to fill.
	 */
	public ArtnetRDMMessage mRDMMessage = new ArtnetRDMMessage(ArtnetRDMMessage.kRdmIdx);
	public RDMMsgHandler mHandler;
	private boolean mResponseExpected;
	private int mResponseTimeout = kDefaultResponseTimeout;

	/**
	 * iHandler gets the timeouts and replies for this item's message.
	 */
	public RDMMailboxItem(boolean iIsArtnet, RDMMsgHandler iHandler)
	{
		super(iIsArtnet);
		mHandler = iHandler;
	}

	public void setResponseExpected(boolean iExpected)
	{
		mResponseExpected = iExpected;
	}

	public void setResponseExpected(boolean iExpected, int iTimeout)
	{
		mResponseExpected = iExpected;
		mResponseTimeout = iTimeout;
	}

	public boolean getResponseExpected()
	{
		return mResponseExpected;
	}

	public int getResponseTimeout()
	{
		return mResponseTimeout;
	}
}
