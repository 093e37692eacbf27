/*
 * Drives the main screen's back key and its lifecycle. One back press shows a toast naming the
 * app, and a second press reaches the exit guard without a second toast. Stopping or resuming the
 * activity sends the H5 side a status notice whose code matches the LayaEvent.
 */
package com.evlelor.fly.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.KeyEvent;

import com.evlelor.fly.AppTestCase;
import com.evlelor.fly.R;
import com.evlelor.fly.laya.constant.LayaEvent;
import com.evlelor.fly.laya.constant.LayaNoticeType;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HomeScreenTest extends AppTestCase {

    @Test
    public void backShowsPressAgainThenASecondPressGoesToTheExitGuard() {
        startMain(true);
        // The guard ends the process unless a relaunch is marked; marked, it lets the test go on.
        activity.getSharedPreferences("sophix", Context.MODE_PRIVATE).edit().putBoolean("load_relaunch", true).commit();

        pressBack();
        assertEquals(activity.getString(R.string.on_app_back_pressed, activity.getString(R.string.app_name)),
                ShadowToast.getTextOfLatestToast());
        pressBack();
        // The toast count stays at one: the second press showed no toast and, with the relaunch
        // flag set, left the activity running.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void stopAndResumeSendStatusNotices() throws Exception {
        startMain(true);
        shell("initH5", "{}");
        controller.pause().stop();
        assertEquals(LayaEvent.onStop.getCode(), lastStatusCode());
        controller.restart().resume();
        assertEquals(LayaEvent.onResume.getCode(), lastStatusCode());
    }

    private int lastStatusCode() throws Exception {
        // The last noticeFlyLaya reply must be a status notice before its code is read.
        JSONObject notice = reply("noticeFlyLaya").getJSONObject("data");
        assertEquals(LayaNoticeType.status.getType(), notice.getString("type"));
        return notice.getJSONObject("param").getInt("code");
    }

    private void pressBack() {
        // Both down and up are sent, as a real key press produces, and idle lets posted work
        // finish before the asserts.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
