package miroLix;

import beldalio.DmxUniverse;

// A panel that shows the 512 levels of one DMX universe.
public interface DmxPanel
{
	public int getPanelWidth();

	public int getPanelHeight();

	public void setShowNumber(boolean iShow);

	public void setShowPercent(boolean iShow);

	public void setBaseChannel(int iChannel);

	public void setUniverse(Integer iUniverse);

	public void processData(DmxUniverse iUniv);

	/**
	 * Clears the shown levels; MiroLixWindow calls it before showing another universe.
	 */
	public void resetData();
}
