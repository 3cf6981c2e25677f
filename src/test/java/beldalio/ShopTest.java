package beldalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import artnet.ArtnetInfoMessage;
import artnet.ArtnetOpMessage;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/**
 * Shop Test: the Node test sets every output of a Node+ played from 127.0.0.46 to universe 0 and
 * sends a 512-slot ramp there; Stop unassigns the outputs.
 */
public class ShopTest
{
	@Test
	void nodeTestSetsAndClearsTheOutputs() throws Exception
	{
		TestApp.start();
		try (DatagramSocket device = DeviceDiscoveryTest.device("127.0.0.46");
			DatagramSocket broadcast = DeviceDiscoveryTest.device("127.0.0.9"))
		{
			// With these time-outs a missing packet fails the test after five seconds instead of
			// hanging in next.
			device.setSoTimeout(5000);
			broadcast.setSoTimeout(5000);
			DeviceDiscoveryTest.info(ArtnetInfoMessage.kOpInfoReply, 11, "T-SHOP", 460, 461, 462, 463, 464, 465)
					.send(device, ArtnetInfoMessage.kInfoSize, InetAddress.getLoopbackAddress());
			assertTrue(TestApp.waitFor(() -> DeviceTracker.findDeviceByName("T-SHOP") != null, 5000));

			TestApp.fx(() -> BeldaLio.mShopWindow.startTest(S400Device.kDeviceNode));
			DatagramPacket packet = DeviceDiscoveryTest.next(device, ArtnetInfoMessage.kOpConfig);
			ArtnetInfoMessage config = new ArtnetInfoMessage(packet.getData(), packet.getLength());
			packet = DeviceDiscoveryTest.next(broadcast, ArtnetOpMessage.kOpDmx);
			ArtnetOpMessage ramp = new ArtnetOpMessage(packet.getData(), packet.getLength());
			TestApp.fx(() -> BeldaLio.mShopWindow.endTest());
			packet = DeviceDiscoveryTest.next(device, ArtnetInfoMessage.kOpConfig);
			ArtnetInfoMessage cleared = new ArtnetInfoMessage(packet.getData(), packet.getLength());

			for (int p = 0; p < S400Device.kMaxPortsNode; p++)
			{
				assertEquals(0, config.getUniverse(p));
				assertEquals(-1, cleared.getUniverse(p));
			}
			assertEquals(0, ramp.getUniverse());
			assertEquals(512, ramp.getSlotCount());
			// Each slot holds its own index cut to a byte, so slot 300 holds 300 - 256 = 44.
			assertEquals((byte) 300, ramp.getDmxByte(300));
		}
	}
}
