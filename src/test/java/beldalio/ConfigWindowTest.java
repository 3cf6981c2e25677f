package beldalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import artnet.ArtnetInfoMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;

/**
 * A Node+ played from 127.0.0.25 is edited through the Configuration table and a CSV file, and
 * kept and reloaded through a saved configuration.
 */
public class ConfigWindowTest
{
	private static final InetAddress kLocal = InetAddress.getLoopbackAddress();

	// the next config message the device receives, which it then applies and answers with
	private static ArtnetInfoMessage applyConfig(DatagramSocket iDevice) throws Exception
	{
		DatagramPacket packet = DeviceDiscoveryTest.next(iDevice, ArtnetInfoMessage.kOpConfig);
		ArtnetInfoMessage reply = new ArtnetInfoMessage(packet.getData(), packet.getLength());
		// The received config bytes are reused with only the opcode changed, so the reply reports
		// exactly what the application asked for, and the application then takes those values as
		// the device's new state.
		reply.setOpcode(ArtnetInfoMessage.kOpInfoReply);
		reply.send(iDevice, reply.mMsgSize, kLocal);
		return reply;
	}

	@SuppressWarnings("unchecked")
	private static void edit(S400Device iDev, String iColumn, String iPort, String iValue) throws Exception
	{
		TestApp.fx(() -> {
			TableView<S400Device> table = BeldaLio.mConfigWindow.mTable;
			TableColumn<S400Device, String> col = null;
			for (TableColumn<S400Device, ?> c : table.getColumns())
			{
				// With no port given, the top-level column headed iColumn is used; otherwise the
				// column headed by the port number is used and its first nested column taken. For
				// example, edit(dev, "univ", "1", "230") edits the first column under "1", and
				// iColumn serves only in the assertion message.
				if (c.getText().equals(iPort == null ? iColumn : iPort))
				{
					col = (TableColumn<S400Device, String>) (iPort == null ? c : c.getColumns().get(0));
				}
			}
			TablePosition<S400Device, String> pos = new TablePosition<>(table, table.getItems().indexOf(iDev), col);
			// getEditingCell is non-null only if both the table and the column accept editing,
			// which the assertion below checks.
			table.edit(pos.getRow(), col);
			assertNotNull(table.getEditingCell(), iColumn + " is editable");
			// The commit event is passed straight to the column's handler rather than typed into a
			// cell, and edit(-1, null) then ends the edit.
			col.getOnEditCommit().handle(new CellEditEvent<>(table, pos, TableColumn.editCommitEvent(), iValue));
			table.edit(-1, null);
		});
	}

	@Test
	void tableCsvAndSavedConfigReachTheDevice() throws Exception
	{
		TestApp.start();
		DatagramSocket device = DeviceDiscoveryTest.device("127.0.0.25");
		device.setSoTimeout(5000);
		DeviceDiscoveryTest.info(0x020D, 11, "T-CFG", 220, 221, 222, 223).send(device, ArtnetInfoMessage.kInfoSize, kLocal);
		// Waits up to 5 s for DeviceTracker to list the announced device by name.
		assertTrue(TestApp.waitFor(() -> DeviceTracker.findDeviceByName("T-CFG") != null, 5000));
		S400Device dev = TestApp.call(() -> DeviceTracker.findDeviceByName("T-CFG"));

		// rename and a universe change in the table reach the device, whose reply keeps them
		edit(dev, "Name", null, "T-CFG2");
		assertEquals("T-CFG2", applyConfig(device).getDeviceName());
		edit(dev, "univ", "1", "230");
		// The message's universes count from 0, while the table columns and getPortUniverse count
		// from 1, so port "1" is read back as index 0.
		assertEquals(230, applyConfig(device).getUniverse(0));
		// Gives the application time to process the echoed info reply before the device's state is
		// read.
		TestApp.pause(500);
		assertEquals("T-CFG2", TestApp.call(() -> dev.getMyNameString()));
		assertEquals("230", TestApp.call(() -> dev.getPortUniverse(1).get()));

		// an exported row, edited and imported, changes the device; an unknown row stops the import
		File csv = File.createTempFile("config", ".csv");
		TestApp.fx(() -> DeviceTracker.exportCSV(csv));
		List<String> lines = Files.readAllLines(csv.toPath());
		String row = lines.stream().filter(l -> l.startsWith("127.0.0.25,")).findFirst().get();
		// The edited file holds the header, the row with 221 changed to 231, an unknown row, and
		// the row with 222 changed to 232. The import stops at the unknown row, so only the 231
		// change arrives, and port 3 keeps 222.
		List<String> edited = new ArrayList<>(List.of(lines.get(0), row.replace(",221,", ",231,"),
				"127.0.0.29,Nobody", row.replace(",222,", ",232,")));
		Files.write(csv.toPath(), edited);
		TestApp.fx(() -> DeviceTracker.importCSV(csv));
		assertEquals(231, applyConfig(device).getUniverse(1));
		assertTrue(TestApp.waitFor(() -> BeldaLio.mLogWindow.mEntries.getChildren().stream().anyMatch(t -> t.getId().equals("logtextred")
				&& ((Text) t).getText().contains("no matching device found with ip 127.0.0.29 name Nobody")), 3000));
		assertEquals(222, TestApp.call(() -> dev.getPortUniverseNumber(3)));

		// a saved device stays listed when it goes quiet and loads again once forgotten
		File config = File.createTempFile("config", ".s4x");
		TestApp.fx(() -> {
			// only this device goes into the file, so other tests' devices stay unsaved
			List<S400Device> others = new ArrayList<>(DeviceTracker.sDeviceList);
			others.remove(dev);
			DeviceTracker.sDeviceList.removeAll(others);
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(config)))
			{
				// Exactly one device is in the list while saving, so exactly one is written.
				assertEquals(1, DeviceTracker.saveConfig(out));
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex);
			}
			// The other devices are put back once the file is written.
			DeviceTracker.sDeviceList.addAll(others);
			// Status updates run with no packets from the device in between, so the test can check
			// that a saved device stays listed but is no longer live.
			for (int i = 0; i < 5; i++)
			{
				BeldaLio.mDeviceTracker.updateStatus();
			}
		});
		assertTrue(TestApp.call(() -> DeviceTracker.sDeviceList.contains(dev) && !dev.isLive()));
		TestApp.fx(() -> {
			DeviceTracker.sDeviceList.remove(dev);
			// The device is removed before loading, so the file creates a new object for it, which
			// the following asserts tell apart from the old one.
			BeldaLio.loadConfigData(config);
		});
		S400Device loaded = TestApp.call(() -> DeviceTracker.findDeviceByIpAddr(InetAddress.getByName("127.0.0.25")));
		assertTrue(loaded != dev && loaded.isSaved());
		assertEquals("T-CFG2", loaded.getMyNameString());
		assertEquals(231, loaded.getPortUniverseNumber(2));
		// Removes the reloaded device so later tests do not find it in the shared list.
		TestApp.fx(() -> DeviceTracker.sDeviceList.remove(loaded));
		device.close();
	}
}
