// Stand-in for the 7moor customer-service SDK (com.moor.imkf), which no registry serves: only the members this app calls.
package com.moor.imkf.requesturl;

public class RequestUrl {

    /** Server group of the Aliyun deployment. */
    public static final int ALIYUN_REQUEST = 1;

    /** Which server group the chat would use; no chat is started here. */
    private static int requestBasic;

    public static void setRequestBasic(int basic) {
        requestBasic = basic;
    }
}
