/*
 * Stand-in for the lighting network hardware BeldaLio talks to, on loopback addresses:
 * - S400 devices at UDP 6454: FOH 127.0.0.2, Mod/RI 127.0.0.3 (both with two breakouts), Node+
 *   127.0.0.4, SuperNode 127.0.0.5, answering from their own state; what arrives at 127.0.0.2
 *   (the program's BELDALIO_BROADCAST) is handed to every device.
 * - a lighting console at 127.0.0.10: ArtDmx on universes 1 and 2, sACN on 3, to 127.0.0.1.
 * - two RDM fixtures on the Mod's first output universe.
 * It prints config changes, DMX received, update blocks, identify. A typed line raises a status
 * message: "status <fixture> <advisory|warning|error>" (any other line: a warning on fixture 1).
 * Run: mvn -q compile && java -cp target/classes stubs/LightingNetwork.java [seconds] [--old-version]
 * It stops after the seconds (without them: when its input ends); --old-version gives the Node+ a
 * version other than the program's image.
 */
import artnet.ArtnetInfoMessage;
import artnet.ArtnetMessage;
import artnet.ArtnetSetupMessage;
import artnet.ArtnetSourceMessage;
import artnet.ArtnetStatusMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LightingNetwork
{
	static final int kPort = 6454;
	static final int kAcnPort = 5568;
	static final int kMerge = 1;				// HTP
	static final int kRdmHostPort = 10;			// the Mod's first output carries the fixtures
	static final String[] kSeverity = {"", "last", "advisory", "warning", "error"};
	static final long sStart = System.currentTimeMillis();
	static final List<Device> sDevices = new ArrayList<>();
	static final List<Fixture> sFixtures = new ArrayList<>();
	static final Map<Integer, Long> sDmxPrinted = new HashMap<>();
	static final Map<Integer, int[]> sUpdates = new HashMap<>();	// device type -> {blocks, received}
	static final Set<String> sSeen = new HashSet<>();
	static boolean sOldVersion;

	public static void main(String[] iArgs) throws Exception
	{
		int seconds = 0;
		for (String arg : iArgs)
		{
			if (arg.equals("--old-version"))
			{	sOldVersion = true;	}
			else
			{	seconds = Integer.parseInt(arg);	}
		}
		// FOH: 10 inputs, 2 outputs; Mod: inputs at 0-1, outputs at 10-13; Node+: 6 outputs;
		// SuperNode: 10 outputs and 7 inputs
		sDevices.add(new Device(2, "FOH 1", ArtnetInfoMessage.kOpInfoReplyFOH, 0, 3, true, "iiiiiiiiiioo", 21, 11));
		sDevices.add(new Device(3, "Rack 1", ArtnetInfoMessage.kOpInfoReply, 0, 0, true, "ii--------oooo", 31, 1));
		sDevices.add(new Device(4, "Node Plus 1", ArtnetInfoMessage.kOpInfoReply, 11, 51, false, "oooooo", 0, 5));
		sDevices.add(new Device(5, "Super Node 1", ArtnetInfoMessage.kOpInfoReply, 12, 47, false, "ooooooooooiiiiiii", 41, 13));
		sFixtures.add(new Fixture(0x7FF00A000001L, "Wash 1", "Stand-in Wash", 0x0101, 1,
				new String[] {"Dimmer RGB", "Dimmer RGBW Strobe"}, new int[] {4, 8}));
		sFixtures.add(new Fixture(0x7FF00A000002L, "Spot 2", "Stand-in Spot", 0x0102, 17,
				new String[] {"Basic", "Extended"}, new int[] {12, 16}));
		for (Device dev : sDevices)
		{	daemon(dev::receive);	}
		daemon(LightingNetwork::console);
		log("devices at 127.0.0.2-5:6454, console at 127.0.0.10, fixtures on universe "
				+ sDevices.get(1).mInfo.getUniverse(kRdmHostPort) + (sOldVersion ? ", Node+ on an old version" : ""));
		if (seconds > 0)
		{
			int limit = seconds;
			daemon(() ->
			{
				pause(limit * 1000L);
				log("time up, stopping");
				System.exit(0);
			});
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
		{
			raiseStatus(line);
		}
		if (seconds == 0)
		{
			log("input ended, stopping");
			System.exit(0);
		}
		pause(Long.MAX_VALUE);
	}

	static void daemon(Runnable iJob)
	{
		Thread thread = new Thread(iJob);
		thread.setDaemon(true);
		thread.start();
	}

	static void pause(long iMs)
	{
		try
		{	Thread.sleep(iMs);	}
		catch (InterruptedException ex)
		{	}
	}

	static synchronized void log(String iText)
	{	System.out.printf("[%7.1f] %s%n", (System.currentTimeMillis() - sStart) / 1000.0, iText);	}

	// ------------------------------------------------------------------ S400 devices

	static class Device
	{
		final InetAddress mAddr;
		final DatagramSocket mSocket;
		final ArtnetInfoMessage mInfo;		// the device's state, sent as its info reply
		final int mStatusType;
		final boolean mHasBreakouts;

		/** iPorts: one letter per port index, i input, o output, - none; universes count up */
		Device(int iHost, String iName, int iOpcode, int iType, int iStatusType, boolean iBreakouts,
				String iPorts, int iFirstIn, int iFirstOut) throws Exception
		{
			mAddr = InetAddress.getByName("127.0.0." + iHost);
			mSocket = bind(mAddr);
			ArtnetInfoMessage request = new ArtnetInfoMessage();
			mInfo = new ArtnetInfoMessage(request.getData(), request.mMsgSize);
			mInfo.setOpcode(iOpcode);
			mInfo.setByte(ArtnetInfoMessage.kTypeIdx, iType);
			mInfo.setDeviceName(iName);
			mStatusType = iStatusType;
			mHasBreakouts = iBreakouts;
			if (iBreakouts)
			{
				System.arraycopy(new byte[] {127, 0, 1, (byte) iHost, 127, 0, 2, (byte) iHost}, 0,
						mInfo.getData(), ArtnetInfoMessage.kBreakout1IpIdx, 8);
				mInfo.setBreakout1Name(iName + " BO A");
				mInfo.setBreakout2Name(iName + " BO B");
			}
			for (int p = 0; p < ArtnetInfoMessage.kMaxPorts; p++)
			{
				char kind = p < iPorts.length() ? iPorts.charAt(p) : '-';
				mInfo.setByte(ArtnetInfoMessage.portField(p, ArtnetInfoMessage.kPortStatus), kind == '-' ? 3 : 0);
				mInfo.setPortDirection(p, kind == 'i' ? 1 : kind == 'o' ? 2 : 0);
				mInfo.setUniverse(p, kind == 'i' ? iFirstIn++ : kind == 'o' ? iFirstOut++ : -1);
				mInfo.setSystem(p, (byte) 0);
			}
		}

		String label()
		{	return "\"" + mInfo.getDeviceName() + "\" (" + mAddr.getHostAddress() + ")";	}

		void receive()
		{
			byte[] buffer = new byte[1500];
			while (true)
			{
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try
				{
					mSocket.receive(packet);
					handle(this, Arrays.copyOf(packet.getData(), packet.getLength()), packet.getAddress());
				}
				catch (Exception ex)
				{
					log("device " + mAddr.getHostAddress() + ": " + ex);
				}
			}
		}

		void answer(int iOpcode, byte[] iRequest, InetAddress iTo)
		{
			if (iOpcode == ArtnetInfoMessage.kOpInfoRequest)
			{
				mInfo.setByte(ArtnetMessage.kSequenceIdx, iRequest[ArtnetMessage.kSequenceIdx]);
				mInfo.send(mSocket, mInfo.mMsgSize, iTo);
			}
			else if (iOpcode == ArtnetStatusMessage.kOpStatusRequest)
			{
				ArtnetStatusMessage status = new ArtnetStatusMessage(ArtnetStatusMessage.kOpStatusReply);
				status.setDeviceType(0, mStatusType);
				status.setVersionInfo(0, version(mStatusType));
				for (int slot = 1; mHasBreakouts && slot <= 2; slot++)
				{
					status.setDeviceType(slot, 1);
					status.setVersionInfo(slot, version(1));
				}
				status.send(mSocket, status.mMsgSize, iTo);
			}
			else if (iOpcode == ArtnetSourceMessage.kOpSourceRequest && mStatusType == 0)
			{
				// the rack holds the source and merge settings
				ArtnetSourceMessage source = new ArtnetSourceMessage(ArtnetSourceMessage.kOpSourceReply);
				source.setByte(ArtnetSourceMessage.kMergeIdx, kMerge);
				source.send(mSocket, source.mMsgSize, iTo);
				ArtnetSetupMessage setup = new ArtnetSetupMessage(new byte[0], 0);
				setup.setByte(ArtnetSetupMessage.kMergeIdx, kMerge);
				setup.send(mSocket, setup.mMsgSize, iTo);
				boolean takeover = iRequest.length > ArtnetSourceMessage.kTakeoverIdx
						&& iRequest[ArtnetSourceMessage.kTakeoverIdx] != 0;
				log(label() + " source request" + (takeover ? " with takeover" : "")
						+ " from " + iTo.getHostAddress() + ": merge " + source.getMergeSettingString());
			}
		}

		byte[] version(int iType)
		{
			switch (iType)
			{
				case 0:		return new byte[] {6, 0, 9, 0, 0, 0, 0, 1};
				case 3:		return new byte[] {6, 0, 9, 0, 0, 0, 0, 2};
				case 1:		return new byte[] {6, 0, 9, 0, 0, 0, 0, 3};
				case 51:	return sOldVersion ? new byte[] {0, 0, 0, 3, 5, 0, 0, 1} : new byte[] {0, 0, 0, 4, 1, 0, 0, 7};
				default:	return new byte[] {0, 0, 0, 4, 2, 0, 0, 7};
			}
		}

		/** a config message replaces the name, breakout names and each port's settings */
		void config(byte[] iData)
		{
			ArtnetInfoMessage cfg = new ArtnetInfoMessage(iData, iData.length);
			String before = label();
			List<String> changes = new ArrayList<>();
			String[] names = {"name", mInfo.getDeviceName(), cfg.getDeviceName(), "breakout 1 name",
					mInfo.getBreakout1Name(), cfg.getBreakout1Name(), "breakout 2 name", mInfo.getBreakout2Name(), cfg.getBreakout2Name()};
			for (int n = 0; n < 9; n += 3)
			{
				if (!names[n + 1].equals(names[n + 2]))
				{	changes.add(names[n] + " -> \"" + names[n + 2] + "\"");	}
			}
			mInfo.setDeviceName(names[2]);
			mInfo.setBreakout1Name(names[5]);
			mInfo.setBreakout2Name(names[8]);
			for (int p = 0; p < ArtnetInfoMessage.kMaxPorts; p++)
			{
				// ports as the program shows them: the Mod's outputs at 10-13 are its ports 3-6
				int shown = mStatusType == 0 && p >= 10 ? p - 7 : p + 1;
				String[] field = {"direction", "universe", "source"};
				int[] was = {mInfo.getPortDirection(p), mInfo.getUniverse(p), mInfo.getSystem(p)};
				int[] now = {cfg.getPortDirection(p), cfg.getUniverse(p), cfg.getSystem(p)};
				for (int f = 0; f < 3; f++)
				{
					if (was[f] != now[f])
					{
						changes.add("port " + shown + " " + field[f] + " " + was[f] + " -> " + now[f]);
					}
				}
				mInfo.setPortDirection(p, now[0]);
				mInfo.setUniverse(p, now[1]);
				mInfo.setSystem(p, (byte) now[2]);
			}
			log("config " + before + ": " + (changes.isEmpty() ? "no change" : String.join(", ", changes)));
		}
	}

	static synchronized void handle(Device iDev, byte[] iData, InetAddress iFrom) throws Exception
	{
		int opcode = ArtnetMessage.getMsgOpcode(iData);
		boolean shared = iDev == sDevices.get(0);
		switch (opcode)
		{
			case ArtnetInfoMessage.kOpInfoRequest:
			case ArtnetStatusMessage.kOpStatusRequest:
			case ArtnetSourceMessage.kOpSourceRequest:
				if (sSeen.add(opcode + " " + iDev.mAddr))
				{	log(String.format("first request 0x%04X at %s from %s%s", opcode,
						iDev.mAddr.getHostAddress(), iFrom.getHostAddress(), shared ? ", handed to every device" : ""));	}
				for (Device dev : shared ? sDevices : List.of(iDev))
				{
					dev.answer(opcode, iData, iFrom);
				}
				break;
			case ArtnetInfoMessage.kOpConfig:
				iDev.config(iData);
				break;
			case 0x5000:
				printDmx(iData, iFrom);
				break;
			case 0x700D:
				sUpdates.put(iData[13] & 0xFF, new int[] {le16(iData, 18), 0});
				log(String.format("update type %d: start, %d bytes in %d blocks", iData[13] & 0xFF,
						le16(iData, 14) | (le16(iData, 16) << 16), le16(iData, 18)));
				break;
			case 0x710D:
				int[] update = sUpdates.computeIfAbsent(iData[13] & 0xFF, k -> new int[2]);
				update[1]++;
				log(String.format("update type %d: block %d (%d bytes), %d of %d received%s", iData[13] & 0xFF,
						le16(iData, 14), le16(iData, 16), update[1], update[0], update[1] == update[0] ? ", all in" : ""));
				break;
			case 0x8000:
			case 0x8200:
			case 0x8300:
				rdm(opcode, iData, iFrom);
				break;
		}
	}

	static int le16(byte[] iData, int iIdx)
	{	return (iData[iIdx] & 0xFF) | ((iData[iIdx + 1] & 0xFF) << 8);	}

	static int be16(byte[] iData, int iIdx)
	{	return ((iData[iIdx] & 0xFF) << 8) | (iData[iIdx + 1] & 0xFF);	}

	/** a socket on this address at port 6454, beside the program's own on all addresses */
	static DatagramSocket bind(InetAddress iAddr) throws Exception
	{
		DatagramSocket socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(iAddr, kPort));
		return socket;
	}

	static void send(DatagramSocket iSocket, byte[] iData, InetAddress iTo, int iPort)
	{
		try
		{	iSocket.send(new DatagramPacket(iData, iData.length, iTo, iPort));	}
		catch (Exception ex)
		{	log("send to " + iTo.getHostAddress() + ": " + ex);	}
	}

	/** an empty Art-Net packet of this opcode and size */
	static byte[] art(int iOpcode, int iSize)
	{
		byte[] data = new byte[iSize];
		System.arraycopy("Art-Net".getBytes(StandardCharsets.US_ASCII), 0, data, 0, 7);
		data[8] = (byte) iOpcode;
		data[9] = (byte) (iOpcode >> 8);
		data[11] = 14;
		return data;
	}

	/** ArtDmx received: the universe and its non-zero slots, at most once a second per universe */
	static void printDmx(byte[] iData, InetAddress iFrom)
	{
		int universe = (iData[14] & 0xFF) | ((iData[15] & 0x7F) << 8);
		int length = Math.min(be16(iData, 16), iData.length - 18);
		long now = System.currentTimeMillis();
		if (now - sDmxPrinted.getOrDefault(universe, 0L) < 1000)
		{	return;	}
		sDmxPrinted.put(universe, now);
		StringBuilder text = new StringBuilder();
		int runs = 0, count = 0;
		for (int slot = 0; slot < length; )
		{
			int value = iData[18 + slot] & 0xFF, end = slot;
			while (end + 1 < length && (iData[18 + end + 1] & 0xFF) == value)
			{	end++;	}
			if (value != 0)
			{
				count += end - slot + 1;
				if (runs++ < 12)
				{	text.append(' ').append(slot + 1).append(end > slot ? "-" + (end + 1) : "").append('=').append(value);	}
			}
			slot = end + 1;
		}
		log("dmx universe " + universe + " from " + iFrom.getHostAddress() + ", " + length + " slots: "
				+ (count == 0 ? "all zero" : count + " non-zero," + text + (runs > 12 ? " ..." : "")));
	}

	// ------------------------------------------------------------------ console

	static void console()
	{
		try
		{
			DatagramSocket socket = bind(InetAddress.getByName("127.0.0.10"));
			InetAddress to = InetAddress.getByName("127.0.0.1");
			UUID id = UUID.randomUUID();
			for (int tick = 0; ; tick++)
			{
				for (int universe = 1; universe <= 2; universe++)
				{
					byte[] dmx = art(0x5000, 18 + 512);
					dmx[12] = (byte) (tick % 255 + 1);
					dmx[14] = (byte) universe;
					dmx[16] = 2;
					for (int slot = 0; slot < 512; slot++)
					{	dmx[18 + slot] = (byte) level(universe, slot, tick);	}
					send(socket, dmx, to, kPort);
				}
				send(socket, acn(id, tick, 3), to, kAcnPort);
				pause(200);
			}
		}
		catch (Exception ex)
		{
			log("console: " + ex);
		}
	}

	/** universe 1: a ramp running along the slots; 2: the first 24 slots fading up; 3: 48 slots down */
	static int level(int iUniverse, int iSlot, int iTick)
	{
		switch (iUniverse)
		{
			case 1:		return (iTick * 5 + iSlot) & 0xFF;
			case 2:		return iSlot < 24 ? (iTick * 3) & 0xFF : 0;
			default:	return iSlot < 48 ? 255 - ((iTick * 2 + iSlot * 4) & 0xFF) : 0;
		}
	}

	/** an E1.31 data packet, priority 100, 512 slots */
	static byte[] acn(UUID iCid, int iTick, int iUniverse)
	{
		byte[] p = new byte[638];
		p[1] = 0x10;
		System.arraycopy("ASC-E1.17".getBytes(StandardCharsets.US_ASCII), 0, p, 4, 9);
		int[][] lengths = {{16, 0x7000 | (638 - 16)}, {38, 0x7000 | (638 - 38)}, {115, 0x7000 | (638 - 115)},
				{113, iUniverse}, {121, 1}, {123, 513}};
		for (int[] field : lengths)
		{
			p[field[0]] = (byte) (field[1] >> 8);
			p[field[0] + 1] = (byte) field[1];
		}
		p[21] = 4;								// root vector
		for (int i = 0; i < 8; i++)
		{
			p[22 + i] = (byte) (iCid.getMostSignificantBits() >> (56 - 8 * i));
			p[30 + i] = (byte) (iCid.getLeastSignificantBits() >> (56 - 8 * i));
		}
		p[43] = 2;								// framing vector
		System.arraycopy("Stand-in console".getBytes(StandardCharsets.US_ASCII), 0, p, 44, 16);
		p[108] = 100;							// priority
		p[111] = (byte) iTick;					// sequence
		p[117] = 2;								// DMP vector
		p[118] = (byte) 0xA1;					// address and data type
		for (int slot = 0; slot < 512; slot++)
		{	p[126 + slot] = (byte) level(iUniverse, slot, iTick);	}
		return p;
	}

	// ------------------------------------------------------------------ RDM fixtures

	static class Fixture
	{
		final long mUid;
		final String mModel;
		final int mModelId;						// also its product category
		final String[] mPersonalities;
		final int[] mFootprints;
		final ArrayDeque<byte[]> mQueue = new ArrayDeque<>();	// 9-byte E1.20 status records
		byte[] mLastReported = new byte[0];
		String mLabel;
		int mAddress, mPersonality = 1, mRaised;
		boolean mIdentify;

		Fixture(long iUid, String iLabel, String iModel, int iModelId, int iAddress, String[] iPersonalities, int[] iFootprints)
		{
			mUid = iUid;
			mLabel = iLabel;
			mModel = iModel;
			mModelId = iModelId;
			mAddress = iAddress;
			mPersonalities = iPersonalities;
			mFootprints = iFootprints;
		}

		String label()
		{	return String.format("fixture %012X \"%s\"", mUid, mLabel);	}
	}

	static void putUid(byte[] iData, int iIdx, long iUid)
	{
		for (int i = 0; i < 6; i++)
		{	iData[iIdx + i] = (byte) (iUid >> (40 - 8 * i));	}
	}

	static byte[] text(String iText)
	{	return iText.getBytes(StandardCharsets.US_ASCII);	}

	static byte[] join(byte[] iHead, byte[] iTail)
	{
		byte[] all = Arrays.copyOf(iHead, iHead.length + iTail.length);
		System.arraycopy(iTail, 0, all, iHead.length, iTail.length);
		return all;
	}

	static void rdm(int iOpcode, byte[] iData, InetAddress iFrom)
	{
		Device host = sDevices.get(1);
		int universe = host.mInfo.getUniverse(kRdmHostPort);
		int net = (iData[21] & 0x7F) << 8;
		if (iOpcode == 0x8000)
		{
			for (int i = 0; i < (iData[23] & 0xFF) && 24 + i < iData.length; i++)
			{
				if ((net | (iData[24 + i] & 0xFF)) == universe)
				{	tod(host, iFrom, universe, "request");	}
			}
		}
		else if ((net | (iData[23] & 0xFF)) == universe)
		{
			if (iOpcode == 0x8200)
			{	tod(host, iFrom, universe, iData[22] == 1 ? "control flush" : "control");	}
			else
			{
				long uid = 0;
				for (int i = 0; i < 6; i++)
				{	uid = (uid << 8) | (iData[26 + i] & 0xFF);	}
				for (Fixture fixture : sFixtures)
				{
					// Only an exact UID match is served, so a broadcast request is ignored here;
					// an E1.20 responder acts on a broadcast SET without replying.
					if (fixture.mUid == uid)
					{	request(host, iFrom, iData, fixture);	}
				}
			}
		}
	}

	static void tod(Device iHost, InetAddress iTo, int iUniverse, String iWhy)
	{
		int count = sFixtures.size();
		byte[] tod = art(0x8100, 28 + 6 * count);
		tod[12] = 1;							// RDM version
		tod[13] = 1;							// port
		tod[21] = (byte) (iUniverse >> 8);
		tod[23] = (byte) iUniverse;
		tod[25] = (byte) count;					// UID total
		tod[27] = (byte) count;					// UIDs in this packet
		for (int i = 0; i < count; i++)
		{	putUid(tod, 28 + 6 * i, sFixtures.get(i).mUid);	}
		send(iHost.mSocket, tod, iTo, kPort);
		log("tod " + iWhy + " universe " + iUniverse + ": " + count + " fixtures sent");
	}

	/** the value of a one or two byte SET, -1 when it is not 1..iMax */
	static int value(byte[] iPd, int iMax)
	{
		int value = iPd.length == 1 ? iPd[0] & 0xFF : iPd.length == 2 ? be16(iPd, 0) : -1;
		return value >= 1 && value <= iMax ? value : -1;
	}

	/** a GET or SET to one fixture, answered with ACK or NACK from the host device */
	static void request(Device iHost, InetAddress iTo, byte[] iData, Fixture iFix)
	{
		// The request's checksum is never checked here, whereas an E1.20 responder ignores a
		// message whose checksum is wrong.
		int commandClass = iData[43] & 0xFF, pid = be16(iData, 44), reply = pid;
		byte[] pd = Arrays.copyOfRange(iData, 47, 47 + (iData[46] & 0xFF)), ack = null;
		boolean get = commandClass == 0x20, set = commandClass == 0x30;
		int footprint = iFix.mFootprints[iFix.mPersonality - 1], count = iFix.mPersonalities.length;
		int nack = get || set ? 6 : 5;			// data out of range, unsupported command class
		switch (pid)
		{
			case 0x0060:	// DEVICE_INFO
				ack = !get ? null : new byte[] {1, 0, (byte) (iFix.mModelId >> 8), (byte) iFix.mModelId,
						(byte) (iFix.mModelId >> 8), (byte) iFix.mModelId, 0, 0, 0, 1, (byte) (footprint >> 8),
						(byte) footprint, (byte) iFix.mPersonality, (byte) count, (byte) (iFix.mAddress >> 8),
						(byte) iFix.mAddress, 0, 0, 0};
				break;
			case 0x0080:	// DEVICE_MODEL_DESCRIPTION
				ack = get ? text(iFix.mModel) : null;
				break;
			case 0x0081:	// MANUFACTURER_LABEL
				ack = get ? text("Stand-in Lighting") : null;
				break;
			case 0x0082:	// DEVICE_LABEL
				if (set)
				{
					iFix.mLabel = new String(pd, StandardCharsets.US_ASCII);
					log(iFix.label() + ": label set");
				}
				ack = get ? text(iFix.mLabel) : set ? new byte[0] : null;
				break;
			case 0x00E0:	// DMX_PERSONALITY
				if (set && value(pd, count) > 0)
				{
					iFix.mPersonality = pd[0];
					log(iFix.label() + ": personality " + pd[0] + " \"" + iFix.mPersonalities[pd[0] - 1] + "\"");
				}
				ack = get ? new byte[] {(byte) iFix.mPersonality, (byte) count} : set && value(pd, count) > 0 ? new byte[0] : null;
				break;
			case 0x00E1:	// DMX_PERSONALITY_DESCRIPTION
				int number = value(pd, count);
				ack = !get || number < 0 ? null : join(new byte[] {pd[0], (byte) (iFix.mFootprints[number - 1] >> 8),
						(byte) iFix.mFootprints[number - 1]}, text(iFix.mPersonalities[number - 1]));
				break;
			case 0x00F0:	// DMX_START_ADDRESS
				if (set && value(pd, 512) > 0 && pd.length == 2)
				{
					iFix.mAddress = value(pd, 512);
					log(iFix.label() + ": DMX address " + iFix.mAddress);
					ack = new byte[0];
				}
				ack = get ? new byte[] {(byte) (iFix.mAddress >> 8), (byte) iFix.mAddress} : ack;
				break;
			case 0x1000:	// IDENTIFY_DEVICE
				if (set && pd.length == 1)
				{
					iFix.mIdentify = pd[0] != 0;
					log(iFix.label() + ": identify " + (iFix.mIdentify ? "on" : "off"));
					ack = new byte[0];
				}
				ack = get ? new byte[] {(byte) (iFix.mIdentify ? 1 : 0)} : ack;
				break;
			case 0x0020:	// QUEUED_MESSAGE, answered with the status messages
			case 0x0030:	// STATUS_MESSAGES
				ack = get && value(pd, 4) > 0 ? statusMessages(iFix, pd[0]) : null;
				reply = 0x0030;
				break;
			case 0x0032:	// CLEAR_STATUS_ID
				if (set)
				{
					log(iFix.label() + ": status cleared, " + iFix.mQueue.size() + " dropped");
					iFix.mQueue.clear();
					iFix.mLastReported = new byte[0];
					ack = new byte[0];
				}
				break;
			default:
				nack = 0;						// unknown PID
				break;
		}
		byte[] data = ack != null ? ack : new byte[] {0, (byte) nack};
		byte[] msg = art(0x8300, 49 + data.length);
		msg[12] = 1;							// RDM version
		msg[21] = iData[21];
		msg[23] = iData[23];
		msg[24] = 1;							// sub-start code
		msg[25] = (byte) (24 + data.length);	// message length
		System.arraycopy(iData, 32, msg, 26, 6);	// to the requester
		putUid(msg, 32, iFix.mUid);
		msg[38] = iData[38];					// transaction
		msg[39] = (byte) (ack != null ? 0 : 2);	// ACK or NACK
		msg[40] = (byte) Math.min(iFix.mQueue.size(), 255);
		// The sub-device is echoed and never checked; an E1.20 responder without sub-devices NACKs
		// a non-zero one as sub-device out of range.
		msg[41] = iData[41];					// sub-device
		msg[42] = iData[42];
		msg[43] = (byte) (commandClass + 1);
		msg[44] = (byte) ((ack != null ? reply : pid) >> 8);
		msg[45] = (byte) (ack != null ? reply : pid);
		msg[46] = (byte) data.length;
		System.arraycopy(data, 0, msg, 47, data.length);
		int sum = 0xCC;
		for (int i = 24; i < 47 + data.length; i++)
		{	sum += msg[i] & 0xFF;	}
		msg[47 + data.length] = (byte) (sum >> 8);
		msg[48 + data.length] = (byte) sum;
		send(iHost.mSocket, msg, iTo, kPort);
		if (ack == null)
		{	log(String.format("%s: NACK %d for command class 0x%02X of PID 0x%04X", iFix.label(), nack, commandClass, pid));	}
	}

	/** the queued messages of this severity or worse (type 1: the last ones again), once each */
	static byte[] statusMessages(Fixture iFix, int iType)
	{
		if (iType == 1)
		{	return iFix.mLastReported;	}
		byte[] records = new byte[0];
		for (byte[] record : new ArrayList<>(iFix.mQueue))
		{
			if (record[2] >= iType && records.length < 25 * 9)
			{
				records = join(records, record);
				iFix.mQueue.remove(record);
			}
		}
		if (records.length > 0)
		{
			log(iFix.label() + ": " + records.length / 9 + " status message(s) reported");
			iFix.mLastReported = records;
		}
		return records;
	}

	/** a line typed on the input: "status <fixture> <advisory|warning|error>", else a warning on fixture 1 */
	static synchronized void raiseStatus(String iLine)
	{
		Matcher m = Pattern.compile("status\\s+(\\d+)\\s*(\\w*).*").matcher(iLine.trim());
		int index = m.matches() ? Math.max(1, Math.min(Integer.parseInt(m.group(1)), sFixtures.size())) : 1;
		int type = m.matches() ? Math.max(2, Arrays.asList(kSeverity).indexOf(m.group(2))) : 3;
		Fixture fixture = sFixtures.get(index - 1);
		int temperature = 80 + fixture.mRaised++;
		// sub-device 0, status type, STS_OVERTEMP (sensor, degrees)
		fixture.mQueue.add(new byte[] {0, 0, (byte) type, 0, 0x21, 0, 1, 0, (byte) temperature});
		log(fixture.label() + ": " + kSeverity[type] + " raised (sensor 1 over temp at " + temperature
				+ " C), " + fixture.mQueue.size() + " queued");
	}
}
