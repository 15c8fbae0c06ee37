/*
 * Single callback receiving a string naming the voicemail message to delete.
 */
package com.dalromex.iconnect.features.voicemail;

public interface IVoicemailAdapter {
	void onMessageToDelete(String messageToDelete);
}
