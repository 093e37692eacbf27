package com.evlelor.fly.ui.activity;

import android.content.Intent;

import com.evlelor.fly.R;

public class SplashActivity extends CommonActivity {


    @Override protected int getLayoutId() {
        return R.layout.activity_splash;
    }
    /**
     * Set from the launch until MainActivity is created, so a splash opened again in between does
     * not launch a second MainActivity. Once it is created, the stack check covers it.
     */
    public static boolean hasNavigated;

    @Override protected void initData() {
       

        boolean isActivityRunning = com.blankj.utilcode.util.ActivityUtils.isActivityExistsInStack(MainActivity.class);
        if (!isActivityRunning && !hasNavigated) {
            hasNavigated = true;
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }

        // Always finishes, so the splash never stays in the back stack.
        finish();
    }

    @Override protected void initListener() {
  
    }
}
