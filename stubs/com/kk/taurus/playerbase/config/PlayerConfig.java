// Stand-in for the PlayerBase library (com.kk.taurus.playerbase), which no registry serves: only the members this app calls.
package com.kk.taurus.playerbase.config;

public class PlayerConfig {

    private static boolean useDefaultNetworkEventProducer;

    public static void setUseDefaultNetworkEventProducer(boolean use) {
        useDefaultNetworkEventProducer = use;
    }
}
