package com.evlelor.fly.util.channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.evlelor.fly.laya.constant.ChannelType;

/**
 * The store channel the app was built for: the manifest meta-data "CHANNEL", or the official
 * channel when there is none.
 */
public class ChannelInfo {

    public String name;

    private ChannelInfo(String name) {
        this.name = name;
    }

    public static ChannelInfo getChannelInfo(Context context) {
        String name = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                name = info.metaData.getString("CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new ChannelInfo(name == null ? ChannelType.GUANFANGBAN.name : name);
    }
}
