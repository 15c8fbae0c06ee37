/*
 * Holds one extra header name and value for FastPostHttp.request.
 */
package com.dalromex.iconnect.http;

public class FastPostHttpHeader {

    public String name = "";
    public String value = "";

    public FastPostHttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
