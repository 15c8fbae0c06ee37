/*
 * Sends FastPostHttp requests without the device name and id headers.
 */
package com.dalromex.iconnect.http;

public class FastPostHttpWithoutHeaders extends FastPostHttp {

    @Override
    protected void addVippieHeaders() {

    }
}
