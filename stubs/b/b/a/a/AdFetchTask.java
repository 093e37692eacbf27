// Stand-in for the statistics / ad SDK behind com.solsanix.cgsdk (b.a.a.*, b.b.a.*), which has no published name: only the members this app calls.
package b.b.a.a;

import android.util.Log;

import b.b.a.AdInitCallback;

/** There is no ad service here: the task fetches nothing and its callback is never answered. */
public class AdFetchTask {

    private final String url;

    public AdFetchTask(String url, AdInitCallback callback) {
        this.url = url;
    }

    public void start() {
        Log.i("AdFetchTask", "no ad service here, " + url + " not fetched");
    }
}
