/*
 * Opens a dialog that lists the request summaries NetPrinterInterceptor has kept, one item per
 * record, with the count in the title. Tapping an item does nothing, and OK closes the dialog.
 */
package com.evlelor.netprinter.ui;

import android.app.AlertDialog;
import android.content.Context;

import com.evlelor.netprinter.network.NetPrinterInterceptor;

import java.util.List;

/**
 * Shows the network log kept by NetPrinterInterceptor in a dialog.
 */
public class Dispatcher {

    public static void start(Context context, int type) {
        List<String> records = NetPrinterInterceptor.getRecords();
        new AlertDialog.Builder(context)
                .setTitle("网络日志（" + records.size() + "）")
                .setItems(records.toArray(new CharSequence[0]), null)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
