/*
 * Callback taking one boxed Boolean result, so null can be passed.
 */
package com.dalromex.iconnect.http;

public interface IResultSetter {

	void setResult(Boolean result);
}
