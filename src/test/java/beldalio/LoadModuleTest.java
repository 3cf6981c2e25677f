/*
 * Drives the software update window: checks that every listed image validates, ticks two modules
 * so that two others are locked in with them, and counts every start and block packet the download
 * sends. A capture socket on the broadcast address reads all Art-Net traffic until a receive times
 * out after the status reads "Done", and each module type's starts and block sequence are checked
 * against the block count it announced. The second test breaks one part of a valid image text at a
 * time and expects each break to fail validation, together with a missing file.
 */
package beldalio;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

import artnet.ArtnetMessage;

/** Software Update: the five images validate, ticking FOH pulls in RI and BOB and every block is sent. */
public class LoadModuleTest
{
	@SuppressWarnings("unchecked")
	@Test
	void downloadSendsEveryBlockOfTheChosenModules() throws Exception
	{
		TestApp.start();
		UpdateWindow window = BeldaLio.mUpdateWindow;
		VBox root = (VBox) window.myScene.getRoot();
		// The table, toolbar, status label and selection column are taken by position in the
		// window's layout, so a change to that layout breaks these casts.
		TableView<LoadModule> table = (TableView<LoadModule>) root.getChildren().get(1);
		ToolBar bar = (ToolBar) root.getChildren().get(0);
		Label status = (Label) bar.getItems().get(4);
		TableColumn<LoadModule, Boolean> selected = (TableColumn<LoadModule, Boolean>) table.getColumns().get(0);

		Map<Integer, int[]> counts = new HashMap<>();
		try (DatagramSocket capture = new DatagramSocket(null))
		{
			capture.setReuseAddress(true);
			capture.bind(new InetSocketAddress("127.0.0.9", ArtnetMessage.kArtnetPort));
			capture.setSoTimeout(300);

			TestApp.fx(() -> {
				window.show();
				for (LoadModule m : table.getItems())
				{
					assertTrue(m.mIsValid, m.mFileName);
					// Every row is cleared first so only the ticks below decide which modules are
					// sent.
					m.mIsSelected = false;
				}
				// as clicking the check boxes: FOH (row 1) and Node (row 3)
				((javafx.beans.property.BooleanProperty) selected.getCellObservableValue(1)).set(true);
				((javafx.beans.property.BooleanProperty) selected.getCellObservableValue(3)).set(true);
			});
			assertEquals("0600090000000002", TestApp.call(() -> table.getItems().get(1).getVersionText()));
			// The locked check boxes appear through the table's own update, so they are polled
			// rather than read at once.
			assertTrue(TestApp.waitFor(() -> table.lookupAll(".check-box-table-cell").stream()
				.map(n -> (CheckBoxTableCell<?, ?>) n)
				.filter(c -> c.getIndex() == 0 || c.getIndex() == 2)
				.allMatch(Node::isDisabled), 3000), "RI and BOB locked");
			TestApp.fx(window::performDownloads);

			byte[] buf = new byte[1000];
			while (true)
			{
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try
				{
					// Each receive waits at most 300 ms before throwing the time-out.
					capture.receive(p);
				}
				catch (SocketTimeoutException ex)
				{
					// the program's own requests keep coming: stop at a pause once the download is done
					if ("Done".equals(status.getText()))
					{
						break;
					}
					continue;
				}
				ArtnetMessage msg = new ArtnetMessage(buf, p.getLength());
				int op = msg.getOpcode();
				if (op != LoadModule.kStartOpcode && op != LoadModule.kBlockOpcode)
				{
					continue;
				}
				// The module type at byte 13 keys the counts: starts, blocks seen, and the block
				// count announced in the start packet.
				int[] c = counts.computeIfAbsent(msg.getByte(13), k -> new int[3]);	// starts, blocks, announced
				if (op == LoadModule.kStartOpcode)
				{
					c[0]++;
					// The start packet announces how many blocks follow, as a little-endian short
					// at 18.
					c[2] = msg.getShortLE(18);
				}
				else
				{
					// Block numbers at 14 must run 0, 1, 2 in order, and the length at 16 must
					// equal the bytes after the 18-byte header.
					assertEquals(c[1]++, msg.getShortLE(14));
					assertEquals(p.getLength() - 18, msg.getShortLE(16));
				}
			}
		}
		assertTrue(TestApp.waitFor(() -> "Done".equals(status.getText()), 3000));
		int[][] expected = { { 0, 3 }, { 3, 4 }, { 1, 2 }, { 51, 2 } };	// type, blocks
		for (int[] e : expected)
		{
			int[] c = counts.get(e[0]);
			// Each expected type had exactly one start, and its blocks seen and announced both
			// equal the table value; for the first row that is {1, 3, 3}.
			assertArrayEquals(new int[] { 1, e[1], e[1] }, new int[] { c[0], c[1], c[2] }, "type " + e[0]);
		}
		// Type 47 was neither ticked nor locked in, so none of its packets may appear.
		assertNull(counts.get(47));
		TestApp.fx(window::hide);

		// a device reporting the image's version is valid, another version (past the wildcard bytes) not
		assertTrue(UpdateWindow.isVersionValid(51, new byte[] { 9, 9, 9, 4, 1, 0, 0, 7 }));
		assertFalse(UpdateWindow.isVersionValid(3, new byte[] { 6, 0, 9, 0, 0, 0, 0, 5 }));
	}

	@Test
	void malformedImagesAreNotValid() throws Exception
	{
		LoadModuleS400 module = new LoadModuleS400(0, "RI", "resources/RackInterface.elf.S19");
		String good = new String(BeldaLio.class.getResourceAsStream(module.mFileName).readAllBytes());
		// The test image is first checked to read as valid, so each failure below can only come
		// from its one edit.
		assertTrue(module.readImage(good.getBytes()));
		String[] bad = {
			good.replaceFirst("S1(..)(....)(.)", "S1$1$2F"),					// a data digit: checksum
			good.replaceFirst("S123", "S122"),								// count against length
			good.substring(0, good.lastIndexOf("S9")),						// no end record
			good.replaceFirst("S1", "S4"),									// unknown type
			good.substring(good.indexOf('\n') + 1) };						// no S0 version header
		for (String b : bad)
		{
			// A fresh module with no file name reads each broken text.
			assertFalse(new LoadModuleS400(0, "RI", "").readImage(b.getBytes()));
		}
		LoadModule missing = new LoadModuleVirtuoso(47, "SN", "resources/none.bin");
		// Validating a file that cannot be found leaves the module invalid and its version text
		// "invalid file".
		missing.validateFile();
		assertFalse(missing.mIsValid);
		assertEquals("invalid file", missing.getVersionText());
	}
}
