package compat;

import android.content.Context;
import android.content.Intent;

import wakeful.WakefulIntentService;

/*
 * Starts a WakefulIntentService holding the wake lock
 */
public class ServiceLauncher {

    public static void start(Context context, Intent intent) {
        WakefulIntentService.startWakefulService(context, intent);
    }
}
