// Stand-in for the statistics / ad SDK behind com.solsanix.cgsdk (b.a.a.*, b.b.a.*), which has no published name: only the members this app calls.
package b.a.a;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpUtils {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /** Posts the JSON body on OkHttp's own threads; the callback gets the answer or the failure there. */
    public static void post(String url, String body, HttpCallback callback) {
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, body))
                .build();
        CLIENT.newCall(request).enqueue(callback);
    }
}
