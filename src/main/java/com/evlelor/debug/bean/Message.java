/*
 * RxBus event in which action names the request, and url or ENV carries its value when one is
 * needed.
 */
package com.evlelor.debug.bean;

public class Message {

    public String action;
    public String ENV;

    public Message(String action) {
        this.action = action;
    }

    public String url;
}
