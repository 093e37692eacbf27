package com.evlelor.fly.controller;

import com.evlelor.fly.bean.ServerInfo;

/**
 * What the H5 side told the app about its server for this process.
 */
public class AppSession {

    private static final AppSession instance = new AppSession();

    public ServerInfo serverInfo = new ServerInfo();

    public static AppSession getInstance() {
        return instance;
    }
}
