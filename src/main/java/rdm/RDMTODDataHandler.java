package rdm;

import artnet.ArtnetRDMTODData;

import java.net.InetAddress;

/**
 * Receives the tables of RDM devices (ArtTodData) that discovery brings back.
 */
public interface RDMTODDataHandler
{
	/**
	 * iSrcAddr is the node that sent the table; iMsg gives the universe and the UIDs.
	 */
	void processTODDataResponse(ArtnetRDMTODData iMsg, InetAddress iSrcAddr);
}
