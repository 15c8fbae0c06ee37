/*
 * Checked exception with a message, thrown by the SIP manager calls.
 */
package com.dalromex.iconnect.service.pjsip;

public class PJSIPException extends Exception {

	public PJSIPException(String message) {
		super(message);
	}
}
