package miroLix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import artnet.ArtnetOpMessage;
import beldalio.BeldaLio;
import beldalio.DimmerWindow;
import beldalio.DmxMessage;
import beldalio.DmxUniverse;
import beldalio.TestApp;
import beldalio.UniverseTracker;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

public class DmxMonitorTest
{
	/**
	 * The test thread replaces the whole array to change levels, and volatile lets the scheduler
	 * thread see the new array on its next send.
	 */
	private volatile byte[] mFrame;

	/** a console's ArtDmx packet, public Art-Net layout, slots 1.. set to iLevels */
	private static byte[] artDmx(int iUniverse, int... iLevels)
	{
		// Opcode 0x5000 goes low byte first, so byte 8 stays 0 and byte 9 is 0x50; byte 11 is
		// protocol version 14; the universe is low byte first at 14-15 and the slot count
		// big-endian at 16-17 (2, 0 gives 512). Example: universe 400 is 0x190, so p[14] = 0x90
		// and p[15] = 0x01.
		byte[] p = new byte[18 + 512];
		System.arraycopy("Art-Net".getBytes(), 0, p, 0, 7);
		p[9] = 0x50;
		p[11] = 14;
		p[14] = (byte) iUniverse;
		p[15] = (byte) (iUniverse >> 8);
		p[16] = 2;
		for (int i = 0; i < iLevels.length; i++)
			p[18 + i] = (byte) iLevels[i];
		return p;
	}

	/** the 512 level cells of the panel, in slot order */
	private static void levelTexts(Node iNode, List<Text> iOut)
	{
		// Row labels end in ': ' and are skipped; the depth-first walk in child order yields the
		// cells in layout order.
		if (iNode instanceof Text && iNode.getParent() instanceof HBox && !((Text) iNode).getText().endsWith(": "))
			iOut.add((Text) iNode);
		if (iNode instanceof Parent)
			for (Node n : ((Parent) iNode).getChildrenUnmodifiable())
				levelTexts(n, iOut);
	}

	@Test
	public void monitorShowsRecordsAndPlaysUniverse() throws Exception
	{
		TestApp.start();
		ScheduledExecutorService console = Executors.newSingleThreadScheduledExecutor();
		try (DatagramSocket sock = new DatagramSocket(new InetSocketAddress("127.0.0.40", 0)))
		{
			InetSocketAddress program = new InetSocketAddress("127.0.0.1", 6454);
			mFrame = artDmx(400, 10, 20, 255);
			// Send errors are swallowed because an exception escaping a fixed-rate task would
			// cancel all its later runs.
			console.scheduleAtFixedRate(() -> {
				try
				{
					sock.send(new DatagramPacket(mFrame, mFrame.length, program));
				}
				catch (Exception ex)
				{
				}
			}, 0, 50, TimeUnit.MILLISECONDS);
			InetAddress from = InetAddress.getByName("127.0.0.40");
			assertTrue(TestApp.waitFor(() -> UniverseTracker.sUniverseList.stream().anyMatch(u -> u.mUniverse == 400 && u.mIPAddr.equals(from)), 5000));

			Parent root = BeldaLio.mDmxWindow.myScene.getRoot();
			List<Text> cells = new ArrayList<>();
			List<ToggleButton> toggles = new ArrayList<>();
			// The status label is found while it reads 'Monitor'; the reference is kept so its
			// later texts can be read.
			Label status = TestApp.call(() -> {
				BeldaLio.mDmxWindow.show();
				@SuppressWarnings("unchecked")
				ComboBox<DmxUniverse> choice = (ComboBox<DmxUniverse>) root.lookup(".combo-box");
				choice.setValue(UniverseTracker.sUniverseList.stream().filter(u -> u.mUniverse == 400 && u.mIPAddr.equals(from)).findFirst().get());
				levelTexts(root, cells);
				root.lookupAll(".toggle-button").forEach(n -> toggles.add((ToggleButton) n));
				return (Label) root.lookupAll(".label").stream().filter(n -> ((Label) n).getText().equals("Monitor")).findFirst().get();
			});
			assertEquals(512, cells.size());
			// Cells read a space and three zero-padded digits: 10 shows ' 010', and slot 4, never
			// given a level, shows ' 000'.
			assertTrue(TestApp.waitFor(() -> cells.get(0).getText().equals(" 010") && cells.get(2).getText().equals(" 255") && cells.get(3).getText().equals(" 000"), 2000));

			// live levels follow the console
			mFrame = artDmx(400, 11);
			assertTrue(TestApp.waitFor(() -> cells.get(0).getText().equals(" 011") && cells.get(2).getText().equals(" 000"), 2000));

			// record three changes 200 ms apart
			ToggleButton rec = toggles.get(0);
			ToggleButton play = toggles.get(1);
			TestApp.fx(rec::fire);
			assertEquals("Recording", TestApp.call(status::getText));
			// Each level is held 200 ms, about four console ticks, so the capture holds three
			// changes about 200 ms apart.
			for (int level = 50; level <= 52; level++)
			{
				mFrame = artDmx(400, level);
				Thread.sleep(200);
			}
			TestApp.fx(rec::fire);
			assertEquals("Review", TestApp.call(status::getText));

			// play steps through the capture at its timing, then returns to its start
			List<String> seen = new ArrayList<>();
			long started = System.currentTimeMillis();
			// The listener is added in the same step that fires play, so no playback change is
			// missed; each entry reads 'text@ms since started'.
			TestApp.fx(() -> {
				cells.get(0).textProperty().addListener((ov, o, n) -> seen.add(n + "@" + (System.currentTimeMillis() - started)));
				play.fire();
			});
			assertTrue(TestApp.waitFor(() -> status.getText().equals("Review"), 3000));
			List<String> levels = TestApp.call(() -> seen.stream().map(t -> t.split("@")[0]).toList());
			assertEquals(List.of(" 050", " 051", " 052", " 050"), levels, seen.toString());
			// The ideal offsets are about 200 and 400 ms; the bounds allow 50 ms less, one console
			// tick.
			assertTrue(Long.parseLong(seen.get(1).split("@")[1]) >= 150 && Long.parseLong(seen.get(2).split("@")[1]) >= 350, seen.toString());
			assertFalse(TestApp.call(play::isSelected));
			assertEquals("Play", TestApp.call(play::getText));
		}
		finally
		{
			console.shutdownNow();
		}
	}

	@Test
	public void dimmerCheckSendsLevelsAndRefusesEmptyField() throws Exception
	{
		TestApp.start();
		// The socket starts unbound so SO_REUSEADDR can be set before bind, which lets it share
		// port 6454 with another socket.
		try (DatagramSocket net = new DatagramSocket(null))
		{
			net.setReuseAddress(true);
			net.bind(new InetSocketAddress("127.0.0.9", 6454));
			net.setSoTimeout(3000);
			Parent root = BeldaLio.mDimmerWindow.myScene.getRoot();
			List<Node> fields = new ArrayList<>(root.lookupAll(".text-field"));
			Button set = (Button) root.lookupAll(".button").stream().filter(n -> ((Button) n).getText().equals("Set")).findFirst().get();

			TestApp.fx(() -> {
				String[] text = {"410", "10", "20", "128"};
				for (int i = 0; i < 4; i++)
					((TextField) fields.get(i)).setText(text[i]);
				set.fire();
			});
			// sent on Set, then again each second
			for (int frames = 0; frames < 3;)
			{
				DatagramPacket p = new DatagramPacket(new byte[1000], 1000);
				net.receive(p);
				ArtnetOpMessage msg = new ArtnetOpMessage(p.getData(), p.getLength());
				if (msg.getOpcode() != ArtnetOpMessage.kOpDmx || msg.getUniverse() != 410)
					continue;
				assertEquals(512, msg.getSlotCount());
				for (int slot = 1; slot <= 512; slot++)
					assertEquals(slot >= 10 && slot <= 20 ? 128 : 0, msg.getDmxByte(slot - 1) & 0xFF, "slot " + slot);
				frames++;
			}

			// This count must be unchanged after the refused attempt, which shows that an empty
			// level field adds no check.
			int checks = TestApp.call(DimmerWindow.sChecks::size);
			TestApp.fx(() -> {
				((TextField) fields.get(3)).setText("");
				set.fire();
			});
			assertTrue(TestApp.waitFor(() -> TestApp.sDialogs.stream().anyMatch(d -> d.contains("must all be numbers")), 3000));
			assertEquals(checks, (int) TestApp.call(DimmerWindow.sChecks::size));
			TestApp.fx(DimmerWindow.sChecks::clear);
		}
		catch (SocketTimeoutException ex)
		{
			fail("no dimmer check frame reached the network");
		}
	}

	@Test
	public void recordItemPassesTheCaptureLoadFilter() throws Exception
	{
		TestApp.start();
		DmxUniverse univ = new DmxUniverse(3, 401, 0, InetAddress.getByName("127.0.0.41"), 0, DmxMessage.Protocol.kArtnet);
		univ.mSlot[2] = (byte) 200;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(new DmxRecordItem(1234, univ));
		}
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// '!*' rejects every class outside the listed packages, so readObject throws
		// InvalidClassException if the item's object graph reaches any other class.
		in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("miroLix.*;beldalio.*;java.lang.*;java.util.*;!*"));
		DmxRecordItem item = (DmxRecordItem) in.readObject();
		assertEquals(1234, item.mTimestamp);
		// The slot was stored as (byte) 200, which is -56, so reading 200 here shows the value
		// comes back unsigned.
		assertEquals(200, item.dmxValueForSlot(2));
	}
}
