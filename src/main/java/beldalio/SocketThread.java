/*
 * Receives UDP datagrams on one port in a background thread and posts each one, wrapped in a new
 * MailboxItem, to a shared Mailbox. In multicast mode, run also starts a JavaFX Timeline that
 * joins one 239.255.x.y group every 100 ms on the interface named by BeldaLio.mMyInterface, while
 * this thread keeps receiving on the same socket. The constructor opens the socket and run loops
 * until close sets the stop flag. close also stops the join timer and closes the socket, which
 * unblocks a pending receive.
 */
package beldalio;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.util.Duration;

public class SocketThread extends Thread
{
	public final static int kWaitOnMessageDelay = 250;
	private final int kMulticastRegistrationDelay = 100;
	private final Mailbox mBox;
	private final int mPort;
	private MulticastSocket mSocket;
	private MailboxItem mMailboxItem;
	private final boolean mIsMulticast;
	private final int mOffset;
	private final int mUniverses;
	Timeline mJoinTimer; 

	/**
	 * Upper bound of the join sequence: groups are joined while the counter is below 701, so the
	 * last universe joined is 700.
	 */
	private final short kNumMulticastUniverses = 701;
	private int mNextMulticastUniverse = 0;
	/**
	 * Volatile because close sets it from another thread while the loop in run reads it.
	 */
	private volatile boolean mDoneReceive = false;

	public SocketThread(Mailbox iBox, int iPort,
			boolean iIsMulticast, int iOffset, int iNumUniverses)
	{
		mBox = iBox;
		mPort = iPort;
		mIsMulticast = iIsMulticast;
		mOffset = iOffset;
		mUniverses = iNumUniverses;
		// The counter is incremented before use in joinMulticast, so the first group joined is for
		// universe iOffset + 1.
		mNextMulticastUniverse = iOffset;
		createSocket();
	}

	private void createSocket()
	{
		try
		{
			// Binds to mPort on all local addresses; if this fails, mSocket stays null and run
			// returns at once.
			mSocket = new MulticastSocket(mPort);
			mSocket.setBroadcast(false);
		}
		catch (SocketException e)
		{
			System.out.println("CreateSocket: socket exception " + e);
		} catch (IOException e)
		{
			System.out.println("CreateMulticastSocket: socket exception " + e);
		}
	}
	
	private void receive()
	{
		try
		{
			// Each packet gets a new item, so the object handed to the mailbox is not reused by
			// the next receive.
			mMailboxItem = new MailboxItem(!mIsMulticast);
			mSocket.receive(mMailboxItem.mPacket);
			mBox.post(mMailboxItem);
		}
		catch (Exception e)
		{
			// Errors are logged and the loop in run carries on. After close, the closed socket
			// makes receive throw, and the loop then sees the stop flag and ends.
			System.out.println("Receive: i/o exception " + e);
		}
	}
	
	public void run()
	{
		// no socket could be opened (see createSocket), so there is nothing to receive
		if (mSocket == null)
		{
			return;
		}
		try
		{
			// Resolves the configured interface address to the NetworkInterface used for every
			// group join; an unresolvable name ends run through the UnknownHostException handler.
			NetworkInterface myNetworkIF = NetworkInterface.getByInetAddress(
					InetAddress.getByName(BeldaLio.mMyInterface));
			
			
			if (mIsMulticast)
			{
				// Use a repeating JavaFX timer to join the multicast
				// groups one at a time instead of all at once
				//
				mJoinTimer = new Timeline(new KeyFrame(
					        Duration.millis(kMulticastRegistrationDelay),
					        (ae) -> joinMulticast(myNetworkIF)));
					mJoinTimer.setCycleCount(Timeline.INDEFINITE);
					mJoinTimer.play();

			}

			while (!mDoneReceive)
			{
				this.receive();
					
			}
		} catch (UnknownHostException ex)
		{
			System.out.println(ex);
		} catch (SocketException ex)
		{
			System.out.println(ex);
		}

	}
	// join one multicast address per timer tick;
	// stops the timer once all universes are joined
	//
	private void joinMulticast(NetworkInterface myNetworkIF)
	{
		mNextMulticastUniverse++;
		if (mNextMulticastUniverse < kNumMulticastUniverses)
		{
		
			try
			{
			
				// The universe number splits into the last two octets: universe 300 gives 300 /
				// 256 = 1 and 300 % 256 = 44, so the group is 239.255.1.44.
				int address3 = mNextMulticastUniverse / 256;
				int address4 = mNextMulticastUniverse % 256;
				String multiAddress = "239.255." + address3 + "." + address4;
				mSocket.joinGroup(new InetSocketAddress(
						InetAddress.getByName(multiAddress),
						mPort), myNetworkIF);
			
			}
			catch (SocketException e)
			{
				System.out.println("JoinMulticastGroup err " + e);
			} catch (UnknownHostException e)
			{
				System.out.println("JoinMulticastGroup err " + e);
			} catch (IOException e)
			{
				System.out.println("JoinMulticastGroup err " + e);
			}
		}
		else // we're done!
		{
			mJoinTimer.stop();
		}
	}
	
	public void close()
	{
		// Set before the socket is closed, so the receive failure caused by the close ends the
		// loop instead of being retried.
		mDoneReceive = true;
		if (mJoinTimer != null)
		{
			mJoinTimer.stop();
		}
		if (mSocket != null)
		{
			mSocket.close();
		}
	}
}
