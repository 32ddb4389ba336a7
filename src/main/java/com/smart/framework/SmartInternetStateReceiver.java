/*
 * On each received broadcast, refreshes the cached network availability in SmartUtils, then sends
 * a plain "NetworkState" intent for listeners.
 */
package com.smart.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmartInternetStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SmartUtils.setNetworkStateAvailability(context);
        context.sendBroadcast(new Intent("NetworkState"));
    }
}
