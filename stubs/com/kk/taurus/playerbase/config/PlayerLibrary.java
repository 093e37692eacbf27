// Stand-in for the PlayerBase library (com.kk.taurus.playerbase), which no registry serves: only the members this app calls.
package com.kk.taurus.playerbase.config;

import android.content.Context;

public class PlayerLibrary {

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
