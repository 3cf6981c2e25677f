package beldalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import artnet.ArtnetInfoMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javafx.scene.control.ScrollPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.junit.jupiter.api.Test;

/**
 * A console on 127.0.0.30 sends Art-Net DMX on universes 300 and 301 and sACN on 302: one source
 * with three universes, its group moved, saved, dropped, loaded again, then lost.
 */
public class DmxSourcesTest
{
	private static final String kConsole = "127.0.0.30";
	/**
	 * Written by the test thread and read by the console thread, hence volatile, so a stop is seen
	 * on the next loop pass.
	 */
	private volatile boolean mSending;

	/** ArtDmx, public Art-Net layout */
	private static byte[] artDmx(int iUniverse, int iLevel)
	{
		// An 18-byte header followed by 8 DMX slots.
		byte[] p = new byte[18 + 8];
		System.arraycopy("Art-Net\0".getBytes(StandardCharsets.US_ASCII), 0, p, 0, 8);
		p[9] = 0x50;		// opcode 0x5000, low byte first
		p[11] = 14;			// protocol version
		// The universe goes low byte first at 14 and 15, so 300 is sent as 0x2C then 0x01.
		p[14] = (byte) iUniverse;
		p[15] = (byte) (iUniverse >> 8);
		p[17] = 8;			// length, high byte first
		// Only slot 0 carries a level; the other seven stay 0.
		p[18] = (byte) iLevel;
		return p;
	}

	/** E1.31 data packet, public layout */
	private static byte[] sacn(int iUniverse, int iPriority, int iLevel)
	{
		int slots = 8;
		// A 126-byte header up to and including the start code, then 8 slots, 134 bytes in all.
		byte[] p = new byte[126 + slots];
		p[1] = 0x10;
		System.arraycopy("ASC-E1.17".getBytes(StandardCharsets.US_ASCII), 0, p, 4, 9);
		// The root, framing and DMP layers each carry a flags-and-length field measured from their
		// own start to the end of the packet.
		flagsLength(p, 16);
		p[21] = 4;			// root vector
		flagsLength(p, 38);
		p[43] = 2;			// framing vector
		// Priority goes at 108 and the universe high byte first at 113 and 114, the reverse of the
		// Art-Net order above.
		p[108] = (byte) iPriority;
		p[113] = (byte) (iUniverse >> 8);
		p[114] = (byte) iUniverse;
		flagsLength(p, 115);
		p[117] = 2;			// DMP vector
		p[118] = (byte) 0xA1;
		p[122] = 1;			// address increment
		// The property value count includes the start code, so 8 slots give 9; the start code at
		// 125 stays 0 and slot 0 at 126 gets the level.
		p[124] = (byte) (slots + 1);
		p[126] = (byte) iLevel;
		return p;
	}

	private static void flagsLength(byte[] iPacket, int iIdx)
	{
		// The length runs from the field to the packet end and its top four bits go under the 0x7
		// flag nibble; at 16 in a 134-byte packet that is 118, written 0x70 0x76.
		int length = iPacket.length - iIdx;
		iPacket[iIdx] = (byte) (0x70 | (length >> 8));
		iPacket[iIdx + 1] = (byte) length;
	}

	private void startConsole() throws Exception
	{
		// Bound to the console address on a free port so every packet the program receives comes
		// from 127.0.0.30.
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(kConsole, 0));
		InetAddress target = InetAddress.getByName("127.0.0.1");
		mSending = true;
		Thread console = new Thread(() -> {
			// The socket is closed when the loop ends, so each start opens a fresh socket on the
			// same address.
			try (socket)
			{
				while (mSending)
				{
					for (int universe = 300; universe <= 301; universe++)
					{
						byte[] art = artDmx(universe, 77);
						socket.send(new DatagramPacket(art, art.length, target, 6454));
					}
					byte[] acn = sacn(302, 150, 99);
					socket.send(new DatagramPacket(acn, acn.length, target, 5568));
					// About five rounds a second keep the source and its three universes live
					// until mSending is cleared.
					TestApp.pause(200);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		});
		// A daemon thread cannot keep the JVM running if a test fails before clearing mSending.
		console.setDaemon(true);
		console.start();
	}

	private static DmxSource console() throws Exception
	{
		InetAddress addr = InetAddress.getByName(kConsole);
		// Null when no source from the console address is listed; the list is read on the FX
		// thread.
		return TestApp.call(() -> SourceTracker.sSourceList.stream()
				.filter(src -> src.mIPAddr.equals(addr)).findFirst().orElse(null));
	}

	private static DmxUniverse universe(int iUniverse) throws Exception
	{
		InetAddress addr = InetAddress.getByName(kConsole);
		return TestApp.call(() -> UniverseTracker.sUniverseList.stream()
				.filter(u -> u.mUniverse == iUniverse && u.mIPAddr.equals(addr)).findFirst().orElse(null));
	}

	private static int groupCount(String iGroup) throws Exception
	{
		// A group that is absent counts as 0.
		return TestApp.call(() -> SourceTracker.sGroupCounts.getOrDefault(iGroup, 0));
	}

	@Test
	public void consoleSourceAndUniverses() throws Exception
	{
		TestApp.start();
		startConsole();
		assertTrue(TestApp.waitFor(() -> {
			DmxSource src = SourceTracker.sSourceList.stream()
					.filter(s -> s.mIPAddr.getHostAddress().equals(kConsole)).findFirst().orElse(null);
			// The source may already be listed before its third universe arrives, so the wait is
			// for the count "3" and not only for the source.
			return src != null && src.myUnivCountProperty().get().equals("3");
		}, 10000), "one source with three universes");
		DmxSource src = console();
		assertEquals("online", TestApp.call(() -> SourceWindow.getState(src)));
		assertEquals("Console", TestApp.call(() -> src.getGroup()));

		DmxUniverse art = universe(300);
		DmxUniverse acn = universe(302);
		assertEquals(DmxMessage.Protocol.kArtnet, art.mProtocol);
		// Art-Net universes carry 0 here, while the sACN universe below carries its priority of
		// 150 in the same field.
		assertEquals(0, art.mSystemOrPriority);
		assertEquals(77, art.getDmxChannel(0));
		assertEquals(DmxMessage.Protocol.kStreamingACN, acn.mProtocol);
		assertEquals(150, acn.mSystemOrPriority);
		assertEquals(99, acn.getDmxChannel(0));
		DmxUniverse art301 = universe(301);
		// The list order is 300, 301, 302 for universes from the same address.
		assertTrue(TestApp.call(() -> UniverseTracker.sUniverseList.indexOf(art) < UniverseTracker.sUniverseList.indexOf(art301)
				&& UniverseTracker.sUniverseList.indexOf(art301) < UniverseTracker.sUniverseList.indexOf(acn)), "sorted");

		// the group edit of the Sources window moves the count
		int consoles = groupCount("Console");
		TestApp.fx(() -> src.setGroup("Stage30"));
		// The count is compared with its value before the edit, so other consoles already in the
		// "Console" group do not matter.
		assertEquals(consoles - 1, groupCount("Console"));
		assertEquals(1, groupCount("Stage30"));

		// saved, then forgotten: quiet and unsaved, it is dropped with its group count
		File file = Files.createTempFile("sources", ".s4x").toFile();
		file.deleteOnExit();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
		{
			// saveConfig reports how many sources it wrote; the console at least must be among
			// them.
			assertTrue(TestApp.call(() -> SourceTracker.saveConfig(out)) >= 1);
		}
		assertEquals("saved", TestApp.call(() -> SourceWindow.getState(src)));
		// After saving, the config is removed so the source is no longer saved; once it goes quiet
		// it can be dropped with its group count.
		TestApp.fx(SourceTracker::removeConfig);
		mSending = false;
		assertTrue(TestApp.waitFor(() -> !SourceTracker.sSourceList.contains(src), 10000), "quiet source dropped");
		assertEquals(0, groupCount("Stage30"));
		assertTrue(TestApp.waitFor(() -> !UniverseTracker.sUniverseList.contains(acn), 10000), "quiet universe dropped");

		// loading builds it again, saved and offline, in its group
		TestApp.fx(() -> BeldaLio.loadConfigData(file));
		// Loading rebuilds the source from the file, so console() finds a new object here, not
		// src.
		DmxSource loaded = console();
		assertEquals("offline", TestApp.call(() -> SourceWindow.getState(loaded)));
		assertEquals("Stage30", TestApp.call(() -> loaded.getGroup()));
		assertEquals(1, groupCount("Stage30"));

		// back online, then lost: it stays listed, its universes go and the log says so
		startConsole();
		// The second console sends from the same address, so the loaded source is reused and shows
		// "saved" while live rather than a second source appearing.
		assertTrue(TestApp.waitFor(() -> SourceWindow.getState(loaded).equals("saved")
				&& loaded.myUnivCountProperty().get().equals("3"), 10000), "saved source online");
		mSending = false;
		assertTrue(TestApp.waitFor(() -> SourceWindow.getState(loaded).equals("offline"), 10000), "saved source offline");
		assertTrue(TestApp.waitFor(() -> log().contains("Source lost: " + kConsole), 3000), "Source lost logged");
		// The universes take longer to expire than the state change, so their count reaching "0"
		// is polled separately.
		assertTrue(TestApp.waitFor(() -> loaded.myUnivCountProperty().get().equals("0"), 10000), "universes gone");
		// A saved source stays listed after it is lost, as the same object that was loaded.
		assertEquals(loaded, console());
	}

	@Test
	public void deviceSourceTakesTheNameGivenLater() throws Exception
	{
		TestApp.start();
		InetAddress local = InetAddress.getLoopbackAddress(), addr = InetAddress.getByName("127.0.0.31");
		byte[] art = artDmx(310, 5);
		try (DatagramSocket device = DeviceDiscoveryTest.device("127.0.0.31"))
		{
			// An info reply with an empty name makes the device known by address only.
			DeviceDiscoveryTest.info(0x020D, 11, "").send(device, ArtnetInfoMessage.kInfoSize, local);
			assertTrue(TestApp.waitFor(() -> DeviceTracker.findDeviceByIpAddr(addr) != null, 5000));
			// The ArtDmx is sent from the device socket, so the source is created under the
			// device's address before any name is known.
			device.send(new DatagramPacket(art, art.length, local, 6454));
			assertTrue(TestApp.waitFor(() -> SourceTracker.sSourceList.stream().anyMatch(s -> s.mIPAddr.equals(addr)), 5000));
			DeviceDiscoveryTest.info(0x020D, 11, "T-SRC31").send(device, ArtnetInfoMessage.kInfoSize, local);
			assertTrue(TestApp.waitFor(() -> DeviceTracker.findDeviceByName("T-SRC31") != null, 5000));
			// A further ArtDmx after the device is named; the source is then expected to show the
			// new name.
			device.send(new DatagramPacket(art, art.length, local, 6454));
			assertTrue(TestApp.waitFor(() -> SourceTracker.sSourceList.stream()
					.anyMatch(s -> s.mIPAddr.equals(addr) && s.mySourceProperty().get().equals("T-SRC31")), 5000));
		}
	}

	@Test
	public void sourcesAndUniversesFromTwoAddressesSortOneWay() throws Exception
	{
		TestApp.start();
		InetAddress a = InetAddress.getByName("127.0.0.32"), b = InetAddress.getByName("127.0.0.33");
		DmxSource srcA = new DmxSource(a), srcB = new DmxSource(b);
		// Only the signs are compared: swapping the operands must flip the result for sources and
		// for universes that differ only by address.
		assertEquals(-Integer.signum(srcA.compareTo(srcB)), Integer.signum(srcB.compareTo(srcA)));
		DmxUniverse univA = new DmxUniverse(8, 320, 0, a, 0, DmxMessage.Protocol.kArtnet);
		DmxUniverse univB = new DmxUniverse(8, 320, 0, b, 0, DmxMessage.Protocol.kArtnet);
		assertEquals(-Integer.signum(univA.compareTo(univB)), Integer.signum(univB.compareTo(univA)));
	}

	private static String log()
	{
		// The log window's scroll pane holds a TextFlow of Text nodes; their texts are joined with
		// nothing between, so callers search it with contains.
		TextFlow entries = (TextFlow) ((ScrollPane) BeldaLio.mLogWindow.myScene.getRoot()).getContent();
		StringBuilder text = new StringBuilder();
		entries.getChildren().forEach(node -> text.append(((Text) node).getText()));
		return text.toString();
	}
}
