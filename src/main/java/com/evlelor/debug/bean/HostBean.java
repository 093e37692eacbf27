/*
 * Holds one selectable host entry: its URL, a description and a checked flag. After construction
 * only checked can change, and the object is Serializable as a whole.
 */
package com.evlelor.debug.bean;

import java.io.Serializable;

public class HostBean implements Serializable {
    String url;
    String des;
    boolean checked;

    public HostBean(String url, String des, boolean checked) {
        this.url = url;
        this.des = des;
        this.checked = checked;
    }

    public String getUrl() {
        return url;
    }

    public String getDes() {
        return des;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
