/*
 * A request described only by the URL it fetches.
 */
package com.dalromex.iconnect.http;

public interface IHttpAction {

	String getUrl();
}
