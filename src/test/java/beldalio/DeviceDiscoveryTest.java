/*
 * Plays Art-Net devices from their own loopback addresses against the one running program and
 * checks how they are discovered, classed, counted on the System panel and dropped when quiet,
 * then the preferences toggles, device ordering and reset. Each device socket sends an info reply
 * to loopback, then status and source replies from the same socket, so the program sees the
 * device's own address as the sender. Program state is read through static trackers and UI nodes
 * on the FX thread via TestApp. All tests share one program, so the first two tests undo their
 * changes: the saved FOH leaves the device list and both checkboxes are fired back.
 */
package beldalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import artnet.ArtnetInfoMessage;
import artnet.ArtnetMessage;
import artnet.ArtnetSourceMessage;
import artnet.ArtnetStatusMessage;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.collections.ListChangeListener;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;

/**
 * Devices played over UDP from 127.0.0.20-23 are found, counted on the System panel and logged
 * when they go quiet; the preferences window hides panels and switches the theme.
 */
public class DeviceDiscoveryTest
{
	/** a device's socket on its own address, port 6454 (where its config arrives) */
	static DatagramSocket device(String iAddr) throws Exception
	{
		// The socket is created unbound because address reuse must be set before bind to take
		// effect; with reuse on, port 6454 can be bound on this address while other sockets use
		// the same port.
		DatagramSocket socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(iAddr, 6454));
		return socket;
	}

	/** the next packet with this opcode */
	static DatagramPacket next(DatagramSocket iSocket, int iOpcode) throws Exception
	{
		// One 1000-byte buffer is reused for every receive; packets with other opcodes are read
		// and dropped. With no socket time-out this blocks until a matching packet arrives, while
		// a socket with a time-out (as in the shop test) ends the wait with an exception.
		DatagramPacket packet = new DatagramPacket(new byte[1000], 1000);
		do
		{
			iSocket.receive(packet);
		}
		while (ArtnetMessage.getMsgOpcode(packet.getData()) != iOpcode);
		return packet;
	}

	/** an info reply with every port unassigned but the given universes */
	static ArtnetInfoMessage info(int iOpcode, int iType, String iName, int... iUnivs)
	{
		// Starts from a copy of a fresh message's data cut or padded to kInfoSize, so the reply
		// has the full info length whatever the default buffer holds.
		ArtnetInfoMessage msg = new ArtnetInfoMessage(Arrays.copyOf(new ArtnetInfoMessage().getData(),
				ArtnetInfoMessage.kInfoSize), ArtnetInfoMessage.kInfoSize);
		msg.setOpcode(iOpcode);
		msg.setByte(ArtnetInfoMessage.kTypeIdx, iType);
		msg.setDeviceName(iName);
		for (int p = 0; p < ArtnetInfoMessage.kMaxPorts; p++)
		{
			// Ports past the given universes get -1, unassigned; for example (-1, -1, 201) leaves
			// ports 0 and 1 unassigned and puts port 2 on universe 201.
			msg.setUniverse(p, p < iUnivs.length ? iUnivs[p] : -1);
		}
		return msg;
	}

	/**
	 * Sends a status reply whose per-slot device types are the given values in slot order, from
	 * the device socket to loopback.
	 */
	static void status(DatagramSocket iSocket, int... iSlotTypes)
	{
		ArtnetStatusMessage msg = new ArtnetStatusMessage(ArtnetStatusMessage.kOpStatusReply);
		for (int i = 0; i < iSlotTypes.length; i++)
		{
			msg.setDeviceType(i, iSlotTypes[i]);
		}
		msg.send(iSocket, msg.mMsgSize, InetAddress.getLoopbackAddress());
	}

	// what the System panel shows for a type, e.g. "1" or "0(1)"; on the FX thread
	static String shown(BeldaLio iApp, String iType)
	{
		// Looks through every label on the System panel for the one whose text is the type name;
		// null comes back when none matches.
		for (Node n : iApp.mSystemPanel.lookupAll(".label"))
		{
			if (((Label) n).getText().equals(iType))
			{
				// The row's second child is an HBox of two labels: the trimmed online count
				// followed by the total part, so online 0 of 1 reads "0(1)".
				HBox counts = (HBox) n.getParent().getChildrenUnmodifiable().get(1);
				return ((Label) counts.getChildren().get(0)).getText().trim() + ((Label) counts.getChildren().get(1)).getText();
			}
		}
		return null;
	}

	static String expected(DeviceTracker.DeviceCounter iCount)
	{
		// Builds what the panel should show from a counter: online 1 of total 1 gives "1", online
		// 0 of total 1 gives "0(1)".
		return iCount.onlineCount + (iCount.onlineCount == iCount.totalCount ? "" : "(" + iCount.totalCount + ")");
	}

	static boolean panelMatches(BeldaLio iApp)
	{
		// The panel row labelled "MOD" is checked against the RI counter; every row must match its
		// counter at once for this to be true.
		return shown(iApp, "FOH").equals(expected(DeviceTracker.getCounterFOH())) && shown(iApp, "MOD").equals(expected(DeviceTracker.getCounterRI()))
				&& shown(iApp, "BO").equals(expected(DeviceTracker.getCounterBO())) && shown(iApp, "Node+").equals(expected(DeviceTracker.getCounterNode()))
				&& shown(iApp, "SNode").equals(expected(DeviceTracker.getCounterSNode()));
	}

	@Test
	void devicesAreCountedAndDroppedUnlessSaved() throws Exception
	{
		BeldaLio app = TestApp.start();
		// Four devices on distinct addresses, so the program keys each by its own source address.
		DatagramSocket foh = device("127.0.0.20"), mod = device("127.0.0.21"), node = device("127.0.0.22"), snode = device("127.0.0.23");
		InetAddress local = InetAddress.getLoopbackAddress();
		info(0x120D, 0, "T-FOH", 200).send(foh, ArtnetInfoMessage.kInfoSize, local);
		info(0x020D, 0, "T-MOD", -1, -1, 201).send(mod, ArtnetInfoMessage.kInfoSize, local);
		info(0x020D, 11, "T-NODE", 202).send(node, ArtnetInfoMessage.kInfoSize, local);
		info(0x020D, 12, "T-SNODE", 203).send(snode, ArtnetInfoMessage.kInfoSize, local);
		// Discovery runs on the program's own threads, so the test polls up to five seconds until
		// all four names are known.
		assertTrue(TestApp.waitFor(() -> DeviceTracker.findDeviceByName("T-SNODE") != null && DeviceTracker.findDeviceByName("T-FOH") != null
				&& DeviceTracker.findDeviceByName("T-MOD") != null && DeviceTracker.findDeviceByName("T-NODE") != null, 5000));
		status(foh, 3);
		status(mod, 0, 1, 1);
		status(node, 51);
		status(snode, 47);
		S400Device fohDev = TestApp.call(() -> DeviceTracker.findDeviceByName("T-FOH"));
		S400Device modDev = TestApp.call(() -> DeviceTracker.findDeviceByName("T-MOD"));
		// Type byte 11 must come out as a Node or Node+ and 12 as a super node, while the FOH and
		// RI classes are read from the other two devices.
		assertTrue(fohDev.isFOH() && modDev.isRI() && DeviceTracker.findDeviceByName("T-NODE").isNodeOrPlus()
				&& DeviceTracker.findDeviceByName("T-SNODE").isSuperNode());
		// The breakout count follows from the status reply just sent, so it is polled rather than
		// read at once.
		assertTrue(TestApp.waitFor(() -> modDev.numBreakouts() == 2, 3000));
		assertTrue(TestApp.waitFor(() -> panelMatches(app), 3000));

		// the source reply sets the merge label
		ArtnetSourceMessage source = new ArtnetSourceMessage(ArtnetSourceMessage.kOpSourceReply);
		// A merge byte of 1 must show as "HTP" on the System panel.
		source.setByte(ArtnetSourceMessage.kMergeIdx, 1);
		source.send(foh, source.mMsgSize, local);
		assertTrue(TestApp.waitFor(() -> app.mSystemPanel.mMergeSetting.getText().equals("HTP"), 3000));

		// the devices stop answering: past the time-out only the saved FOH stays, its count red
		TestApp.fx(() -> {
			// Only FOH is marked saved before the five status passes, which stand in for the
			// replies never arriving, so the unsaved devices pass the time-out and are removed.
			fohDev.setSaved();
			for (int i = 0; i < 5; i++)
			{
				BeldaLio.mDeviceTracker.updateStatus();
			}
		});
		assertTrue(TestApp.call(() -> DeviceTracker.findDeviceByName("T-MOD") == null && DeviceTracker.findDeviceByName("T-SNODE") == null
				&& DeviceTracker.sDeviceList.contains(fohDev) && !fohDev.isLive()));
		// "#scredtext" appears once a count is drawn red, here the FOH count whose device is
		// listed but not live.
		assertTrue(TestApp.waitFor(() -> panelMatches(app) && app.mSystemPanel.lookup("#scredtext") != null, 3000));
		assertTrue(TestApp.waitFor(() -> BeldaLio.mLogWindow.mEntries.getChildren().stream().anyMatch(t ->
				((Text) t).getText().contains("remove device Mod \"T-MOD\"") && t.getId().equals("logtextblue")), 3000));
		// The saved FOH would otherwise stay in the shared static list for every later test; the
		// sockets are closed only after all asserts pass.
		TestApp.fx(() -> DeviceTracker.sDeviceList.remove(fohDev));
		for (DatagramSocket s : new DatagramSocket[] {foh, mod, node, snode})
		{
			s.close();
		}
	}

	@Test
	void preferencesHidePanelsAndSwitchTheme() throws Exception
	{
		BeldaLio app = TestApp.start();
		// The checkboxes are found among the settings window root's direct children: "Show Log" by
		// text, the theme box as the first child.
		CheckBox showLog = TestApp.call(() -> (CheckBox) app.mSettingsStage.getScene().getRoot().getChildrenUnmodifiable().stream()
				.filter(n -> ((CheckBox) n).getText().equals("Show Log")).findFirst().get());
		CheckBox dark = TestApp.call(() -> (CheckBox) app.mSettingsStage.getScene().getRoot().getChildrenUnmodifiable().get(0));
		TestApp.fx(() -> {
			// Firing each box toggles it as a click would, so firing again below restores the
			// state.
			showLog.fire();
			dark.fire();
		});
		try
		{
			assertTrue(TestApp.waitFor(() -> !app.mRootVBox.getChildren().contains(BeldaLio.mLogPanel), 3000));
			// Hiding a panel must leave the menu bar as the first child of the root.
			assertTrue(TestApp.call(() -> app.mRootVBox.getChildren().get(0) instanceof MenuBar), "menu bar kept");
			assertTrue(TestApp.waitFor(() -> BeldaLio.mConfigWindow.myScene.getStylesheets().get(0).endsWith("S400ToolsDark.css")
					&& app.mSettingsStage.getScene().getStylesheets().get(0).endsWith("S400ToolsDark.css"), 3000));
		}
		finally
		{
			// Run in finally so the shared program returns to a visible log and the light theme
			// even when an assert above fails.
			TestApp.fx(() -> {
				showLog.fire();
				dark.fire();
			});
		}
		assertTrue(TestApp.waitFor(() -> app.mRootVBox.getChildren().contains(BeldaLio.mLogPanel)
				&& app.mSettingsStage.getScene().getStylesheets().get(0).endsWith("S400Tools.css"), 3000));
	}

	@Test
	void sameNamedDevicesSortByAddressAndResetEmptiesTheViews() throws Exception
	{
		TestApp.start();
		S400Device a = TestApp.call(() -> new S400Device(InetAddress.getByName("127.0.0.26"), info(0x020D, 11, "T-TWIN")));
		S400Device b = TestApp.call(() -> new S400Device(InetAddress.getByName("127.0.0.27"), info(0x020D, 11, "T-TWIN")));
		// Two devices with the same name on different addresses must not compare equal, and the
		// sign must flip when the order is swapped, so the name alone cannot decide the order.
		assertTrue(a.compareTo(b) != 0);
		assertEquals(-Integer.signum(a.compareTo(b)), Integer.signum(b.compareTo(a)));

		// a reset is seen by everything showing the device and universe lists
		try (DatagramSocket dev = device("127.0.0.28"))
		{
			info(0x020D, 11, "T-RESET", 240).send(dev, ArtnetInfoMessage.kInfoSize, InetAddress.getLoopbackAddress());
			assertTrue(TestApp.waitFor(() -> DeviceTracker.findDeviceByName("T-RESET") != null, 5000));
			// Atomic counters because the listeners run on the FX thread while the test thread
			// reads them.
			AtomicInteger devChanges = new AtomicInteger(), univChanges = new AtomicInteger();
			TestApp.fx(() -> {
				DeviceTracker.sDeviceList.addListener((ListChangeListener<S400Device>) c -> devChanges.incrementAndGet());
				DeviceTracker.sConfigUnivList.addListener((ListChangeListener<ConfiguredOutputUniverse>) c -> univChanges.incrementAndGet());
				// Listeners are attached before the reset on the same FX task, so every change the
				// reset makes is counted; fx waits for the task, so the counts are final when
				// checked below.
				BeldaLio.mDeviceTracker.reset();
			});
			assertTrue(devChanges.get() > 0 && univChanges.get() > 0);
		}
	}
}
