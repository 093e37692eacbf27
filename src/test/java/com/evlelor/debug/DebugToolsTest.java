/*
 * Robolectric tests of the debug tools. The first drives the debug page: it picks the dev
 * environment and a host from R.raw.debug_config, confirms, and checks the relaunch and that
 * initDebug applies the choice to AppConstants. The second sends two requests through
 * NetPrinterInterceptor to a test server and checks that the network log dialog lists both.
 * AppTestCase supplies server, activity, startMain and idle.
 */
package com.evlelor.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ResourceUtils;
import com.evlelor.fly.AppTestCase;
import com.evlelor.fly.core.common.AppConstants;
import com.evlelor.fly.ui.activity.SplashActivity;
import com.evlelor.fly.util.DebugHelper;
import com.evlelor.netprinter.R;
import com.evlelor.netprinter.network.NetPrinterInterceptor;
import com.evlelor.netprinter.ui.Dispatcher;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class DebugToolsTest extends AppTestCase {

    @Test
    public void confirmedEnvironmentAndHostAreKeptAndAppliedByInitDebug() throws Exception {
        // The AppConstants fields are static and the test changes them, so they are saved here and
        // restored in finally for later tests.
        String environment = AppConstants.environment;
        String indexUrl = AppConstants.indexUrl;
        try {
            DebugHelper.showDebugActivity();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(DebugActivity.class.getName(), intent.getComponent().getClassName());
            DebugActivity page = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();

            // The local page first (checked), then the hosts of R.raw.debug_config.
            JSONArray hosts = new JSONObject(ResourceUtils.readRaw2String(com.evlelor.fly.R.raw.debug_config)).getJSONArray("hosts");
            RecyclerView list = page.findViewById(R.id.rv_debug_url_list);
            assertEquals(hosts.length() + 1, list.getAdapter().getItemCount());
            assertEquals(indexUrl + "——本机", rowText(list, 0));
            // Host index 1 appears in row 2, because row 0 is the local page.
            String chosen = hosts.getJSONObject(1).getString("url");
            assertEquals(chosen + "——" + hosts.getJSONObject(1).getString("des"), rowText(list, 2));
            // Production is selected by default, before any click.
            assertTrue(((RadioButton) page.findViewById(R.id.rb_debug_prod_module)).isChecked());

            ((RadioButton) page.findViewById(R.id.rb_debug_dev_module)).performClick();
            list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ll_debug_host).performClick();
            List<Integer> exits = confirmWithoutExit(page);
            idle();

            // The page asked for a restart: the launcher again, over a cleared task, then the process ends.
            Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
            assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            // Exactly one exit was attempted, with status 0.
            assertEquals(List.of(0), exits);

            // What the restarted app applies on start.
            DebugHelper.initDebug(() -> { });
            assertEquals("dev", AppConstants.environment);
            assertEquals(chosen, AppConstants.indexUrl);
        } finally {
            AppConstants.environment = environment;
            AppConstants.indexUrl = indexUrl;
        }
    }

    @Test
    public void networkLogShowsTheRequestsTheInterceptorKept() throws Exception {
        // Only a.txt is served, so b.txt returns 404, and both requests are still recorded.
        server.addFile("/files/a.txt", new byte[]{1});
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new NetPrinterInterceptor(true)).build();
        // close() releases each response; the interceptor has already recorded the call by the
        // time proceed returns.
        client.newCall(new Request.Builder().url(server.getBaseUrl() + "/files/a.txt").build()).execute().close();
        client.newCall(new Request.Builder().url(server.getBaseUrl() + "/files/b.txt").build()).execute().close();
        startMain(false);

        Dispatcher.start(activity, 1);
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals("网络日志（2）", dialog.getTitle().toString());
        // startsWith is used because each record ends with the HTTP reason and the elapsed
        // milliseconds, which vary.
        assertTrue(dialog.getItems()[0].toString().startsWith("GET " + server.getBaseUrl() + "/files/a.txt -> 200 "));
        assertTrue(dialog.getItems()[1].toString().startsWith("GET " + server.getBaseUrl() + "/files/b.txt -> 404 "));
    }

    private static String rowText(RecyclerView list, int position) {
        // Reads the URL text of a bound row; the row must be laid out, or
        // findViewHolderForAdapterPosition returns null.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_debug_host_url)).getText().toString();
    }

    /** Taps confirm; the restart it asks for ends the process, which the test stops and records. */
    private static List<Integer> confirmWithoutExit(DebugActivity page) {
        List<Integer> exits = new ArrayList<>();
        // The SecurityManager turns System.exit into a SecurityException; checkPermission is
        // empty, so every other action stays allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                // Throwing here is what keeps the JVM from exiting.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            page.findViewById(R.id.ib_debug_confirm).performClick();
        } finally {
            // Removed in finally, so no later code runs under this manager.
            System.setSecurityManager(null);
        }
        return exits;
    }
}
