package rdm;

import artnet.ArtnetRDMMessage;

/**
 * Answers for the RDM comm thread about a request's replies: whether to resend after a
 * time-out, and what a reply means for the request.
 */
public interface RDMMsgHandler
{
	/**
	 * MsgDone ends the request, MsgRetry sends it again, MsgMoreExpected keeps waiting for its
	 * reply.
	 */
	public enum MsgResult {MsgDone, MsgRetry, MsgMoreExpected};

	/** @return true to send the request again */
	boolean processTimeout(ArtnetRDMMessage iTx);

	MsgResult processResponse(ArtnetRDMMessage iRx, ArtnetRDMMessage iTx);
}
