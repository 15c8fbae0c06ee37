package com.dalromex.iconnect.http;

/**
 * A thread that hands its outcome to the result setter it was given.
 */
public class ThreadWithResult extends Thread {

	protected IResultSetter setter;

	public void setResultSetter(IResultSetter resultSetter) {
		setter = resultSetter;
	}
}
