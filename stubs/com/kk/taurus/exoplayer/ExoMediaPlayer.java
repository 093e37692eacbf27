// Stand-in for the ExoPlayer module of PlayerBase (com.kk.taurus.exoplayer), which no registry serves: only the members this app calls.
package com.kk.taurus.exoplayer;

import android.content.Context;

public class ExoMediaPlayer {

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
