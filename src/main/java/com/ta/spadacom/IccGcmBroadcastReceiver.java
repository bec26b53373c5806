package com.ta.spadacom;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Every broadcast received is passed on to IccGcmMessageHandler as a wakeful service start. The
 * wake lock stays held until that service completes the wakeful intent.
 */
public class IccGcmBroadcastReceiver extends WakefulBroadcastReceiver {
    // Make sure we use WakefulBroadcastReceiver so that we can hold an 
    // implicit wake lock for the duration of this element.
    @Override
    public void onReceive(Context context, Intent intent) {
        // Set the service class that this receiver will target.
        ComponentName comp = new ComponentName(context.getPackageName(),
        		IccGcmMessageHandler.class.getName());

        // Start the service, and keep the device awake while doing so.
        startWakefulService(context, (intent.setComponent(comp)));
        // Marks an ordered broadcast as handled.
        setResultCode(Activity.RESULT_OK);
    }
}
