/*
 * Receives any broadcast routed to it and takes no action, because onReceive has an empty body.
 */
package com.elletor.videoeditor.screenrecorder.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
