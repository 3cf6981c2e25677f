package rdm;

import artnet.ArtnetMessage;
import artnet.ArtnetRDMMessage;
import artnet.ArtnetRDMTODData;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import beldalio.Mailbox;
import beldalio.BeldaLio;

/**
 * RDM communication is done using mailboxes
 * messages posted for transmission are put into a mailbox
 * a separate thread per universe works off the mailbox, sending the next message
 * at the head of the queue, waiting for a response, then sending the
 * next item in the queue, etc.   
 */

public class RDMComm
{
	public static String kUnknownString = "unknown";

	public final static int kMaxNumArtnetUniverses = 702;
	public final static int kWaitOnMessageDelay	= 250;	// in ms

	private static DatagramSocket sSocket = null;										// the socket used to communicate with RDM devices
	static private RDMTODDataHandler sTODDataHandler = null;

	// one comm thread per artnet universe
	private final static ConcurrentHashMap<Integer, RDMCommThread> myCommThreads = new ConcurrentHashMap<>();

	/**
	 * Constructor - pass in the socket used to communicate with devices
	 */
	public RDMComm(DatagramSocket iSocket)
	{
		sSocket = iSocket;
	}

	/**
	 * Post a message received from an RDM device, this will pass the message
	 * to the comm thread of its universe, which matches it with the
	 * originating RDM request.
	 */
	public void postResponse(ArtnetMessage iMsg)
	{
		// The item is built with a fresh packet so the incoming message can be copied in and
		// queued without sharing the caller's object.
		RDMMailboxItem rxItem = new RDMMailboxItem(true, null);				// create a new mailbox item with a new packet
		rxItem.mRDMMessage.copy(iMsg);
		// Replies for a universe with no comm thread yet are dropped, since no request from that
		// universe can be waiting on them.
		RDMCommThread thread = myCommThreads.get(rxItem.mRDMMessage.getUniverse());	// get the comm thread for this universe
		if (thread != null) 
		{
			thread.processReply(rxItem);												// pass the response to the thread					
		}
	}

	/**
	 * Handle RDM device discovery data, this is received when a device (type ArtnetRDMTODData) is
	 * discovered
	 */
	public void handleTODData(ArtnetRDMTODData iMsg, InetAddress iSrcAddr)
	{
		if (sTODDataHandler != null)
			sTODDataHandler.processTODDataResponse(iMsg, iSrcAddr);
	}


	/**
	 * Send an RDM message, no reply is expected
	 * @param iMsg						RDM Message to send
	 */
	public static void sendMessage(ArtnetRDMMessage iMsg)
	{
		sendMessageBase(iMsg, null, 0, false);
	}

	/**
	 * Send an RDM message, and include a handler to respond to message responses
	 * @param iMsg						RDM Message to send
	 * @param iHandler					Handler for any responses
	 */
	public static void sendMessageWithReply(ArtnetRDMMessage iMsg, RDMMsgHandler iHandler)
	{
		sendMessageBase(iMsg, iHandler, 0, false);
	}

	/**
	 * Send an RDM message, and include a handler to respond to message responses
	 * @param iMsg						RDM Message to send
	 * @param iHandler					Handler for any responses
	 * @param iResponseTimeout			Response timeout (in ms)
	 */
	public static void sendMessageWithReply(ArtnetRDMMessage iMsg, RDMMsgHandler iHandler, int iResponseTimeout)
	{
		sendMessageBase(iMsg, iHandler, iResponseTimeout, false);
	}

	/**
	 * Send an RDM discovery message, and include a handler to respond to message responses
	 * @param iMsg						RDM Message to send
	 * @param iHandler					Handler for any responses
	 */
	public static void sendDiscoveryMsg(ArtnetRDMMessage iMsg, RDMMsgHandler iHandler)
	{
		sendMessageBase(iMsg, iHandler, 0, true);
	}

	/**
	 * Implementation of sending a message through a mailbox, to be processed by a thread
	 * @param iMsg						RDM Message to send
	 * @param iHandler					Handler for any responses
	 * @param iResponseTimeout			Response timeout (in ms)
	 * @param isDiscovery				True if it's a discovery message
	 */
	private static synchronized void sendMessageBase(ArtnetRDMMessage iMsg, RDMMsgHandler iHandler, int iResponseTimeout, boolean isDiscovery)
	{
		// Null messages and universes not marked RDM-active are ignored without any error.
		if ( (iMsg != null) && BeldaLio.isRDMActiveUniv(iMsg.getUniverse()) )
		{
			RDMMailboxItem thisItem = new RDMMailboxItem(true, iHandler);		// create a new mailbox item with a new packet
			if (isDiscovery)
			{
				// Discovery replies arrive as TOD data rather than RDM responses, so the handler
				// is kept for handleTODData and the mailbox item is sent as fire-and-forget.
				sTODDataHandler = (RDMTODDataHandler)iHandler;
				iHandler = null;
			}

			if (iHandler != null)
			{
				// Only messages with a handler get the retry-capable copy, because retries are
				// driven by the handler's timeout decision.
				thisItem.mRDMMessage.copyWithRetries(iMsg);
				// A zero or negative timeout falls back to the item's default response timeout.
				if (iResponseTimeout > 0)
					thisItem.setResponseExpected(true, iResponseTimeout);		// set the expected response flag
				else
					thisItem.setResponseExpected(true);							// set the expected response flag
			}
			else		// no message response expected - save copy direct to packet
			{
				thisItem.mRDMMessage.copy(iMsg);
				thisItem.setResponseExpected(false);										// set the expected response flag
			}

			// Threads are created lazily, one per universe, and never removed, so each universe
			// keeps its send order for the life of the program.
			RDMCommThread thread = myCommThreads.get(thisItem.mRDMMessage.getUniverse());	// get the comm thread for this universe
			if (thread == null) 
			{
				System.err.println("create new RDM thread for universe " + thisItem.mRDMMessage.getUniverse());
				// All comm threads share the one socket passed to the constructor, so an RDMComm
				// must be built before the first send.
				thread = new RDMCommThread(sSocket);									// create one, if it doesn't exist
				thread.start();															// kick off the thread
				myCommThreads.put(thisItem.mRDMMessage.getUniverse(), thread);			// add it to the list
			}
			thread.sendItem(thisItem);														// send the item to the thread
		}
	}


	/**
	 * Implementation of a comm thread for one artnet universe 
	 */
	static private class RDMCommThread extends Thread
	{
		private final DatagramSocket mSocket;
		private final Mailbox mTXBox;
		private final Mailbox mRXBox;

		public RDMCommThread(DatagramSocket iSocket)
		{
			mSocket = iSocket;
			mTXBox = new Mailbox();
			mRXBox = new Mailbox();
		}

		public void sendItem(RDMMailboxItem iItem)
		{
			mTXBox.post(iItem);
		}

		public void processReply(RDMMailboxItem iItem)
		{
			mRXBox.post(iItem);
		}

		private void clearAndSend(ArtnetRDMMessage iMsg)
		{
			// Stale replies are discarded before each send so a late answer to an earlier request
			// is not matched to this one.
			mRXBox.clear();
			try 
			{
				// Every RDM message goes to the broadcast address, not to a device's own address.
				InetAddress addr = InetAddress.getByName(BeldaLio.mBroadcastAddress);
				iMsg.send(mSocket, iMsg.mMsgSize, addr);
			} 
			catch (UnknownHostException ex) 
			{
				Logger.getLogger(RDMComm.class.getName()).log(Level.SEVERE, null, ex);
			}
		}

		@Override
		@SuppressWarnings("SleepWhileInLoop")
		public void run()
		{
			boolean alreadySent;		// flag that we've already sent responding messages, don't do it twice
			boolean moreDataExpected;	// flag that more RDM data response messages are expected

			while (true)
			{
				// Blocks until a message is queued, so items for one universe are handled strictly
				// one at a time in posting order.
				RDMMailboxItem txItem = (RDMMailboxItem)mTXBox.pend();			// wait for item to send

				boolean retry = true;									// first iteration, just attempt to send the message

				// Reset per item, so a timer follow-up sent for an earlier item cannot suppress
				// sending this one.
				alreadySent = false;
				while (retry)
				{
					// Skipped after a timer response, because the follow-up request was already
					// sent and only the reply needs awaiting.
					if (!alreadySent)													// do we need to send a message?
					{		
						clearAndSend(txItem.mRDMMessage);
					}
					// only the wait right after a timer follow-up skips the send; a retry resends
					alreadySent = false;

					retry = false;																						// disable retry
					if (txItem.getResponseExpected())																	// a response is expected
					{
						moreDataExpected = true;
						while (moreDataExpected)
						{
							// A null result means the timeout passed with no reply.
							RDMMailboxItem rxItem = (RDMMailboxItem)mRXBox.pend(txItem.getResponseTimeout());			// wait for a response reply

							moreDataExpected = false;																	// disable more data
							if (rxItem == null)
							{
								// The handler decides whether to resend; returning true loops back
								// and resends the same message with its retry count raised.
								retry = txItem.mHandler.processTimeout(txItem.mRDMMessage);								// process timeout, save retry value for this message
								if (retry)
									txItem.mRDMMessage.increaseRetryCount();											// rdm message has retry counter, increase it
							}
							else if (rxItem.mRDMMessage != null)
							{
								// Response type 1 asks the controller to wait and ask again later
								// instead of carrying the answer.
								if (rxItem.mRDMMessage.GetResponseType() == 1)											// looking for response type 'timer' so we can send a new request
								{
									// The delay is in tenths of a second, so a value of 5 gives a
									// 500 ms sleep.
									int time = rxItem.mRDMMessage.getParamDataShort();								// time in tenths of a second
									try 
									{
										Thread.sleep(time * 100);														// sleep for time delay
									} 
									catch (InterruptedException ex) 
									{
										Logger.getLogger(RDMComm.class.getName()).log(Level.SEVERE, null, ex);
									}

									// The follow-up fields are taken from the timer reply, so it
									// goes to the same universe and to the device that sent that
									// reply.
									ArtnetRDMMessage myMsg = new ArtnetRDMMessage(ArtnetRDMMessage.kRdmIdx);
									myMsg.fill(rxItem.mRDMMessage.getUniverse(),											// universe
											rxItem.mRDMMessage.GetSourceUid(),												// uid
											(byte)32, 																		// subcode
											ArtnetRDMMessage.kGetCommand,													// command class
											RDMFixtureTracker.kStatusAdvisory);												// param data

									clearAndSend(myMsg);
									alreadySent = true;
									// Setting retry with alreadySent true makes the outer loop
									// wait for a reply again without resending the original
									// message.
									retry = true;																			// retry listening for a response
								}
								else
								{
									RDMMsgHandler.MsgResult result = txItem.mHandler.processResponse(rxItem.mRDMMessage, txItem.mRDMMessage);

									if (result == RDMMsgHandler.MsgResult.MsgRetry)											// handler wants to retry?
									{
										retry = true;
										// A retry ends the current wait loop so the outer loop
										// resends the message.
										moreDataExpected = false;
									}
									else if (result == RDMMsgHandler.MsgResult.MsgMoreExpected)
										moreDataExpected = true;
								}
							}
						}
					}
				}
			}
		}
	}

}
