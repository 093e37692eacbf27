/*
 * Base for the app's activities that keeps the window in sticky immersive full screen, setting the
 * flags at creation and again whenever the window regains focus. It hides the soft keyboard before
 * finishing and unregisters the activity from RxBus when it is destroyed.
 */
package com.evlelor.fly.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.blankj.utilcode.util.KeyboardUtils;
import com.evlelor.common.rx.bus.RxBus;
import com.evlelor.fly.base.BaseActivity;
import com.evlelor.fly.util.ScreenUtil;

public abstract class CommonActivity extends BaseActivity {
    
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ScreenUtil(this);
        applyFullScreen();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The system can clear these flags, for example while other windows hold focus, so
            // they are set again when focus returns.
            applyFullScreen();
        }
    }

    protected void applyFullScreen() {
        // IMMERSIVE_STICKY exists only from API 19, so older versions keep the default window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override public void finish() {
        // The keyboard is hidden first, while the window still exists, so it does not stay open
        // over the next screen.
        KeyboardUtils.hideSoftInput(this);
        super.finish();
    }

    @Override protected void onDestroy() {
        RxBus.getInstance().unregister(this);
        super.onDestroy();
    }
}
