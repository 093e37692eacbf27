// Stand-in for the statistics / ad SDK behind com.solsanix.cgsdk (b.a.a.*, b.b.a.*), which has no published name: only the members this app calls.
package b.a.a;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/** Answer of one HttpUtils.post: logs the outcome under the name of the report. */
public abstract class HttpCallback implements Callback {

    private final String url;
    private final String body;

    public HttpCallback(String url, String body) {
        this.url = url;
        this.body = body;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.w(getClass().getSimpleName(), "post " + url + " failed, body " + body, e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            Log.d(getClass().getSimpleName(), "post " + url + " -> " + response.code() + " " + response.body().string());
        } finally {
            response.close();
        }
    }
}
