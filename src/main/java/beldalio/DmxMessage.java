package beldalio;

/**
 * A received DMX frame, from Art-Net (ArtDmx) or sACN (E1.31).
 */
public interface DmxMessage
{
	/**
	 * Protocol names form SourceTracker's universe keys, so renaming a constant changes those
	 * keys.
	 */
	public enum Protocol {kArtnet, kStreamingACN};

	Protocol getProtocol();

	int getUniverse();

	/** Art-Net: the system source code 0..4; sACN: the priority */
	int getSystemOrPriority();

	/** Art-Net: the physical port; sACN: 0 */
	int getPhysicalOrPort();

	int getSlotCount();

	byte getDmxByte(int iSlot);
}
