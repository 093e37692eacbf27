package com.evlelor.fly.bean;

/**
 * Headers the H5 side gives for server requests.
 */
public class ServerHeader {
    public String Authorization;
}
