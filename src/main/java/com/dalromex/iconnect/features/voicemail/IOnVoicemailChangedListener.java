/*
 * Callback with no arguments, fired when voicemail content changes.
 */
package com.dalromex.iconnect.features.voicemail;

public interface IOnVoicemailChangedListener {
	void onVoicemailChanged();
}
