/*
 * Checks the dashboard the shared program builds at start, with its menu, its five panels in order
 * and its port note, and that a receive thread ends when its port is already taken.
 */
package beldalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.Test;

/**
 * The start: the dashboard with its menu, panels and port note.
 */
public class StartTest
{
	@Test
	public void startShowsTheDashboard() throws Exception
	{
		BeldaLio app = TestApp.start();
		// The children are copied on the FX thread, so the checks below work on a fixed list.
		List<Node> parts = TestApp.call(() -> List.copyOf(app.mRootVBox.getChildren()));
		assertTrue(parts.get(0) instanceof MenuBar);
		assertEquals(List.of(app.mSystemPanel, app.mSourcesPanel, BeldaLio.mUniversePanel, app.mRDMPanel, BeldaLio.mLogPanel),
				parts.subList(1, 6));
		Label version = (Label) ((BorderPane) parts.get(6)).getCenter();
		assertTrue(version.getText().contains("no 10.66 port identified"));
		// TestApp answered this dialog with OK and kept its header and content text in sDialogs.
		assertTrue(TestApp.sDialogs.stream().anyMatch(d -> d.contains("No 10.66.X.X port identified")));
		assertEquals("127.0.0.9", BeldaLio.mBroadcastAddress);
	}

	@Test
	public void aReceiveThreadWithoutItsPortEnds() throws Exception
	{
		TestApp.start();
		// a port held without address reuse can't be opened by the thread's socket
		try (DatagramSocket held = new DatagramSocket(0))
		{
			SocketThread thread = new SocketThread(new Mailbox(), held.getLocalPort(), false, 0, 0);
			thread.start();
			// Up to two seconds for the thread to fail its bind and end; a thread still alive then
			// fails the test.
			thread.join(2000);
			assertFalse(thread.isAlive());
			thread.close();
		}
	}
}
