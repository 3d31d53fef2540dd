/*
 * A background service that polls the server for the user list and broadcasts each answer to the
 * app's screens. update starts one request on a new thread and posts the result back to handler,
 * so lastResult, onlineNicks and the scheduling are only touched on the handler's thread. Each
 * finished request schedules the next one through updateTask, after the interval set in settings.
 * The updating flag keeps requests from overlapping, and stopped ends the loop once STOP or
 * onDestroy has set it. Screens control the service with ACTION_MAIN_SERVICE broadcasts.
 */
package ru.evvara.android;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Locale;

import ru.evvara.android.informer.R;

/*
 * Main service: asks the server for the user list and hands it to the informer
 */
public class informerService extends Service {

    private BroadcastReceiver receiver;
    private Handler handler;
    private AppUtils http;

    private String lastResult = null;
    /**
     * Holds the previous answer's nicks, lowercased and padded with spaces; it starts as a single
     * space, so at first no nick counts as online.
     */
    private String onlineNicks = " ";
    private boolean updating = false;
    private boolean stopped = false;

    private final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    // Запрос списка пользователей в отдельном потоке
    private void update() {
        // A call made while a request is running is dropped, not queued; the running request
        // schedules the next one itself.
        if (updating || stopped) return;
        updating = true;
        // Removes any pending scheduled run, so an UPDATE sent by a screen does not leave two
        // timers.
        handler.removeCallbacks(updateTask);

        final String url = getString(R.string.mobile_informer_URL) + "?c=userlist&id=" + getString(R.string.mobile_informer_GUID);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String res = http.sendRequest(getApplicationContext(), url, "GET", null, null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before the stopped check, so it can never stay set.
                        updating = false;
                        if (stopped) return;
                        // The answer is kept so that a CACHE command can send it again, ERR texts
                        // included.
                        lastResult = res;
                        checkAlarms(res);
                        sendList(res);

                        // Следующий запрос - через интервал из настроек
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(informerService.this);
                        // The setting holds seconds as text, so "60" gives a delay of 60000 ms;
                        // ERR answers are rescheduled in the same way.
                        int interval = Integer.parseInt(sp.getString(getString(R.string.update_type), "60"));
                        handler.postDelayed(updateTask, interval * 1000L);
                    }
                });
            }
        }).start();
    }

    // Отправляем список в интерфейс
    private void sendList(String res) {
        Intent intent = new Intent("ACTION_INFORMER");
        // Limiting the intent to this package keeps the broadcast inside the app.
        intent.setPackage(getPackageName());
        intent.putExtra("INFORMER", res);
        sendBroadcast(intent);
    }

    // Будильник: оповещаем, когда ник из списка появляется в сети
    private void checkAlarms(String res) {
        // An answer that does not start with REFRESH_TIME, such as an ERR text, leaves onlineNicks
        // unchanged, so a failed poll does not make everyone look newly online afterwards.
        if (!res.startsWith("REFRESH_TIME")) return;
        String nicks = " ";
        for (String line : res.split("\n")) {
            String[] f = line.split("\t");
            if (f[0].equals("USER_LIST") && f.length > 1) {
                // The second tab field holds the nicks separated by spaces. The padding lets
                // contains(" nick ") match whole nicks only, so "ann" does not match inside "
                // joanna ". If several USER_LIST lines arrive, the last one wins.
                nicks = " " + f[1].trim().toLowerCase(Locale.getDefault()) + " ";
            }
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String alarms = sp.getString(getString(R.string.alerting_alarms), " ").toLowerCase(Locale.getDefault());
        for (String nick : alarms.trim().split(" ")) {
            // An alert fires only when a nick changes from absent to present. With the alarm list
            // " zeta " and answers " alpha ", then " alpha zeta ", then " alpha zeta " again, only
            // the second poll vibrates.
            if (nick.length() > 0 && nicks.contains(" " + nick + " ") && !onlineNicks.contains(" " + nick + " ")) {
                Log.i("MAIN_SERVICE", "ALARM " + nick);
                // There is one short buzz per nick that came online, so two such nicks in one
                // answer vibrate twice.
                AppUtils.vibrate(getApplicationContext(), 1);
            }
        }
        onlineNicks = nicks;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        http = new AppUtils();
        handler = new Handler();

        // Регистрируем получатель широковещательных сообщений (Broadcast).
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String cmd = intent.getStringExtra("MAIN_SERVICE");
                // Commands are matched by prefix, and the three checks do not exclude each other.
                if (cmd.startsWith("UPDATE")) {
                    update();
                }
                // A CACHE command that comes before the first answer sends nothing.
                if (cmd.startsWith("CACHE") && lastResult != null) {
                    // Вывод последнего ответа
                    sendList(lastResult);
                }
                if (cmd.startsWith("STOP")) {
                    // stopped is set before stopSelf, so an answer still in flight is discarded
                    // when it arrives.
                    stopped = true;
                    stopSelf();
                }
            }
        };
        // From API 33 a receiver must state whether other apps can reach it; this one takes only
        // broadcasts from the app itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, new IntentFilter("ACTION_MAIN_SERVICE"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter("ACTION_MAIN_SERVICE"));
        }

        // The first poll runs at once; later polls come from the schedule.
        update();
        Log.i("MAIN_SERVICE", "START");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Приемник не зарегистрирован
        }

        // stopped still matters after the removal below: a request thread that is still running
        // posts its result later, and that result returns at the stopped check.
        stopped = true;
        handler.removeCallbacks(updateTask);
        super.onDestroy();
        Log.i("MAIN_SERVICE", "STOP");
    }
}
