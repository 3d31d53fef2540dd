/*
 * Polls a chat server in a loop, filters the message lines it returns, vibrates for private, admin
 * or login-mentioning messages, and either sends results to the chat window by broadcast or holds
 * them while the window is closed. doWakefulWork repeats loadSettings, fetchMessages and
 * updateChat, sleeping 10 or 30 seconds between rounds. A receiver registered in onCreate runs the
 * same fetch on demand or replays the cache. cache and pendingOutput are guarded by cacheLock,
 * fetchMessages is synchronized, and the stopped flag ends the loop.
 */
package ru.evvara.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import ru.evvara.android.informer.R;
import wakeful.WakefulIntentService;

public class chatService extends WakefulIntentService {

    /**
     * One shared id, so showNotification replaces and cancelNotification removes the same single
     * notification.
     */
    public static int notificationId = 1317;

    private BroadcastReceiver receiver;

    /**
     * Seconds slept between loop rounds: updateChat sets 10 while the chat window is active and 30
     * while it is not.
     */
    private int refreshDelay = 10;
    /**
     * Epoch seconds of the last update delivered to an active window. It starts at 0, so an
     * inactive first round already counts as more than 15 minutes idle and stops the loop.
     */
    private int lastUpdateTime = 0;
    private boolean stopped = false;
    private boolean wasActive = true;
    /**
     * True while fetchMessages runs; the receiver ignores UPDATE commands while it is set.
     */
    private boolean updating = false;
    private String lastResult = "ERR";
    /**
     * Message lines collected while the window is closed. The next active update moves them into
     * cache and resets this to empty.
     */
    private String pendingOutput = "";
    /**
     * Message lines shown so far. A CACHE command replays them, and trimCache keeps them bounded.
     */
    private String cache = "";
    private final Object cacheLock = new Object();

    private AppUtils http;

    /**
     * Both values are sent as lid and t on every request, and they advance past each message line
     * that is not ignored.
     */
    private int lastMessageId = 0;
    private int lastMessageTime = 0;

    /**
     * Names separated by spaces, with a space at each end, e.g. " a b ", so a name matches only as
     * a whole word.
     */
    private String ignoreList = " ";

    private String login = null;
    private String password = null;
    private String session = null;
    private int sessionTime = 0;

    /**
     * Ids that have already triggered an alert, kept in the same " 12 15 " form, so a message the
     * server sends again vibrates only once.
     */
    private String shownIds = " ";

    private boolean alertBeep = true;

    /**
     * Returns empty for an ERR reply, or when SERVER_STATUS is 0 or MESSAGES_STATUS is not OK
     * anywhere in the reply. Otherwise it keeps only the MESSAGE lines, each with its newline
     * restored. Example: "SERVER_STATUS\t1\nMESSAGES_STATUS\tOK\nMESSAGE\t5..." yields just the
     * MESSAGE line plus a newline.
     */
    private String extractMessages(String res) {
        if (res.startsWith("ERR"))
            return "";

        String[] lines = res.split("\n");
        boolean block = false;
        String result = "";

        for(int i=0; i<lines.length; i++) {
            String[] f = lines[i].split("\t");
            lines[i] = lines[i].concat("\n");

            if ((f[0].startsWith("SERVER_STATUS")) && (Integer.parseInt(f[1].trim()) == 0)) {
                // Если 0 - новые сообщения получать не разрешено
                block = true;
            }

            if ((!block) && (f[0].startsWith("MESSAGES_STATUS")) && (!f[1].startsWith("OK"))) {
                // Закрываем сообщения только при ошибке
                block = true;
            }

            if (!block) {
                // The second test is needed because "MESSAGES_STATUS" itself starts with
                // "MESSAGE".
                if (f[0].startsWith("MESSAGE") & !f[0].startsWith("MESSAGES_STATUS"))
                    result = result.concat(lines[i]);
            }
        }

        // A block found late also discards lines collected before it.
        if (block) {
            return "";
        }

        return result;
    }

    // Очистка от старых сообщений
    private void trimCache() {
        String[] lines = cache.split("\n");
        String result = "";
        int cnt = 0;

        // Walks from the newest line backwards, keeping lines until their summed length (newlines
        // not counted) passes 102400 characters. Example: with three lines of 60000 characters
        // only the last is kept, because the second brings the sum to 120000.
        for(int i=lines.length-1; i>=0; i--) {
            cnt += lines[i].length();
            if (cnt > 100*1024)
                break;
            result = lines[i].concat("\n").concat(result);
        }
        cache = result;

        Log.i("CHAT_SERVICE", "Garbage collector for cache: " + cache.length());
    }

    private void loadSettings() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        login = sp.getString(getString(R.string.user_login), "");
        password = sp.getString(getString(R.string.user_password), "");

        // для стандартных паролей - приведение в нужный вид
        try {
            // Lowercases the stored password and round-trips it through Windows-1251, so
            // characters that charset lacks are replaced before http.md5 gets it. If the charset
            // is unsupported, the raw stored value stays.
            password = http.md5(new String(password.toLowerCase(Locale.getDefault()).getBytes("Windows-1251"), "Windows-1251"));
        } catch (UnsupportedEncodingException e) {
        }

        alertBeep = sp.getBoolean(getString(R.string.alert_beep), true);
        Log.i("SETTINGS", "SET alert_beep = "+alertBeep);

        // The loop in doWakefulWork runs only while this is non-null, and it is reloaded every
        // round that has a network.
        session = sp.getString(getString(R.string.chat_session), null);
        Log.i("SETTINGS", "SET current_session = "+session);

        sessionTime = sp.getInt(getString(R.string.chat_session_time), 0);
        Log.i("SETTINGS", "SET current_session_time = "+sessionTime);

        ignoreList = sp.getString(getString(R.string.ignore_list), " ");
        // Writing the value back stores the " " default when no list has been saved yet.
        sp.edit().putString(getString(R.string.ignore_list), ignoreList).apply();
        Log.i("SETTINGS", "SET ignore_list = "+ignoreList);
    }

    // один запрос за раз: цикл службы и команда UPDATE не получают одни и те же сообщения дважды
    private synchronized String fetchMessages() {
        // Builds a form-encoded POST from login, password, session and the last id and time, then
        // sends it through http.sendRequest. The reply is scanned only when its first line starts
        // with REFRESH_TIME. Returns "ERR" if SERVER_STATUS 0 appeared, and otherwise the whole
        // reply for updateChat.
        updating = true;

        String encodedLogin = null;
        try {
            encodedLogin = URLEncoder.encode(login, "Windows-1251");
        } catch (UnsupportedEncodingException e) {
        }

        String mobile_informer_URL = getString(R.string.mobile_informer_URL);
        String mobile_informer_GUID = getString(R.string.mobile_informer_GUID);
        String data =
                "c=chatstream"+
                        "&id="+mobile_informer_GUID+
                        "&ul="+encodedLogin+
                        "&up="+password+
                        "&s="+session+
                        "&t="+lastMessageTime+
                        "&lid="+lastMessageId;

        String output = http.sendRequest(getApplicationContext(), mobile_informer_URL,"POST", data, null);
        String[] lines = output.split("\n");

        boolean block = false;

        if (lines[0].startsWith("REFRESH_TIME")) {
            for(String line : lines) {
                // The -1 limit keeps trailing empty fields, so their positions stay fixed.
                String[] fields = line.split("\t", -1);
                if (fields.length > 0) {

                    if ((fields[0].startsWith("SERVER_STATUS")) && (Integer.parseInt(fields[1].trim()) == 0)) {
                        // Если 0 - новые сообщения получать не разрешено
                        block = true;
                    }

                    // Lines after a zero SERVER_STATUS are skipped, but lines before it have
                    // already advanced lastMessageId and lastMessageTime.
                    if (block)
                        continue;

                    if (fields[0].startsWith("MESSAGE") &
                            (!fields[0].startsWith("MESSAGES_STATUS"))) {

                        // Example: with the ignore list " x y ", a fifth field "Y" becomes " y "
                        // and matches, so that message neither advances the ids nor alerts.
                        if (!ignoreList.toLowerCase(Locale.getDefault()).contains(" "+fields[4].trim().toLowerCase(Locale.getDefault())+" ")) {
                            lastMessageId = Integer.parseInt(fields[1].trim());
                            lastMessageTime = Integer.parseInt(fields[2].trim());
                            boolean notShown = !shownIds.contains(" "+fields[1].trim()+" ");

                            // Checks run in order: priv vibrates with 2, then adm with 1, then
                            // text containing the login as written, then the login followed by a
                            // colon in any case. Only the first match fires, and it records the id
                            // in shownIds.
                            if ((fields[3].trim().equals("priv")) && (alertBeep) && (notShown)) {
                                AppUtils.vibrate(getApplicationContext(),2);
                                shownIds = shownIds + fields[1].trim() + " ";
                            }
                            else if ((fields[3].trim().equals("adm")) && (alertBeep) && (notShown)) {
                                AppUtils.vibrate(getApplicationContext(),1);
                                shownIds = shownIds + fields[1].trim() + " ";
                            }
                            else if ((fields[5].trim().contains(login)) && (alertBeep) && (notShown)){
                                AppUtils.vibrate(getApplicationContext(),1);
                                shownIds = shownIds + fields[1].trim() + " ";
                            }
                            else if ((fields[5].trim().toLowerCase(Locale.getDefault()).contains(login.toLowerCase(Locale.getDefault())+":")) && (alertBeep) && (notShown)){
                                AppUtils.vibrate(getApplicationContext(),1);
                                shownIds = shownIds + fields[1].trim() + " ";
                            }

                        }
                    }
                }
            }
        }

        updating = false;
        if (block)
            return "ERR";

        return output;
    }

    private void updateChat(String res, boolean fromCache) {
        // The lock is needed because both the loop thread and the receiver's posted runnable call
        // this. The chat_window preference decides between the active and the inactive branch.
        synchronized (cacheLock) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

            if (sp.getBoolean(getString(R.string.chat_window), false)) {
                // Чат активен
                refreshDelay = 10;
                Log.i("CHAT_SERVICE", "active");

                // Убираем сообщение из строки уведомлений
                cancelNotification();

                // Обработка ошибки
                if (res.startsWith("ERR")) res="";

                String txt = res;

                // Only a CACHE replay right after an inactive period gets the held lines appended
                // to the text shown.
                if ((!wasActive) && (pendingOutput != null) && (cache != null) && (fromCache)) {
                    // При необходимости - обрабатываем отложенные сообщения
                    txt = res.concat(pendingOutput);
                }
                // Held lines always move into cache here, because pendingOutput is cleared further
                // down.
                if ((cache != null) && (pendingOutput != null)) {
                    cache = cache.concat(pendingOutput);
                }
                // A CACHE replay passes the cache itself as res, so only fresh replies are
                // extracted and appended; otherwise the cache would duplicate itself.
                if ((cache != null) && (!fromCache)) {
                    cache = cache.concat(extractMessages(res));
                }

                // Отправляем обновление в интерфейс
                Intent intent = new Intent("ACTION_INFORMER");
                intent.setPackage(getPackageName());
                intent.putExtra("INFORMER", txt);
                sendBroadcast(intent);

                Date now = new Date();
                lastUpdateTime = (int) (now.getTime() / 1000);

                // Удаляем старые сообщения из кэша, если он стал слишком большой
                if ((cache.length() > 512*1024) && (lastUpdateTime > 900)) {
                    trimCache();
                }

                pendingOutput = "";
                wasActive = true;

                // Refreshing the stored session time here lets the inactive branch judge how
                // recent the chat use was.
                sp.edit().
                        putInt(getString(R.string.chat_session_time),(int)(new Date().getTime()/1000)).apply();
            }
            else {
                // Чат не активен. Показываем сообщение в строке уведомлений,
                // сохраняем сообщения для вывода после появления окна чата.
                refreshDelay = 30;
                Log.i("CHAT_SERVICE", "not active");

                // Without a session, the notification stays only within 900 seconds of the stored
                // session time. With a session it is always shown.
                if ((session == null) || (session.length()==0)) {
                    if (((int)(new Date().getTime()/1000) - sessionTime) < 60*15) {
                        showNotification(login);
                    }
                    else
                        cancelNotification();
                } else {
                    showNotification(login);
                }
                wasActive = false;

                Date now = new Date();
                // After 15 minutes without an active update, the loop ends once the current sleep
                // finishes.
                if (((now.getTime() / 1000) - lastUpdateTime) > 60 * 15) {
                    // Закрываем сервис, если чата нет уже более 15 минут
                    stopped = true;

                    // Убираем сообщение из строки уведомлений
                    cancelNotification();
                } else {
                    // Накапливаем данные для вывода после появления окна чата
                    if ((pendingOutput != null)) {
                        // Messages wait here until the window becomes active again.
                        pendingOutput = pendingOutput.concat(extractMessages(res));
                    }
                }
            }
        }
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        // Offline rounds pass "ERR" with fromCache true, so nothing is added to the cache, but the
        // active/inactive switch and the idle timeout still run. The condition is re-read each
        // round, since both updateChat and onDestroy can set stopped.
        while ((!stopped) && (session!=null)) {

            try {
                if (!AppUtils.isNetworkAvailable(this)) {
                    // нет подключения к сети
                    updateChat("ERR", true);
                }
                else {
                    loadSettings();
                    lastResult = fetchMessages();
                    updateChat(lastResult, false);
                    Log.i("CHAT_SERVICE", "REFRESH "+refreshDelay);
                }

            } catch (Exception ex) {
                // An exception in one round is printed, and the loop goes on to sleep and retry.
                ex.printStackTrace();
            }

            try {
                Thread.sleep(refreshDelay * 1000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Removes the notification once the loop ends for any reason.
        cancelNotification();
    }

    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    public void showNotification(String lastMessage) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, chatActivity.class);
        // Tapping brings an existing chatActivity to the top instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher_background)
                .setContentText(getString(R.string.user_login_name)+": "+lastMessage)
                .setContentTitle(getString(R.string.inchat));

        // From Android O a notification needs a channel. It is registered with low importance
        // before each notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "showChatNotifocation";
            String name = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(channelId);
        }

        Notification notification = builder.build();
        // FLAG_NO_CLEAR keeps the notification from being removed by the clear-all action.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        notificationManager.notify(notificationId, notification);
    }


    public chatService() {
        super("chatService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // http must exist before loadSettings runs, because loadSettings calls http.md5.
        http = new AppUtils();

        loadSettings();

        // Регистрируем получатель широковещательных сообщений (Broadcast).
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String cmd = intent.getStringExtra("CHAT_SERVICE");
                // CACHE replays the whole cache. UPDATE fetches on a new thread, because onReceive
                // runs on the main thread.
                if (cmd.startsWith("CACHE")) {
                    // Вывод кэша
                    updateChat(cache, true);
                }

                if ((cmd.startsWith("UPDATE")) && (!updating)) {
                    loadSettings();

                    // The Handler binds to the thread running onReceive, so updateChat and
                    // lastResult are set back on that thread after the network fetch.
                    Handler handler = new Handler();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final String res = fetchMessages();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateChat(res, false);
                                    lastResult = res;
                                }
                            });
                        }
                    }).start();

                }
            }
        };
        // From Android 13 the receiver is registered as not exported, so other apps cannot send it
        // commands.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, new IntentFilter("ACTION_CHAT_SERVICE"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter("ACTION_CHAT_SERVICE"));
        }

        Log.i("CHAT_SERVICE", "START");
    }

    @Override
    public void onDestroy() {
        // Сбрасываем сервис
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught here.
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Приемник не зарегистрирован
        }

        super.onDestroy();
        // The loop in doWakefulWork sees this at its next condition check.
        stopped = true;
        cancelNotification();
        Log.i("CHAT_SERVICE", "STOP");
    }
}
