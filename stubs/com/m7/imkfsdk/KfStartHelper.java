// Stand-in for the 7moor customer-service SDK (com.m7.imkfsdk), which no registry serves: only the members this app calls.
// There is no customer-service service here, so starting a chat always reports failure.
package com.m7.imkfsdk;

import android.app.Activity;

import com.m7.imkfsdk.chat.listener.ChatInitListener;

public class KfStartHelper {

    public KfStartHelper(Activity activity) {
    }

    public void initSdkChat(String accessId, String userName, String userId, ChatInitListener listener) {
        listener.onInitFailed("Customer service is not available here");
    }
}
