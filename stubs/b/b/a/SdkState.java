// Stand-in for the statistics / ad SDK behind com.solsanix.cgsdk (b.a.a.*, b.b.a.*), which has no published name: only the members this app calls.
package b.b.a;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** State of the statistics service, set by com.solsanix.cgsdk and read by each report. */
public class SdkState {

    public static Activity activity;
    public static String appId;
    public static String channel;
    public static String deviceId;
    public static String userId;
    public static String regTime;
    public static boolean isSandbox;

    /** "wifi", "mobile", "none", or "unknown" before an activity is set. */
    public static String getNetwork() {
        if (activity == null) {
            return "unknown";
        }
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    /**
     * Statistics host. A run points it at its own server with the system property
     * fly.statistics.url; otherwise a placeholder host, the sandbox one when isSandbox is set.
     */
    public static String getBaseUrl() {
        String url = System.getProperty("fly.statistics.url");
        if (url != null) {
            return url;
        }
        return isSandbox ? "https://statistics-sandbox.example" : "https://statistics.example";
    }
}
