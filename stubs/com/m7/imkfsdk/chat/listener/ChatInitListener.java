// Stand-in for the 7moor customer-service SDK (com.m7.imkfsdk), which no registry serves: only the members this app calls.
package com.m7.imkfsdk.chat.listener;

/** Told whether the chat could be started. */
public interface ChatInitListener {

    void onInitSuccess();

    void onInitFailed(String msg);
}
