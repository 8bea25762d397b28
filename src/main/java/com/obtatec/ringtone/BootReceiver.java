/*
 * onReceive ignores the intent's action and extras, so any broadcast that reaches it starts the
 * service. Calling startService on a service that is already running only delivers another
 * onStartCommand.
 */
package com.obtatec.ringtone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts CheckSimService when the phone has booted (the manifest gives it BOOT_COMPLETED only).
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, CheckSimService.class));
    }
}
