package rdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import artnet.ArtnetInfoMessage;
import artnet.ArtnetMessage;
import artnet.ArtnetStatusMessage;
import beldalio.BeldaLio;
import beldalio.ConfiguredOutputUniverse;
import beldalio.DeviceTracker;
import beldalio.TestApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A Node+ at 127.0.0.50 outputs universes 501 and 502; the node's fixtures are played at
 * 127.0.0.9, where the program's RDM requests arrive, with hand-built ArtTodData and ArtRdm replies.
 */
public class RdmTest
{
	/**
	 * The top 16 bits are shown apart, as in 7FF0:12345601. A and B answer normally, Bad never
	 * answers DEVICE_INFO and NACKs the rest, and Timer answers DEVICE_INFO with ACK_TIMER.
	 */
	static final long kUidA = 0x7FF012345601L, kUidB = 0x7FF012345602L, kUidBad = 0x7FF012345603L, kUidTimer = 0x7FF012345604L;
	static DatagramSocket sDevice, sNode;
	static final List<String> sSeen = new ArrayList<>();		// "uid cc pid data" of each request
	static volatile boolean sStatusRaised;

	@BeforeAll
	static void setUp() throws Exception
	{
		TestApp.start();
		sDevice = new DatagramSocket(new InetSocketAddress("127.0.0.50", 0));
		sNode = new DatagramSocket(null);
		sNode.setReuseAddress(true);
		sNode.bind(new InetSocketAddress("127.0.0.9", 6454));
		Thread node = new Thread(RdmTest::playNode);
		node.setDaemon(true);
		node.start();
		ArtnetInfoMessage info = new ArtnetInfoMessage(Arrays.copyOf(new ArtnetInfoMessage().getData(), ArtnetInfoMessage.kInfoSize),
				ArtnetInfoMessage.kInfoSize);
		info.setOpcode(ArtnetInfoMessage.kOpInfoReply);
		info.setByte(ArtnetInfoMessage.kTypeIdx, 11);
		for (int p = 0; p < ArtnetInfoMessage.kMaxPorts; p++)
		{
			info.setPortDirection(p, 2);
			info.setUniverse(p, p < 2 ? 501 + p : -1);
		}
		info.send(sDevice, info.mMsgSize, InetAddress.getLoopbackAddress());
		assertTrue(TestApp.waitFor(() -> DeviceTracker.sConfigUnivList.contains(new ConfiguredOutputUniverse(502)), 5000));
		TestApp.fx(() -> BeldaLio.setRDMEnabled(true));
	}

	@AfterAll
	static void tearDown()
	{
		sNode.close();
		sDevice.close();
	}

	@Test
	void fixturesAreFoundIdentifiedAndReportStatus() throws Exception
	{
		TestApp.fx(() -> {
			BeldaLio.setRDMActiveUniv(501, true);
			BeldaLio.setIncrementalDiscEnabled(false);
			BeldaLio.startRDMDiscovery();
		});
		assertTrue(TestApp.waitFor(() -> found(kUidA, "Fix A") && found(kUidB, "Fix B"), 5000));
		RDMDevice devA = TestApp.call(() -> device(kUidA));
		// Each value comes from a canned reply: DEVICE_INFO gives personality 1 of 2 and address
		// 1, DMX_PERSONALITY_DESCRIPTION names it 'Standard', and DEVICE_MODEL_DESCRIPTION gives
		// the model.
		assertTrue(TestApp.waitFor(() -> devA.personalityProperty().get().equals("1: Standard") && devA.getPersonalities().size() == 2
				&& devA.addressProperty().get().equals("1") && devA.getModel().equals("Test Spot"), 3000));
		assertTrue(BeldaLio.getNumRDMFixtures() >= 2);

		TestApp.fx(() -> BeldaLio.identifyRDMFixture(devA));
		// Identify on is a SET (30) of IDENTIFY_DEVICE (1000) with data 01, and off sends 00; each
		// must be seen exactly once.
		assertTrue(TestApp.waitFor(() -> seen("7FF012345601 30 1000 01") == 1, 3000));
		TestApp.fx(BeldaLio::stopRDMIdentifying);
		assertTrue(TestApp.waitFor(() -> seen("7FF012345601 30 1000 00") == 1, 3000));

		// a warning raised at fixture A shows in the window, for A only
		sStatusRaised = true;
		TestApp.fx(() -> BeldaLio.setRDMStatusMonitoringEnabled(true));
		// Severity 3 and '[Warning]' match the status type in the node's record; the filter id is
		// A's UID with its top 16 bits split off.
		assertTrue(TestApp.waitFor(() -> BeldaLio.mRDMFixtureWindow.mStatusEntries.stream().anyMatch(e -> e.mFilterId.equals("7FF0:12345601")
				&& e.mSeverity == 3 && e.toString().contains("Fix A") && e.toString().endsWith("[Warning]")), 5000));
		TestApp.fx(() -> BeldaLio.setRDMStatusMonitoringEnabled(false));
		TestApp.fx(BeldaLio::clearAllRDMStatusMsgs);
		assertTrue(TestApp.call(() -> BeldaLio.mRDMFixtureWindow.mStatusEntries.isEmpty()));
		assertTrue(TestApp.waitFor(() -> seen("7FF012345601 30 0032 ") == 1 && seen("7FF012345602 30 0032 ") == 1, 3000));

		TestApp.fx(() -> new RDMCategoryTracker().saveToDatabase());
		// Each personality is saved as number/footprint/description, taken from the node's
		// DMX_PERSONALITY_DESCRIPTION replies: 16 slots for 1 and 8 for 2.
		assertTrue(Files.readString(Path.of(RDMCategoryTracker.kFileName)).contains("7FF0:0101\t0101\tTest Spot\t1/16/Standard\t2/8/Basic"));
		TestApp.fx(() -> BeldaLio.setRDMActiveUniv(501, false));
	}

	@Test
	void unansweredAndRefusedRequestsAreTriedThriceThenLogged() throws Exception
	{
		// the node reports fixtures on its own; one never answers DEVICE_INFO and NACKs the rest,
		// the other asks for DEVICE_INFO again later but never answers that follow-up
		TestApp.fx(() -> BeldaLio.setRDMActiveUniv(502, true));
		send(todData(502, kUidBad, kUidTimer));
		assertTrue(TestApp.waitFor(() -> logHas("7FF0:12345603, parameter 0x0060: no reply after 3 tries")
				&& logHas("7FF0:12345603, parameter 0x0080: NACK, reason 4 after 3 tries")
				&& logHas("7FF0:12345604, parameter 0x0060: no reply after 3 tries"), 8000));
		// The counts are exact, so each failing GET must go out three times and no more; Bad's
		// DEVICE_LABEL is NACKed each time.
		assertEquals(3, seen("7FF012345603 20 0060 "));
		assertEquals(3, seen("7FF012345603 20 0082 "));
		assertEquals(3, seen("7FF012345604 20 0060 "));
		TestApp.fx(() -> BeldaLio.setRDMActiveUniv(502, false));
	}

	@Test
	void personalityKnownByNumberComparesAfterReload() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(new RDMDmxPersonality((byte) 2));
		}
		RDMDmxPersonality loaded = (RDMDmxPersonality) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		loaded.refreshAfterLoad();
		assertEquals(0, loaded.compareTo(new RDMDmxPersonality((byte) 2)));
	}

	static RDMDevice device(long iUid)
	{
		return RDMFixtureTracker.sDeviceList.stream().filter(d -> d.mUid == iUid).findFirst().orElse(null);
	}

	static boolean found(long iUid, String iLabel)
	{
		RDMDevice dev = device(iUid);
		return (dev != null) && dev.getLabel().equals(iLabel);
	}

	static int seen(String iRequest)
	{
		// The lock is needed because the node thread appends to sSeen while tests count its
		// entries.
		synchronized (sSeen)
		{
			return (int) sSeen.stream().filter(s -> s.equals(iRequest)).count();
		}
	}

	static boolean logHas(String iText)
	{
		try
		{
			// Any read failure, such as the log not existing yet, counts as not found, so waitFor
			// keeps polling.
			return Files.readString(Path.of("templog.txt")).contains(iText);
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	static void send(byte[] iData) throws Exception
	{
		sNode.send(new DatagramPacket(iData, iData.length, InetAddress.getLoopbackAddress(), 6454));
	}

	static byte[] header(int iSize, int iOpcode)
	{
		// The ID 'Art-Net' plus a zero byte is zero-padded to iSize. The opcode goes low byte
		// first, so 0x8100 puts 0x00 at byte 8 and 0x81 at byte 9; byte 11 is protocol version 14.
		byte[] data = Arrays.copyOf("Art-Net\0".getBytes(), iSize);
		data[8] = (byte) iOpcode;
		data[9] = (byte) (iOpcode >> 8);
		data[11] = 14;
		return data;
	}

	static byte[] todData(int iUniv, long... iUids)
	{
		// The packet is 28 header bytes plus 6 per UID. The universe goes high byte at 21 and low
		// at 23, and the total and the in-packet count both equal the UID count, so one packet
		// holds the whole table. Example: 0x7FF012345601 is written 7F F0 12 34 56 01.
		byte[] data = header(28 + 6 * iUids.length, 0x8100);
		data[12] = 1;
		data[21] = (byte) (iUniv >> 8);
		data[23] = (byte) iUniv;
		data[25] = data[27] = (byte) iUids.length;
		for (int i = 0; i < iUids.length; i++)
		{
			for (int b = 0; b < 6; b++)
				data[28 + 6 * i + b] = (byte) (iUids[i] >> (40 - 8 * b));
		}
		return data;
	}

	// the reply to an ArtRdm request: UIDs swapped, GET/SET response, the given type and data
	static byte[] reply(byte[] iReq, int iType, byte... iData)
	{
		// The request is copied and resized to 49 + data bytes. The destination UID at 26 and the
		// source at 32 trade places, byte 25 becomes 24 + data length, byte 39 the response type,
		// and byte 43 goes from GET 0x20 to 0x21 or SET 0x30 to 0x31. Example: reply(req, 0) is 49
		// bytes with byte 25 = 24.
		byte[] data = Arrays.copyOf(iReq, 49 + iData.length);
		System.arraycopy(iReq, 32, data, 26, 6);
		System.arraycopy(iReq, 26, data, 32, 6);
		data[25] = (byte) (24 + iData.length);
		data[39] = (byte) iType;
		data[43]++;
		data[46] = (byte) iData.length;
		System.arraycopy(iData, 0, data, 47, iData.length);
		return data;
	}

	static byte[] text(String iText)
	{
		return iText.getBytes();
	}

	static void playNode()
	{
		byte[] buffer = new byte[1000];
		while (!sNode.isClosed())
		{
			try
			{
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				sNode.receive(packet);
				byte[] req = Arrays.copyOf(packet.getData(), packet.getLength());
				int op = ArtnetMessage.getMsgOpcode(req);
				// The reply goes out from sDevice, so it comes from the announced device's
				// address. TOD control is answered only for universe 501, which is 0x01F5: byte 21
				// must be 1 and byte 23 must be 0xF5.
				if (op == 0x1A08)			// keep the device alive
				{
					ArtnetStatusMessage status = new ArtnetStatusMessage(ArtnetStatusMessage.kOpStatusReply);
					status.setDeviceType(0, 51);
					status.send(sDevice, status.mMsgSize, InetAddress.getLoopbackAddress());
				}
				else if (op == 0x8200 && req[21] == (501 >> 8) && req[23] == (byte) 501)
					send(todData(501, kUidA, kUidB));
				else if (op == 0x8300)
					answer(req);
			}
			catch (Exception ex)
			{
				return;
			}
		}
	}

	static void answer(byte[] iReq) throws Exception
	{
		ArtnetMessage msg = new ArtnetMessage(iReq, iReq.length);
		long uid = artnet.ArtnetRDMMessage.getUid(iReq, 26);
		int pid = msg.getShortBE(44);
		byte[] pd = Arrays.copyOfRange(iReq, 47, 47 + msg.getByte(46));
		// Example entry: '7FF012345601 30 0032 ' for CLEAR_STATUS_ID with no data; the trailing
		// space stays when the data is empty.
		StringBuilder seen = new StringBuilder(String.format("%012X %02X %04X ", uid, msg.getByte(43), pid));
		for (byte b : pd)
			seen.append(String.format("%02X", b));
		synchronized (sSeen)
		{
			sSeen.add(seen.toString());
		}
		boolean isA = uid == kUidA;
		if (uid == kUidTimer && (pid == 0x0060 || pid == 0x0020))
		{
			if (pid == 0x0060)		// ACK_TIMER: ask again in 100 ms; the QUEUED_MESSAGE follow-up goes unanswered
				send(reply(iReq, 1, (byte) 0, (byte) 1));
			return;
		}
		if (uid == kUidBad)
		{
			// A NACK is response type 2 with reason 0x0004; DEVICE_INFO gets no reply at all.
			if (pid != 0x0060)
				send(reply(iReq, 2, (byte) 0, (byte) 4));
			return;
		}
		switch (pid)
		{
			case 0x0060:
				// A and B differ only in the byte chosen by isA, 1 or 17, which the first test
				// reads back as A's address '1'.
				send(reply(iReq, 0, (byte) 1, (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
						(byte) 0, (byte) 16, (byte) 1, (byte) 2, (byte) 0, (byte) (isA ? 1 : 17), (byte) 0, (byte) 0, (byte) 0));
				break;
			case 0x0082:
				send(reply(iReq, 0, text(isA ? "Fix A" : "Fix B")));
				break;
			case 0x0081:
				send(reply(iReq, 0, text("Test Maker")));
				break;
			case 0x0080:
				send(reply(iReq, 0, text("Test Spot")));
				break;
			case 0x00E1:
				// The three placeholder bytes are overwritten with the personality number, 0 and
				// the footprint, so personality 1 gives 1, 0, 16 followed by 'Standard'.
				byte[] descr = text("\0\0\0" + (pd[0] == 1 ? "Standard" : "Basic"));
				descr[0] = pd[0];
				descr[2] = (byte) (pd[0] == 1 ? 16 : 8);
				send(reply(iReq, 0, descr));
				break;
			case 0x0030:		// a raised message is reported once (warning, over temperature, 80, 70)
				boolean report = isA && sStatusRaised;
				sStatusRaised &= !isA;
				send(report ? reply(iReq, 0, (byte) 0, (byte) 0, (byte) 3, (byte) 0, (byte) 4, (byte) 0, (byte) 80, (byte) 0, (byte) 70)
						: reply(iReq, 0));
				break;
			default:			// IDENTIFY_DEVICE, CLEAR_STATUS_ID
				send(reply(iReq, 0));
				break;
		}
	}
}
