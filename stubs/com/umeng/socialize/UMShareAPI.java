// Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves: only the members this app calls.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {

    private static final UMShareAPI INSTANCE = new UMShareAPI();
    // UMConfigure takes a share SDK with this field for one of 7.1.0 or later; without it, it toasts that the version is too old.
    private static boolean isZyb;

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    // The stand-in's shares start no activity for a result, so no result is awaited here.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
