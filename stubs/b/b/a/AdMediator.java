// Stand-in for the statistics / ad SDK behind com.solsanix.cgsdk (b.a.a.*, b.b.a.*), which has no published name: only the members this app calls.
// There is no ad service here: nothing is fetched, so ready stays false and reports wait in pendingReports.
package b.b.a;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AdMediator {

    public static Context context;
    public static boolean appInfoLoaded;
    public static boolean adLoaded;
    public static boolean adShowing;
    public static boolean ready;
    public static boolean pendingFlushed;
    public static List<Map<String, Object>> pendingReports;

    public void Report(String action, JSONObject params) {
        Log.d("AdMediator", "no ad service here, report " + action + " " + params + " dropped");
    }
}
