/*
 * Keeps the CPU awake while an IntentService handles work. startWakefulService takes a shared,
 * reference-counted partial wake lock before starting the service. onHandleIntent releases it
 * after doWakefulWork, even when that throws, and intents are redelivered if the process dies.
 */
package wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {

    public WakefulIntentService(String name) {
        super(name);
        setIntentRedelivery(true);
    }

    /**
     * One lock for the whole process, created lazily under the class lock.
     */
    private volatile static PowerManager.WakeLock wakeLock = null;
    private synchronized static PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "com.commonsware.cwac.wakeful.WakefulIntentService");
            wakeLock.setReferenceCounted(true);
        }
        return wakeLock;
    }

    public static void startWakefulService(Context ctxt, Intent i){
        getWakeLock(ctxt.getApplicationContext()).acquire();
        ctxt.startService(i);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try{
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock lock = getWakeLock(getApplicationContext());
            if (lock.isHeld()) lock.release();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager.WakeLock lock = getWakeLock(getApplicationContext());
        // A redelivered intent was not counted by startWakefulService, so it takes its own hold to
        // match the release after doWakefulWork.
        if (!lock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0) lock.acquire();
        super.onStartCommand(intent, flags, startId);
        return START_REDELIVER_INTENT;
    }

	protected abstract void doWakefulWork(Intent intent);
}
