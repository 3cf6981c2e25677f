package beldalio;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A queue of mailbox items handed from one thread to another.
 */
public class Mailbox
{
	private final LinkedBlockingQueue<MailboxItem> mItems = new LinkedBlockingQueue<>();

	public void post(MailboxItem iItem)
	{
		// The queue is unbounded, so posting never blocks or fails for lack of room.
		mItems.add(iItem);
	}

	/** waits for the next item */
	public MailboxItem pend()
	{
		// An interrupt is logged and the wait resumes, so this returns only with an item.
		while (true)
		{
			try
			{
				return mItems.take();
			}
			catch (InterruptedException ex)
			{
				System.err.println("Mailbox pend interrupted");
			}
		}
	}

	/** waits at most iTime ms; null on time-out */
	public MailboxItem pend(int iTime)
	{
		try
		{
			// An interrupt also gives null, so callers cannot tell it from a time-out.
			return mItems.poll(iTime, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException ex)
		{
			return null;
		}
	}

	public void clear()
	{
		mItems.clear();
	}
}
