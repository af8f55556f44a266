/*
 * Declares the callbacks a screen exposes so other code can push display lines, annunciator bits,
 * queued-record counts and connection details into it, and can reach its hosting activity through
 * getParentActivity.
 */
package com.bf.zaltavan_lib;

import android.app.Activity;

public interface ISocketFragment {
	public Activity getParentActivity();
	
	public void setLineOneMessage(final String text);
	public void setLineTwoMessage(final String text);
	public void setLineThreeMessage(final String text);
	public void setMainMessage(final String text);

	public void setQueueRecords(final int records);
	
	public void setAnnunciator(final Integer bit, final boolean state);
	public void changeAllAnnunciators(final boolean enabled);

	public void setVersion(final String serverVersion);
	public void setCountry(final String country);
	public void setMac(final String mac);
	
	public void setCommStatus(final String string);
}
