/*
 * Runs a chat screen that checks a stored session and credentials, starts a background chat
 * service, and then receives server text through a local "ACTION_INFORMER" broadcast, turning each
 * tab-separated line into a list row. Public and private messages are posted on worker threads,
 * and their responses are parsed back on the main thread through a Handler. The session id, its
 * last-activity time, the login, the auto-scroll flag and an ignore list live in default
 * SharedPreferences; they are reloaded on every resume and shared with the services through
 * broadcasts. Displayed rows accumulate in one list, de-duplicated by a space-delimited id string,
 * and a per-row context menu offers profile, private message, ignore, insert and copy actions.
 */
package ru.evvara.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import ru.evvara.android.informer.R;
import wakeful.WakefulIntentService;

/**
 * Activity whose fields carry the session state and the growing message history across repeated
 * server updates; every view change happens on the main thread, either directly or through a
 * posted Handler runnable.
 */
public class chatActivity extends Activity {

    /**
     * Created and registered in onResume and unregistered in onPause, so informer data only
     * reaches handleInformerData while the screen is in the foreground.
     */
    private BroadcastReceiver informerReceiver;
    /**
     * Raw list of HashMap rows with the keys "from", "mtype", "date", "id" and "text". It only
     * ever grows, so each update rebuilds the adapter over the full history.
     */
    private ArrayList messages;
    private AppUtils utils;
    private AlertDialog messageDialog = null;
    private AlertDialog smileDialog = null;
    /**
     * Set from a MESSAGES_STATUS line, or to the connect-error text when the response starts with
     * ERR. It is shown as a toast after an error and then reset to null, and it also decides
     * whether a USER_BAN line counts.
     */
    private String messagesStatus = null;
    private String userCount = "0";
    /**
     * Last text handed to sendMessage. An identical follow-up is dropped, and every failure path
     * resets this to "" so the same text can be retried.
     */
    private String lastSentText = "";
    /**
     * Counts ban notices for this activity instance. The second one ends the session. It is reset
     * to 0 in onCreate.
     */
    private int errorCount = 0;

    /**
     * Fixed id, so showNotification replaces one ongoing notification instead of stacking new
     * ones, and cancelNotification removes exactly that one.
     */
    public static int notificationId = 1317;

    /**
     * Holds the most recently shown toast; this class only assigns and shows it.
     */
    private static Toast lastToast;
    private ProgressDialog progressDialog;
    /**
     * Static so that the private-dialog text survives activity recreation. onCreate fills it from
     * the saved bundle, and showSendDialog uses it once and then clears it.
     */
    private static String savedDialogText;
    /**
     * Seconds of inactivity, 900 = 15 minutes, after which a stored session counts as expired. It
     * is compared against the current Unix seconds minus sessionTime.
     */
    private int sessionTimeout = 900;
    /**
     * Display text scale factor read in onCreate and passed to SmileyImageGetter, so inline smiley
     * images follow the font scaling.
     */
    private float scaledDensity = 1;

    /**
     * Space-delimited nicks with a leading and trailing space, e.g. " bob alice ", so a lookup of
     * " bob " only matches whole nicks. Every comparison is lower-cased.
     */
    private String ignoreList = " ";
    /**
     * Ids of rows already added, in the same space-delimited form. It starts as " " so that the
     * very first check for " 17 " is well formed. The string grows for the life of the activity.
     */
    private String shownMessageIds = " ";

    private String userLogin = null;
    private String userPassword = null;
    private String session = null;
    /**
     * Unix seconds of the last session activity. A stored 0 means none, and any real clock value
     * minus 0 then exceeds the timeout.
     */
    private int sessionTime = 0;
    private boolean autoScroll = true;
    /**
     * Goes false while the user drags the list with a finger, so a new update does not yank the
     * list to the bottom mid-gesture.
     */
    private boolean listIdle = true;

    /**
     * Copies every persisted setting into the fields. It is called from both onCreate and
     * onResume, so changes made in other screens take effect on return. The ignore list is written
     * straight back so the key always exists, holding at least " ".
     */
    private void loadSettings(){

        // Запрашиваем настройки
        SharedPreferences userSettings = PreferenceManager.getDefaultSharedPreferences(this);
        // Логин и пароль
        userLogin = userSettings.getString(getString(R.string.user_login), "");
        userPassword = userSettings.getString(getString(R.string.user_password), "");
        // Настройка автоскроллинга
        autoScroll = userSettings.getBoolean(getString(R.string.chat_scroll), true);
        Log.i("SETTINGS", "SET chat_auto_scroll = " + autoScroll);
        // Восстановить текущую сессию
        session = userSettings.getString(getString(R.string.chat_session), null);
        // Only whether a session exists is logged; the session value itself stays out of the log.
        Log.i("SETTINGS", "SET current_session = " + (session != null ? "<hidden>" : null));
        // Восстановить время текущей сессии
        sessionTime = userSettings.getInt(getString(R.string.chat_session_time), 0);
        Log.i("SETTINGS", "SET current_session_time = " + sessionTime);
        // Получить список игнорирования
        ignoreList = userSettings.getString(getString(R.string.ignore_list), " ");
        userSettings.edit().putString(getString(R.string.ignore_list), ignoreList).apply();
        Log.i("SETTINGS", "SET ignore_list = " + ignoreList);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Display metrics are read before super.onCreate, and only scaledDensity is kept, for
        // smiley scaling.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        scaledDensity = dm.scaledDensity;

        // Восстановить сохраненное значение поля редактирования
        if (savedInstanceState != null && savedInstanceState.containsKey("dialog_text")) {
            // Present only when onSaveInstanceState found a private-message dialog showing, e.g.
            // across a rotation.
            savedDialogText = savedInstanceState.getString("dialog_text");
        }

        super.onCreate(savedInstanceState);
        // Разворачиваем разметку
        setContentView(R.layout.chat);

        // Компоненты из основной разметки
        EditText editText = findViewById(R.id.edit_text);

        // A recreated activity starts its ban counter afresh, so two bans must arrive within one
        // instance before the session is ended.
        errorCount=0;

        // Утилитный класс
        utils = new AppUtils();
        // Массив для хранения сообщений
        messages = new ArrayList();

        // Загружаем текущие настройки
        loadSettings();
        // Проверка сессии на актуальность, если не валидна - возврат к авторизации
        if (session == null
                || session.length() == 0
                || ((int)(new Date().getTime() / 1000L) - sessionTime) > sessionTimeout )
        {
            // Example: sessionTime 1000 and now 2000 gives 1000 > 900, so the user is sent to
            // authActivity, and this activity finishes before the service is started or the
            // progress dialog exists.
            lastToast = Toast.makeText(getApplicationContext(), getString(R.string.need_auth), Toast.LENGTH_SHORT);
            lastToast.show();
            Intent authIntent = new Intent(this, authActivity.class);
            startActivity(authIntent);
            finish();
            return;
        }

        // Поддержка раскрывающихся меню
        ListView topList = findViewById(R.id.top_list);
        // The message list and the menu text view both route context menus to onCreateContextMenu,
        // which tells them apart by view id; a plain click on the text view opens the same menu.
        topList.setOnCreateContextMenuListener(this);
        TextView textView = findViewById(R.id.top_button_menu);
        textView.setOnCreateContextMenuListener(this);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.showContextMenu();
            }
        });

        // A live session alone is not enough: every send re-reads the stored login and password,
        // so empty credentials also redirect to login.
        if (userLogin==null || userPassword==null || userLogin.length()==0 || userPassword.length()==0) {
            lastToast = Toast.makeText(getApplicationContext(), getString(R.string.nopass_check_options), Toast.LENGTH_LONG);
            lastToast.show();
            Intent authIntent = new Intent(this, authActivity.class);
            startActivity(authIntent);
            finish();
            return;
        }

        // Диалоговое окно загрузки
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Stays up until the first informer data reaches handleInformerData, which cancels it.
        progressDialog.show();

        // Запускаем службу обновления чата
        Intent svcIntent = new Intent(this, chatService.class);
        // Starts chatService through the wakeful helper; RefreshClick and onResume later talk to
        // it only through broadcasts.
        WakefulIntentService.startWakefulService(this, svcIntent);

        // Формируем ключ MD5 для авторизации по паролю
        try {
            // Lower-cases the password, round-trips it through windows-1251 (characters that
            // charset cannot encode come back as replacement characters), then hashes it. The
            // field holds the hash until loadSettings in onResume replaces it with the stored
            // value again.
            userPassword = utils.md5(
                    new String(userPassword.toLowerCase(Locale.getDefault())
                            .getBytes("windows-1251"), "windows-1251"));
        } catch (UnsupportedEncodingException e) {
            // Оставляем пароль как есть
        }

        // Проверка на запуск из ссылки
        try {

            Uri data = getIntent().getData();
            // Если пришли по ссылке
            if (data != null && data.toString().startsWith("action://nick/")) {
                String insertNick = getIntent().getData().toString().replace("action://nick/", "");
                EditText messageEditText= findViewById(R.id.edit_text);
                if (!messageEditText.getText().toString().contains(insertNick + ": ")) {
                    messageEditText.setText(insertNick + ": " + messageEditText.getText());
                }
                messageEditText.setSelection(messageEditText.getText().length());
            }

        } catch (Exception e) {
            // Ничего не делаем
        }

        // Enter on key-down sends the message and is consumed, so no newline enters the field; the
        // matching key-up is passed on unhandled.
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        onSendClick(v);
                        return true;
                    }
                }
                return false;
            }
        });

        // Если ранее открывалось диалоговое окно
        String dialogNick = null;
        // The nick is saved only when a private dialog was showing, so reopening it here restores
        // the dialog, and showSendDialog refills it from savedDialogText.
        if (savedInstanceState != null && savedInstanceState.containsKey("dialog_nick")) {
            dialogNick = savedInstanceState.getString("dialog_nick");
        }

        if (dialogNick != null) {
            showSendDialog(this, dialogNick);
        }

    }

    /**
     * Saves the open private dialog's text and target nick, then cancels the dialog; onCreate
     * rebuilds it from these two keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (messageDialog != null && messageDialog.isShowing()) {
            EditText editText = messageDialog.findViewById(R.id.EDIT_TEXT_ID);
            if (editText != null) {
                outState.putString("dialog_text", editText.getText().toString());
                // The nick comes from the tag that showSendDialog attached under EDIT_TEXT_NICK.
                outState.putString("dialog_nick", editText.getTag(R.id.EDIT_TEXT_NICK).toString());
            }
            messageDialog.cancel();
        }

    }

    /**
     * Builds and shows the private-message dialog for nick and keeps it in messageDialog, so
     * onSaveInstanceState can find its EditText through the fixed id and tag. Both Enter and the
     * Send button require more than one character before calling sendPrivateMessage.
     */
    private void showSendDialog(Activity activity, final String nick) {

        final EditText editText = new EditText(activity);
        // The fixed id and the nick tag are what onSaveInstanceState uses to recover the text and
        // the recipient.
        editText.setId(R.id.EDIT_TEXT_ID);
        editText.setTag(R.id.EDIT_TEXT_NICK, nick);

        if (savedDialogText != null) {
            editText.setText(savedDialogText);
            savedDialogText = null;
        }

        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Example: "a" is not sent but the key is still consumed, leaving the
                        // dialog open; "ok" hides the keyboard, sends, and dismisses the dialog.
                        if (editText.getText().toString().length() > 1) {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                            sendPrivateMessage(nick, editText.getText().toString());
                            if(messageDialog != null && messageDialog.isShowing()) messageDialog.dismiss();
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        // Генерируем диалог
        messageDialog = new AlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_menu_info_details)
                .setTitle(getString(R.string.send_message) + " "+nick)
                .setMessage(getString(R.string.input_message))
                .setView(editText)
                .setNeutralButton(getString(R.string.send), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editText.getText().toString().length() > 1) {
                            sendPrivateMessage(nick, editText.getText().toString());
                            dialog.dismiss();
                        }
                    }
                })
                .show();

    }

    /**
     * Sends a sessionend request off the main thread, then on the main thread clears the stored
     * session and its time, stops chatService, broadcasts a MAIN_SERVICE UPDATE, removes the
     * notification and finishes. It needs progressDialog from onCreate.
     */
    private void endSession() {
        // Диалоговое окно загрузки
        progressDialog.setMessage(getString(R.string.exiting));
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // Created on the calling thread; endSession is reached from a menu click or from
        // handleInformerData, both on the main thread, so the posted cleanup runs there too.
        final Handler handler = new Handler();
        final Activity self = this;
        // В потоке разбираем принятие данных
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Адрес запроса
                String postRequest = getString(R.string.mobile_informer_URL)
                        + "?c=sessionend&id="
                        + getString(R.string.mobile_informer_GUID)
                        + "&s=" + session;
                // The reply is not examined; the local cleanup below runs whatever the server
                // returns.
                utils.sendRequest(getApplicationContext(), postRequest, "GET", null, null);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // === Завершаем сессию ===
                        // 1. Стираем текущую сессию
                        session = null;
                        SharedPreferences userSettings = PreferenceManager.getDefaultSharedPreferences(self);
                        // Putting a null string removes the key, so loadSettings next returns null
                        // and the session check in onCreate or onResume sends the user to login.
                        userSettings.edit().putString(getString(R.string.chat_session), session).apply();
                        userSettings.edit().putInt(getString(R.string.chat_session_time), 0).apply();

                        // 2. Останавливаем службу обновления
                        Intent svcIntent = new Intent(self, chatService.class);
                        stopService(svcIntent);
                        // 3. Обновляем основную службу
                        Intent mainServiceIntent = new Intent("ACTION_MAIN_SERVICE");
                        mainServiceIntent.putExtra("MAIN_SERVICE", "UPDATE");
                        // Same UPDATE broadcast that RefreshClick sends, so the main service
                        // notices the session change.
                        sendBroadcast(mainServiceIntent);
                        // 4. Убираем оповещение
                        cancelNotification();

                        // следом закрываем окно и диалог
                        // Останавливаем диалоговое окно
                        try { if (progressDialog.isShowing()) progressDialog.cancel(); } catch (Exception e) {/* ignore */}
                        // Завершаем активность
                        finish();
                    }
                });

            }
        });
        thread.start();
    }

    /**
     * Removes the ongoing notification posted under notificationId. It runs on every resume and at
     * session end.
     */
    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    // Выполняем отправку сообщения
    public void sendMessage(final String messageText) {

        if (messageText.length()==0) return;

        // Компоненты из основной разметки
        final EditText editText = findViewById(R.id.edit_text);

        // Запрашиваем настройки
        final SharedPreferences userSettings = PreferenceManager.getDefaultSharedPreferences(this);
        // Проверяем на дублирование
        if (!lastSentText.equals("") && messageText.equals(lastSentText)) {
            // A repeat still clears the input, so the user sees the attempt end.
            editText.setText("");
            return;
        }
        // Recorded before the request, so a quick second tap with the same text is dropped while
        // the first is still in flight.
        lastSentText = messageText;

        String ul = userSettings.getString(getString(R.string.user_login), "");
        String up = userSettings.getString(getString(R.string.user_password), "");
        if (ul == null || up == null || ul.length()==0 || up.length()==0) {
            lastToast = Toast.makeText(getApplicationContext(), getString(R.string.nopass_check_options), Toast.LENGTH_LONG);
            lastToast.show();
            return;
        }

        String tt;
        // Формируем ключ MD5 для авторизации по паролю
        try {
            // URLEncoder with windows-1251 percent-encodes the bytes of that charset and turns
            // spaces into "+"; the password is hashed the same way as in onCreate.
            up = utils.md5(
                    new String(up.toLowerCase(Locale.getDefault())
                            .getBytes("windows-1251"), "windows-1251"));
            ul = URLEncoder.encode(ul, "windows-1251");
            tt = URLEncoder.encode(messageText, "windows-1251");
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset abandons the send before any dialog is shown.
            return;
        }

        // Диалоговое окно загрузки
        progressDialog.setMessage(getString(R.string.sending));
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // Bound to the main looper because sendMessage runs on the UI thread; the response
        // handling below touches views and must run there.
        final Handler handler = new Handler();
        // Адрес хоста для запроса
        final String postRequest = getString(R.string.mobile_informer_URL);
        // Тело запроса
        final String postData = "c=send&id="
                + getString(R.string.mobile_informer_GUID)
                + "&s=" + session
                + "&ul=" + ul
                + "&up=" + up
                + "&tt=" + tt;

        // В потоке разбираем принятие данных
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Blocking POST of the form body on this worker thread. The reply is split into
                // lines, and its first line decides whether anything further is processed.
                String responseData = utils.sendRequest(getApplicationContext(), postRequest, "POST", postData, null);
                final String[] responseLines = responseData.split("\n");

                // Выполняем разбор полученных данных (обязательно через хэндлер)
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Останавливаем диалоговое окно
                        try { if (progressDialog.isShowing()) progressDialog.cancel(); } catch (Exception e) {/* ignore */}

                        // Обрабатываем ответ, если не получили ошибку; после ошибки тот же текст можно отправить снова
                        if (responseLines[0].startsWith("ERR")) { lastSentText = ""; return; }
                        // Оставляем обрабатываемым только REFRESH_TIME
                        if (!responseLines[0].startsWith("REFRESH_TIME")) { lastSentText = ""; return; }

                        // Only replies whose first line starts with REFRESH_TIME reach this loop.
                        // Each line is split at tabs into a key and a value.
                        for (String line : responseLines) {

                            String[] lineData = line.split("\t");
                            if (lineData.length<=0) continue;

                            if (lineData[0].startsWith("SERVER_STATUS")) {
                                // The value must parse as an integer; 0 shows the connect error
                                // and unlocks a resend of the same text.
                                int ss = Integer.parseInt(lineData[1].trim());
                                if (ss==0) { // Если пришла отрицательная команда то выводим ошибку подключения.
                                    lastToast = Toast.makeText(getApplicationContext(), R.string.connect_error, Toast.LENGTH_LONG);
                                    lastToast.show();
                                    lastSentText = "";
                                }
                            }

                            // Example: "SEND_STATUS\tSent" toasts "Sent", clears the input and
                            // requests a refresh. It also stamps the session time with the current
                            // time, so active chatting keeps the 900-second window open.
                            if (lineData[0].startsWith("SEND_STATUS")){
                                lastToast = Toast.makeText(getApplicationContext(), lineData[1], Toast.LENGTH_SHORT);
                                lastToast.show();
                                // Очищаем строку ввода
                                editText.setText("");
                                // Asks the services for new data, so the sent line appears through
                                // handleInformerData like any other message.
                                RefreshClick(null);
                                // Время отправки сообщения
                                userSettings.edit().putInt(getString(R.string.chat_session_time),
                                        (int)(new Date().getTime() / 1000L)).apply();
                            }

                        }

                    }
                });
            }
        });
        thread.start();

    }

    // Выполняем отправку сообщения персонального вида
    public void sendPrivateMessage(String toNick, String messageText) {

        if (messageText.length()==0) return;

        // Запрашиваем настройки
        final SharedPreferences userSettings = PreferenceManager.getDefaultSharedPreferences(this);

        String up, ul;
        up = userSettings.getString(getString(R.string.user_password),"");
        ul = userSettings.getString(getString(R.string.user_login),"");
        if (up==null || ul==null || up.length()==0 || ul.length()==0) {
            lastToast = Toast.makeText(getApplicationContext(), getString(R.string.nopass_check_options), Toast.LENGTH_LONG);
            lastToast.show();
            return;
        }

        // Формируем ключ MD5 для авторизации по паролю
        try {
            up = utils.md5(
                    new String(up.toLowerCase(Locale.getDefault())
                            .getBytes("windows-1251"), "windows-1251"));
            // The recipient nick is encoded too, because it goes into the same form body.
            toNick = URLEncoder.encode(toNick, "windows-1251");
            ul = URLEncoder.encode(ul, "windows-1251");
            messageText = URLEncoder.encode(messageText, "windows-1251");
        } catch (UnsupportedEncodingException e) {
            return;
        }

        // Диалоговое окно загрузки
        progressDialog.setMessage(getString(R.string.sending));
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        final Handler handler = new Handler();
        // Адрес хоста для запроса
        final String postRequest = getString(R.string.mobile_informer_URL);
        // Тело запроса
        final String postData = "c=sendto&id="
                + getString(R.string.mobile_informer_GUID)
                + "&ul=" + ul
                + "&up=" + up
                + "&nt=" + toNick
                + "&tt=" + messageText;

        // В потоке разбираем принятие данных
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String responseData = utils.sendRequest(getApplicationContext(), postRequest, "POST", postData, null);
                final String[] responseLines = responseData.split("\n");

                // Выполняем разбор полученных данных (обязательно через хэндлер)
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Останавливаем диалоговое окно
                        try { if (progressDialog.isShowing()) progressDialog.cancel(); } catch (Exception e) {/* ignore */}

                        // Обрабатываем ответ, если не получили ошибку
                        if (responseLines[0].startsWith("ERR")) return;
                        // Оставляем обрабатываемым только REFRESH_TIME
                        if (!responseLines[0].startsWith("REFRESH_TIME")) return;

                        for (String line : responseLines) {

                            String[] lineData = line.split("\t");
                            if (lineData.length<=0) continue;

                            if (lineData[0].startsWith("SERVER_STATUS")) {
                                int ss = Integer.parseInt(lineData[1].trim());
                                if (ss==0) { // Если пришла отрицательная команда то выводим ошибку подключения.
                                    lastToast = Toast.makeText(getApplicationContext(), R.string.connect_error, Toast.LENGTH_LONG);
                                    lastToast.show();
                                }
                            }

                            if (lineData[0].startsWith("SEND_STATUS")){
                                // A successful private send also refreshes and renews the session
                                // time, exactly like a public send.
                                lastToast = Toast.makeText(getApplicationContext(), lineData[1], Toast.LENGTH_LONG);
                                lastToast.show();
                                RefreshClick(null);
                                // Время отправки сообщения
                                userSettings.edit().putInt(getString(R.string.chat_session_time),
                                        (int)(new Date().getTime() / 1000L)).apply();
                            }

                        }

                    }
                });
            }
        });
        thread.start();
    }

    // Показать нотификацию
    public void showNotification(String notifString) {
        // Posts an ongoing notification that returns to the existing chat instance when tapped,
        // because CLEAR_TOP with SINGLE_TOP reuses the instance on top.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, chatActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Android 12 and newer require PendingIntents to declare mutability, and this one never
        // needs changing.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        builder = new Notification.Builder(this)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_chat_notify)
                .setContentText(getString(R.string.user_login_name) + ": " + notifString)
                .setContentTitle(getString(R.string.inchat));

        // From Android O a channel is mandatory. Creating one with an id that already exists does
        // not create a second channel, so calling this on every pause is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW ;
            NotificationChannel channel = new NotificationChannel("showChatNotifocation", getString(R.string.app_name), importance);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId("showChatNotifocation");
        }

        Notification notif = builder.build();
        // FLAG_NO_CLEAR keeps the notification through "clear all"; it only goes away through
        // cancelNotification.
        notif.flags |= Notification.FLAG_NO_CLEAR;

        // id позволяет обновлять оповещения
        notificationManager.notify(notificationId, notif);

    }

    public void openUserInfo(String userNick) {
        Intent clickedIntent = new Intent(this, userinfoActivity.class);
        clickedIntent.setData(Uri.parse("view://user_nick/" + userNick));
        startActivity(clickedIntent);
    }

    /**
     * Parses one informer payload. An ERR first line marks the whole payload as an error;
     * otherwise each tab-split line may set the status, the user count or the ban text, or add a
     * chat row. Afterwards it cancels the spinner, reports errors or bans, rebuilds the list over
     * all rows, and shows the online count on the top button.
     */
    public void handleInformerData(String data) {

        boolean error = false;
        String banMessage = null;

        Button btn = findViewById(R.id.top_button);
        ListView topList = findViewById(R.id.top_list);

        String[] responseLines = data.split("\n");

        if (responseLines[0].startsWith("ERR")) {
            error = true;
            messagesStatus = getString(R.string.connect_error);
        } else for (String line : responseLines) {

            // The limit of -1 keeps trailing empty fields, so a quit line with an empty reason
            // still has an index 5.
            String[] lineData = line.split("\t", -1);
            if (lineData.length<=0) continue;

            // Lines are handled in order: once SERVER_STATUS 0 is seen, later lines are ignored,
            // but earlier ones have already been applied.
            if (lineData[0].startsWith("SERVER_STATUS")) {
                int ss = Integer.parseInt(lineData[1].trim());
                if (ss==0) { // Если пришла отрицательная команда то выводим ошибку подключения.
                    error = true;
                }
            }

            if (!error && lineData[0].startsWith("MESSAGES_STATUS")) {
                messagesStatus = lineData[1];
            }

            if (!error && lineData[0].startsWith("USER_COUNT")) {
                userCount = lineData[1].trim();
            }

            if (!error && lineData[0].startsWith("USER_BAN")) {
                banMessage = lineData[1].trim();
            }

            // === Разбор сообщения чата ===
            if ((!error && lineData[0].startsWith("MESSAGE")) & (!lineData[0].startsWith("MESSAGES_STATUS"))) {
                // MESSAGE line layout: id at 1, Unix seconds at 2, type at 3, sender at 4, text at
                // 5. MESSAGES_STATUS also starts with MESSAGE, hence the second test.
                HashMap message = new HashMap();
                // Убираем сообщение из игнорируемых, если так задано пользователем
                if (ignoreList.toLowerCase(Locale.getDefault())
                        .contains(" " + lineData[4].trim().toLowerCase(Locale.getDefault())+" ")) {
                    // Ignored senders are skipped before their id is recorded, so nothing from
                    // them enters messages.
                    continue;
                }
                // Если сообщение уже было выведено - игнорируем
                if (shownMessageIds.contains(" "+lineData[1].trim()+" ")) {
                    // Overlapping server batches add no duplicate rows. The padded check " 17 "
                    // keeps id 17 from matching 170.
                    continue;
                }
                // Добавляем сообщение
                messages.add(message);
                // Отправитель
                message.put("from", lineData[4].trim());
                // Тип сообщения (для контекстного меню)
                message.put("mtype", lineData[3].trim());
                // Время сообщения
                CharSequence dt = DateFormat.format(getString(R.string.time_format), Integer.parseInt(lineData[2].trim()) * 1000L);
                // The seconds are multiplied by 1000 as a long to give milliseconds for DateFormat
                // with the time_format pattern.
                message.put("date", dt);
                // ИДентификатор для "не выводить дважды"
                message.put("id", Integer.parseInt(lineData[1].trim()));
                // Запоминаем идентификатор выведенного сообщения
                shownMessageIds = shownMessageIds + lineData[1].trim() + " ";
                // Выясняем ТИП сообщения и пишем текст - о выходе
                if (lineData[3].trim().equals("quit")) {
                    // The first character of "text" is a style marker: D for join and quit, L for
                    // highlighted rows (private, admin, mentions), N for normal. MessageViewBinder
                    // picks the background from it and strips it before rendering the HTML. A quit
                    // reason appears only if it is longer than one character.
                    message.put("text",
                            "D" +
                            "<font color='" + getString(R.string.color_main_blue) + "'>" +
                            "<b>" + lineData[4].trim() + "</b> " +
                            getString(R.string.chat_quit) +
                            (lineData[5].trim().length() > 1 ? " (" + lineData[5].trim() + ")" : "") +
                            "</font>"
                    );
                } else
                    // === Сообщение о входе ===
                    if (lineData[3].trim().equals("join")) {
                        message.put("text",
                                "D" +
                                        "<font color='" + getString(R.string.color_main_green) + "'>" +
                                        "<b>" + lineData[4].trim() + "</b> " + getString(R.string.chat_join) +
                                        "</font>"
                        );
                            // === Личное сообщение мне ===
                        } else
                            if (lineData[3].trim().equals("priv")) {
                                // "priv" is a message to me from the nick in field 4; "privme"
                                // below is mine to that nick, with a different colour and prefix.
                                message.put("text",
                                        "L" +
                                        "<font color='" + getString(R.string.color_light_green) + "'>" +
                                        getString(R.string.private_from) + " " +
                                        "<b>" + lineData[4].trim() + ":</b></font> <b>" + lineData[5].trim() + "</b>"
                            );
                                // === Личное сообщение от меня ===
                        } else
                            if (lineData[3].trim().equals("privme")) {
                                message.put("text",
                                        "L" +
                                        "<font color='" + getString(R.string.color_light_yellow) + "'>" +
                                        getString(R.string.private_for) + " " +
                                        "<b>" + lineData[4].trim() + ":</b></font> <b>" + lineData[5].trim() + "</b>"
                            );
                                // === Сообщение администратора ===
                        } else
                            if (lineData[3].trim().equals("adm")) {
                                // Admin rows show only the text field after a red marker, without
                                // a sender.
                                message.put("text",
                                        "L" +
                                        "<b><font color='" + getString(R.string.color_system_red) + "'>***</font> <font color='" +
                                        getString(R.string.color_system) + "'>" + lineData[5].trim() + "</font></b>"
                            );
                                // === Обычное сообщение ===
                        } else {
                                // Если сообщение упоминает мой ник, выделяем его жирным
                                if (lineData[5].trim().contains(userLogin) ||
                                        lineData[5].trim().toLowerCase(Locale.getDefault()).contains(userLogin.toLowerCase(Locale.getDefault()) + ":"))
                                {
                                    // Highlighted if the text contains the exact login anywhere,
                                    // or "login:" in any case. Example with login "Ann": "Ann hi"
                                    // and "ann: hi" match, "ann hi" does not.
                                    message.put("text",
                                            "L" +
                                            "<b>" + lineData[4].trim() + ": " + lineData[5].trim() + "</b>"
                                    );
                                } else {
                                    // Иначе -- обычное сообщение
                                    message.put("text",
                                            "N" +
                                            "<b>" + lineData[4].trim() + "</b>: " + lineData[5].trim()
                                    );
                                }
                            }

            }

        }

        // Останавливаем диалоговое окно
        try { if (progressDialog.isShowing()) progressDialog.cancel(); } catch (Exception e) {/* ignore */}

        // Выводим статус ошибки либо сообщение о блокировке
        if (error && messagesStatus != null) {
            // Если была ошибка -- выводим статус
            lastToast = Toast.makeText(getApplicationContext(), messagesStatus, Toast.LENGTH_LONG);
            // The error status is shown once and then cleared, so the next update starts without
            // it.
            lastToast.show();
            messagesStatus = null;
        } else if (!error && banMessage != null) {
            // Сообщаем пользователю о блокировке, при повторе завершаем сессию
            if (messagesStatus != null && !messagesStatus.equals("OK")) {
                // A ban text is reported only when a status is set and it is not "OK"; the second
                // such report within this instance calls endSession.
                lastToast = Toast.makeText(getApplicationContext(), banMessage, Toast.LENGTH_LONG);
                lastToast.show();
                errorCount ++;
                if (errorCount>1) endSession();
            }
        }

        // Отображаем сообщения
        if (messages != null && !messages.isEmpty()) {

            // Сохраняем состояние списка
            Parcelable listState = topList.onSaveInstanceState();

            // Обновляем список сообщений
            SimpleAdapter adapter = new SimpleAdapter(
                    this,
                    messages,
                    R.layout.chat_list_item,
                    new String[] {"date", "text", "mtype", "from"},
                    new int[] {R.id.time, R.id.text}
            );

            // Only the first two keys are bound, since there are two target ids; mtype and from
            // stay in each map for the click and menu handlers. The binder takes over rendering of
            // the text view.
            adapter.setViewBinder(new MessageViewBinder());

            // A new adapter resets the list, which is why its state was saved just before and is
            // restored when auto-scroll does not apply.
            topList.setAdapter(adapter);
            topList.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    return;
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Проверяем, анимирует ли список и нет ли сенсорных прикосновений
                    // Если да, то не управляем прикруткой к низу, иначе прыгает список
                    listIdle = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
                }

            });

            // Stacking from the bottom keeps the newest row in view; otherwise the saved position
            // is restored so the user's place is kept.
            if (autoScroll && listIdle) {
                topList.setStackFromBottom(true);
            } else {
                topList.setStackFromBottom(false);
                // Восстанавливаем состояние списка
                topList.onRestoreInstanceState(listState);
            }

            final Activity self = this;
            topList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // Tapping a private row opens the reply dialog to its sender; any other row
                    // puts "nick: " in front of the input once and moves the cursor to the end.
                    HashMap item = (HashMap) parent.getItemAtPosition(position);
                    String nick = item.get("from").toString();
                    if (item.get("mtype").toString().startsWith("priv")) {
                        showSendDialog(self, nick);
                    } else {
                        EditText editText = findViewById(R.id.edit_text);
                        if (!editText.getText().toString().contains(nick + ": ")) {
                            editText.setText(nick + ": " + editText.getText());
                        }
                        editText.setSelection(editText.getText().length());
                    }
                }
            });
            // Single-choice mode lets the tapped row show as selected.
            topList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);


        }

        // Выводим количество онлайн
        btn.setText(getString(R.string.high_line) + " " + userCount);

    }

    // Обработчик нажатия кнопки "Обновить"
    public void RefreshClick(View v) {

        // Активируем признак активности главного окна
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(R.string.chat_window), true).apply();
        // Посылаем сообщение службе чата
        Intent sendIntent = new Intent("ACTION_CHAT_SERVICE");
        sendIntent.putExtra("CHAT_SERVICE", "UPDATE");
        sendBroadcast(sendIntent);
        // Обновляем основную службу
        Intent mainServiceIntent = new Intent("ACTION_MAIN_SERVICE");
        mainServiceIntent.putExtra("MAIN_SERVICE", "UPDATE");
        sendBroadcast(mainServiceIntent);

    }

    // Обработчик нажатия кнопки "Вернуться"
    public void onBackClick(View v) {
        // Closes only this screen; the session and the service are left running.
        finish();
    }

    /**
     * Builds either the per-message menu or the extra menu, chosen by the id of the view that was
     * long-pressed or clicked. For a row, it reads the map at the pressed position in messages,
     * and leaves the menu empty if the date, sender or text is missing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        if (v.getId() == R.id.top_list) {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            SimpleAdapter sa = new SimpleAdapter(
                    this,
                    this.messages,
                    R.layout.chat_list_item,
                    new String[] {"date", "text", "from", "mtype"},
                    new int[] {R.id.date, R.id.text}
            );
            HashMap messageData = (HashMap) sa.getItem(info.position);

            Object serverDate = messageData.get("date");
            Object from = messageData.get("from");
            Object body = messageData.get("text");

            if (serverDate == null || from == null || body == null) return;

            final String sfrom = from.toString();
            // The time text is the formatted date with its first and last character removed.
            final String stime = serverDate.toString().substring(1, serverDate.toString().length() - 1);
            // The body without its style marker, rendered from HTML to plain text, is what the
            // copy action puts on the clipboard.
            final String plainBody = Html.fromHtml(body.toString().substring(1)).toString();

            final Activity self = this;
            menu.setHeaderIcon(R.drawable.ic_menu_info_details);
            menu.setHeaderTitle(getString(R.string.actions));

            menu.add(getString(R.string.user_info_open) + " "+sfrom)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        openUserInfo(sfrom);
                        return true;
                    }
                });

            // Запрашиваем настройки
            final SharedPreferences userSettings = PreferenceManager.getDefaultSharedPreferences(this);
            // Own messages get no "send message", "ignore" or "insert nick" entries; the ignore
            // entry is also hidden when the sender is already on the list.
            if (!userLogin.equals(sfrom)) {
                menu.add(getString(R.string.send_message))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            showSendDialog(self, sfrom);
                            return true;
                        }
                    });
            }

            String ignore_list = userSettings.getString(getString(R.string.ignore_list), " ");
            if (ignore_list != null && !ignore_list.toLowerCase(Locale.getDefault())
                    .contains(" "+sfrom.toLowerCase(Locale.getDefault())+" ") && !userLogin.equals(sfrom)) {
                menu.add(getString(R.string.ignore_add))
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                // Re-reads the stored list at click time and appends "nick ",
                                // keeping the padded form, e.g. " bob " becomes " bob alice ". The
                                // field is updated so later updates filter this sender; rows
                                // already in messages stay.
                                String ignore_list = userSettings.getString(getString(R.string.ignore_list), " ");
                                ignore_list += sfrom + " ";

                                // Сообщаем пользователю
                                lastToast = Toast.makeText(getApplicationContext(), getString(R.string.ignore_user_added), Toast.LENGTH_SHORT);
                                lastToast.show();
                                // Сохраняем результат
                                userSettings.edit().putString(getString(R.string.ignore_list), ignore_list).apply();
                                ignoreList = ignore_list;
                                // Обновляем сообщения
                                RefreshClick(null);

                                return true;

                            }
                        });
            }

            if (!userLogin.equals(sfrom)) {
                menu.add(getString(R.string.nick_insert))
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                // === Заносим ник в поле редактирования ===
                                EditText messageEditText= findViewById(R.id.edit_text);
                                if (!messageEditText.getText().toString().contains(sfrom + ": ")) {
                                    // Устанавливаем
                                    messageEditText.setText(sfrom + ": " + messageEditText.getText());
                                }
                                messageEditText.setSelection(messageEditText.getText().length());
                                return true;
                            }
                        });
            }

            menu.add(getString(R.string.time_insert))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                                   @Override
                                                   public boolean onMenuItemClick(MenuItem item) {

                                                       // === Заносим время в поле редактирования ===
                                                       EditText messageEditText= findViewById(R.id.edit_text);
                                                       // The time is appended with surrounding spaces
                                                       // unless the input already contains it.
                                                       if (!messageEditText.getText().toString().contains(stime)) {
                                                           // Устанавливаем
                                                           messageEditText.setText(messageEditText.getText() + " " + stime + " ");
                                                       }
                                                       messageEditText.setSelection(messageEditText.getText().length());
                                                       return true;
                                                   }
                                               }
                    );

            menu.add(getString(R.string.copy_text)).
                    setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // Копируем текст в буфер обмена
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            // Copies the plain-text body under the label "text".
                            ClipData clip = ClipData.newPlainText("text", plainBody);
                            clipboard.setPrimaryClip(clip);

                            // Сообщаем пользователю
                            lastToast = Toast.makeText(getApplicationContext(), getString(R.string.text_copied), Toast.LENGTH_SHORT);
                            lastToast.show();

                            return true;
                        }
                    });

        }

        // Extra menu behind the top menu text view: last messages, photos, the auto-scroll toggle,
        // clearing the input, and leaving the chat.
        if (v.getId() == R.id.top_button_menu) {

            menu.setHeaderIcon(R.drawable.ic_menu_info_details);
            menu.setHeaderTitle(getString(R.string.additional_menu));

            menu.add(getString(R.string.chat_messages))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                                    @Override
                                                    public boolean onMenuItemClick(MenuItem item) {

                                                        Intent intent = new Intent(getApplicationContext(), lastmeActivity.class);
                                                        intent.setData(Uri.parse("action://update/"));
                                                        startActivity(intent);

                                                        return true;
                                                    }
                                                }
                    );

            menu.add(getString(R.string.my_profile_menu_3))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                                    @Override
                                                    public boolean onMenuItemClick(MenuItem item) {

                                                        Intent intent = new Intent(getApplicationContext(), photoActivity.class);
                                                        startActivity(intent);

                                                        return true;
                                                    }
                                                }
                    );

            menu.add(getString(R.string.chat_auto_scroll))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                // Запрашиваем настройки
                                final SharedPreferences userSettings = PreferenceManager
                                        .getDefaultSharedPreferences(getApplicationContext());

                                // The toggle is saved at once but only takes effect on the next
                                // list update, when handleInformerData reads autoScroll.
                                autoScroll = !autoScroll;

                                // Сохраняем результат
                                userSettings.edit().putBoolean(getString(R.string.chat_scroll), autoScroll).apply();
                                // Сообщаем пользователю
                                lastToast = Toast.makeText(getApplicationContext(),
                                        getString(autoScroll ? R.string.chat_auto_scroll_on : R.string.chat_auto_scroll_off),
                                        Toast.LENGTH_SHORT);
                                lastToast.show();

                                return true;
                            }
                        }
                    );

            menu.add(getString(R.string.edit_clear))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            EditText messageEditText= findViewById(R.id.edit_text);
                            messageEditText.setText("");
                            return true;
                        }
                    });

            menu.add(getString(R.string.chat_exit))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Ends the session on the server and locally, then closes the screen.
                            endSession();
                            return true;
                        }
                    });

        }

    }

    /**
     * Marks the chat window inactive, lets the screen sleep, posts the ongoing notification while
     * the session is still within its timeout, and unregisters the receiver. The
     * IllegalArgumentException is swallowed because onResume can return before registering it.
     */
    @Override
    public void onPause() {
        // Снимаем признак активности окна чата
        SharedPreferences userSettings = PreferenceManager.getDefaultSharedPreferences(this);
        userSettings.edit().putBoolean(getString(R.string.chat_window), false).apply();
        // Разрешаем засыпание
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int currentTime = (int)(new Date().getTime() / 1000L);
        // Same 900-second rule as the login check, turned around: the notification is shown only
        // while the session is still valid.
        if (session != null && session.length() != 0
                && currentTime - sessionTime < sessionTimeout)
        {
            showNotification(userLogin);
        }
        try {unregisterReceiver(informerReceiver);} catch(IllegalArgumentException e) {}
        super.onPause();
    }

    /**
     * Shows the loading spinner before refreshing; handleInformerData cancels it when data
     * arrives.
     */
    public void onRefreshClick(View v) {
        // Диалоговое окно загрузки
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        RefreshClick(v);
    }

    /**
     * Clears the notification, reloads the settings and re-checks the session, which may have
     * expired while paused. It then registers for informer data, keeps the screen on, marks the
     * window open, and asks the chat service for cached data followed by a fresh update.
     */
    @Override
    public void onResume() {
        super.onResume();

        cancelNotification();
        loadSettings();

        // Проверка сессии на актуальность, если не валидна - возврат к авторизации
        if (session == null
                || session.length() == 0
                || ((int)(new Date().getTime() / 1000L) - sessionTime) > sessionTimeout )
        {
            lastToast = Toast.makeText(getApplicationContext(), getString(R.string.need_auth), Toast.LENGTH_SHORT);
            lastToast.show();
            Intent authIntent = new Intent(this, authActivity.class);
            startActivity(authIntent);
            finish();
            return;
        }

        // Регистрируемся на получение сообщений
        informerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleInformerData(intent.getStringExtra("INFORMER"));
            }
        };
        IntentFilter intentFilter = new IntentFilter("ACTION_INFORMER");
        // From Android 13 the receiver is registered as not exported, so only broadcasts from
        // within this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(informerReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(informerReceiver, intentFilter);
        }
        // Отключаем засыпание
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Отмечаем, что окно чата открыто
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(R.string.chat_window), true).apply();
        // Запрашиваем кэшированные данные и обновляем
        Intent sendIntent = new Intent("ACTION_CHAT_SERVICE");
        // CACHE comes first so the list can fill from stored data before the UPDATE from
        // RefreshClick returns.
        sendIntent.putExtra("CHAT_SERVICE", "CACHE");
        sendBroadcast(sendIntent);
        RefreshClick(null);

    }

    /**
     * Blank-only input and a missing session are ignored; otherwise the untrimmed text goes to
     * sendMessage after the keyboard is hidden.
     */
    public void onSendClick(View v) {

        // Компоненты из основной разметки
        EditText editText = findViewById(R.id.edit_text);
        // Отправленное сообщение
        String messageText = editText.getText().toString();

        if (messageText.trim().equals("")) return;
        if (session == null || session.length()==0) return;

        // === Убираем клавиатуру ===
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        sendMessage(messageText);

    }

    public void onSmileButtonClick(View v) {
        RelativeLayout ll = (RelativeLayout) View.inflate(this, R.layout.smilelist, null);
        ll.setBackgroundColor(getResources().getColor(R.color.main_background_color));
        // Kept in smileDialog so onSmileClick can close it after a pick.
        smileDialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_menu_info_details)
                .setTitle(getString(R.string.chat_smiles))
                .setView(ll)
                .show();
    }

    @SuppressLint("SetTextI18n")
    public void onSmileClick(View v) {

        // A view with an empty tag adds nothing. Example: tag "12" appends " *012 " and moves the
        // cursor to the end.
        if (v.getTag().toString().equals("")) return;

        // === Заносим смайл в поле редактирования ===
        EditText editText = findViewById(R.id.edit_text);
        // Устанавливаем
        editText.setText(editText.getText() + " *0" + v.getTag().toString() + " ");
        editText.setSelection(editText.getText().length());

        if (smileDialog != null && smileDialog.isShowing()) smileDialog.cancel();

    }

    /**
     * Renders only the message text view and returns false for the others, so SimpleAdapter binds
     * the time view itself.
     */
    private class MessageViewBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // В ключе видимости
            if (view.getId() == R.id.text) {

                TextView textField = (TextView)view;

                // Пытаемся установить фон из ресурсов
                LinearLayout ll = (LinearLayout) textField.getParent();
                // The row background follows the style marker: L and D get their own styles, and
                // anything else the default.
                ll.setBackgroundResource(
                        data.toString().startsWith("L") ? R.layout.list_item_l_style :
                                (data.toString().startsWith("D") ? R.layout.list_item_d_style : R.layout.list_item_style)
                );

                // Обработчик картинок
                String html = ((String) data).substring(1).replaceAll("<img src=http://smiles.example/im/sm1/(\\d+)\\.gif>", "<img src='draw://smile$1'>");
                SmileyImageGetter imageGetter = new SmileyImageGetter();
                imageGetter.prepareImages(getApplicationContext(), scaledDensity, textField, html);
                // Устанавливаем текст
                textField.setText(Html.fromHtml(html, imageGetter, null), TextView.BufferType.SPANNABLE );
                // Разрешаем нажатие на гиперссылки
                textField.setLinksClickable(true);
                // А также разрешаем автоматом формировать ссылки на сайты и адреса почты
                Linkify.addLinks(textField, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                // Returning true tells SimpleAdapter that this view is fully bound.
                return true;

            }
            return false;
        }
    }

}
