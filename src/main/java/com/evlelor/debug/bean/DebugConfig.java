/*
 * Serializable carrier for an environment name and a host list, passed to DebugActivity as the
 * DEBUG_HOST_CONFIG extra, where only the host list is read.
 */
package com.evlelor.debug.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class DebugConfig implements Serializable {
    String selectENV;
    ArrayList<HostBean> hosts;

    public String getSelectENV() {
        return selectENV;
    }

    public void setSelectENV(String selectENV) {
        this.selectENV = selectENV;
    }

    public ArrayList<HostBean> getHosts() {
        return hosts;
    }

    public void setHosts(ArrayList<HostBean> hosts) {
        this.hosts = hosts;
    }
}
