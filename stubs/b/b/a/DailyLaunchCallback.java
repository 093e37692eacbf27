// Stand-in for the statistics / ad SDK behind com.solsanix.cgsdk (b.a.a.*, b.b.a.*), which has no published name: only the members this app calls.
package b.b.a;

import b.a.a.HttpCallback;

public class DailyLaunchCallback extends HttpCallback {

    public DailyLaunchCallback(String url, String jsonBody) {
        super(url, jsonBody);
    }
}
