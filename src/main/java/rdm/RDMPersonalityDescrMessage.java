package rdm;

import artnet.ArtnetRDMMessage;

/**
 * A DMX_PERSONALITY_DESCRIPTION response: personality number, slot count (2 bytes), then up to
 * 32 characters of description.
 */
public class RDMPersonalityDescrMessage extends ArtnetRDMMessage
{
	private static final long serialVersionUID = 0xb1L;

	public RDMPersonalityDescrMessage()
	{
		super(kParamDataIdx);
	}

	public String GetPersonalityDescription()
	{
		// The description follows the number and slot count. Its length is what the parameter data
		// leaves, e.g. 35 bytes give 32 characters.
		return getString(kParamDataIdx + RDMDmxPersonality.kDescriptionIdx, getParamDataLength() - RDMDmxPersonality.kDescriptionIdx);
	}
}
