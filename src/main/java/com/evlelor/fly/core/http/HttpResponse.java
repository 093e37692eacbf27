/*
 * Generic envelope that a business API reply is read into: a numeric code, a message and a typed
 * payload. Only the payload has a setter.
 */
package com.evlelor.fly.core.http;

/**
 * Envelope of the business API: {code, msg, data}.
 */
public class HttpResponse<T> {
    private int code;
    private String msg;
    private T data;

    public HttpResponse() {
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
