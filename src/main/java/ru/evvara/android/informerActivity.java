/*
 * Shows the list of chat users that arrives as a tab-separated text broadcast, with sex and status
 * icons, sorting and per-user actions. onResume loads preferences, registers a receiver for
 * ACTION_INFORMER and asks for cached data; the receiver passes the text to parseUserList, which
 * builds row maps and hands them to updateUserList to fill icons, sort and bind the ListView.
 * Context menus on the list and the menu button open user info, chat, messages, settings and
 * dialogs, and toggle nicknames in the alarm and ignore lists kept in preferences. Network work
 * (sending a message, ending a session) runs on plain threads and posts results back through a
 * Handler. The open input dialog's text, type and nickname survive recreation through the saved
 * instance state.
 */
package ru.evvara.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import ru.evvara.android.informer.R;

/*
 * Informer activity
 */
public class informerActivity extends Activity {

    /**
     * Static, so it is shared by every instance of this activity; onCreate replaces it, and every
     * later show/cancel in this class works on that instance.
     */
    private static ProgressDialog progressDialog = null;
    /**
     * The last toast shown, kept so a successful list load can cancel a pending "no internet" or
     * error toast.
     */
    private static Toast currentToast = null;

    /**
     * Chat session token from preferences; a non-empty value together with a recent
     * chatSessionTime makes a list tap open the chat instead of user info.
     */
    private String chatSession = null;
    private String userLogin = null;

    /**
     * One of "name", "sex" or "default", set by loadSettings; "default" leaves rows in the order
     * they were received.
     */
    private String sortType = "name";
    /**
     * Space-separated nicknames padded with spaces at both ends, so " nick " can be matched as a
     * whole word.
     */
    private String ignoreNicks = " ";
    /**
     * Raw list of HashMap rows with keys name, icon1, icon2, icon1_res, icon2_res and type;
     * rebuilt on every parse and used directly as the adapter's data.
     */
    private ArrayList userList;
    /**
     * Nicknames from the last BIRTH_LIST line; kept between parses, so it is only replaced when a
     * new BIRTH_LIST line arrives.
     */
    private String[] birthdayNicks = null;

    /**
     * Created anew in every onResume and unregistered in onPause, so it only receives while the
     * activity is in the foreground.
     */
    private BroadcastReceiver refreshReceiver;
    private AppUtils networkClient;
    /**
     * Text from the last USER_COUNT line; shown in the header even when the list is empty.
     */
    private String userCount = "0";    
    /**
     * 15 minutes; a session older than this counts as expired when deciding whether a list tap
     * opens the chat.
     */
    private int sessionTimeoutSeconds = 15*60;

    /**
     * Non-null only while the first-run help is waiting to be hidden; onPause cancels it.
     */
    private Timer helpTimer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Read before super.onCreate so the static text is ready when a dialog is reopened below;
        // the next dialog shown consumes it.
        if (savedInstanceState != null && savedInstanceState.containsKey("dialog_text")) {
            savedDialogText = savedInstanceState.getString("dialog_text");
        }        

        super.onCreate(savedInstanceState);
        setContentView(R.layout.userlist);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // When help has already been seen, it is hidden at once; otherwise it stays for 30 seconds
        // unless tapped first.
        boolean wasHelp = prefs.getBoolean(getString(R.string.washelp), false);
        if (wasHelp) {
            // DO NOT SHOW HELP
            onHelpImageClick(null);
        } else {
            // HIDE HELP AFTER A DELAY
            helpTimer = new Timer();
            // The task only posts to the UI thread; if onPause cancels this timer, onResume does
            // not reschedule it, so the help stays until tapped or until the next onCreate.
            helpTimer.schedule(new HelpTimerTask(), 30000);
        }

        networkClient = new AppUtils();

        // show progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        // The user can dismiss the spinner; updateUserList cancels it when data arrives either
        // way.
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // init user list element
        final ListView lv = (ListView)findViewById(R.id.top_userlist);
        // The activity itself builds the context menu; onCreateContextMenu tells the list and the
        // menu button apart by view id.
        lv.setOnCreateContextMenuListener(this);

        // init menu button
        final TextView mb = (TextView)findViewById(R.id.top_button_menu);
        mb.setOnCreateContextMenuListener(this);
        mb.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // A plain tap opens the same context menu a long press would.
                    view.showContextMenu();
                }
        });

        // start update service
        Intent startServices = new Intent(this, informerService.class);
        // Started on every onCreate; stopped only by the "close" menu item.
        startService(startServices);

        // check internet connectivity
        if (!AppUtils.isNetworkAvailable(this)) {
            currentToast = Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG);
            currentToast.show();
        }

        String dialogTag = null;
        String dialogNick = null;

        // dialog_type and dialog_nick are written by onSaveInstanceState from the EditText tags,
        // so a dialog that was open before recreation is shown again.
        if (savedInstanceState != null && savedInstanceState.containsKey("dialog_type")) {
            dialogTag = savedInstanceState.getString("dialog_type");
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("dialog_nick")) {
            dialogNick = savedInstanceState.getString("dialog_nick");
        }
        
        // A send dialog is only restored when its nickname was saved too; the saved text is put
        // back through savedDialogText.
        if (dialogTag != null && dialogTag.startsWith("sendMessageDialog") && dialogNick != null) {
            showSendMessageDialog(this, dialogNick);
        }
        
        if (dialogTag != null && dialogTag.startsWith("searchUserDialog")) {
            showSearchDialog(this);
        }
    }

    @Override
    public void onPause () {

        // cancel help timer task
        if (helpTimer != null) {
            helpTimer.cancel();
            helpTimer = null;
        } 

        try {
            // Throws IllegalArgumentException when the receiver was never registered; that case is
            // ignored so onPause is harmless in any state.
            unregisterReceiver(refreshReceiver);
        } catch (IllegalArgumentException e) {
            // ignore exception
        }
        super.onPause();
    }

    @Override
    public void onResume () {

        // load prefs
        loadSettings();

        // register listener
        refreshReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // get data
                    String userListString = intent.getStringExtra("INFORMER");
                    // Runs on the main thread, so parsing and redrawing can touch views directly.
                    parseUserList(userListString);
                }
        };

        IntentFilter filter = new IntentFilter("ACTION_INFORMER");
        // On TIRAMISU and newer SDKs the receiver must be registered with an export flag;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(refreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(refreshReceiver, filter);
        }

        super.onResume();

        // ASK DATA FROM CACHE
        Intent cacheServices = new Intent("ACTION_MAIN_SERVICE");
        // Sent after the receiver is registered so that an ACTION_INFORMER reply to this request
        // can be received and drawn.
        cacheServices.putExtra("MAIN_SERVICE", "CACHE");
        sendBroadcast(cacheServices);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // keep the open input dialog across recreation
        Dialog dialog = currentDialog;
        if (dialog != null && dialog.isShowing()) {
            EditText input = (EditText) currentDialog.findViewById(R.id.EDIT_TEXT_ID);
            if (input != null) {
                outState.putString("dialog_text", input.getText().toString());
                // Both tags are set by showSearchDialog and showSendMessageDialog (the search
                // dialog stores "" as nick), so toString() has a value for every input dialog this
                // class creates.
                outState.putString("dialog_type", input.getTag(R.id.EDIT_TEXT_TAG).toString());
                outState.putString("dialog_nick", input.getTag(R.id.EDIT_TEXT_NICK).toString());
            }
            // Cancelled so the dialog is not left attached to the activity being destroyed;
            // onCreate builds a fresh one from the saved values.
            currentDialog.cancel();
        }
    }

    private void loadSettings() {

        // read options
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        userLogin = prefs.getString(getString(R.string.user_login), "");

        // Matched by prefix against the localized option strings; any value that matches neither
        // default nor sex falls back to name sorting.
        String sortSetting = prefs.getString(getString(R.string.sort_type), getString(R.string.sort_types_name));
        if (sortSetting != null && sortSetting.startsWith(getString(R.string.sort_types_default))) {
            sortType = "default";
        } else if (sortSetting != null && sortSetting.startsWith(getString(R.string.sort_types_sex))) {
            sortType = "sex";
        } else {
            sortType = "name";
        }

        // Default " " keeps the space padding that the " nick " matching and the append in the
        // context menu rely on.
        alarmNicks = prefs.getString(getString(R.string.alerting_alarms), " ");
        Log.i("SETTINGS", "SET alerting_alarms = "+alarmNicks);

        ignoreNicks = prefs.getString(getString(R.string.ignore_list), " ");
        Log.i("SETTINGS", "SET ignore_list = "+ignoreNicks);

        chatSession = prefs.getString(getString(R.string.chat_session), null);
        // The token itself is kept out of the log; only whether it is set is written.
        Log.i("SETTINGS", "SET current_session = "+(chatSession != null ? "<hidden>" : "null"));

        // Seconds since the epoch at which the session was stored; 0 means none, which always
        // fails the 15-minute check.
        chatSessionTime = prefs.getInt(getString(R.string.chat_session_time), 0);
        Log.i("SETTINGS", "SET current_session_time = "+chatSessionTime);
    }

    public void parseUserList(String userInfoString) {
                
        // Replaced before parsing, so a failed or erroneous response leaves an empty list and
        // updateUserList shows the connect error.
        userList = new ArrayList();
        
        String[] userNames = null;
        String[] userSexs = null;
        String[] userTypes = null;

        // parse user list strings
        String[] stringsLines = userInfoString.split("\n");
        if (!stringsLines[0].startsWith("ERR") && stringsLines[0].startsWith("REFRESH_TIME")) {

            boolean rawError = false;
            // Lines are read in order; once SERVER_STATUS 0 is seen, later lines are skipped, but
            // values read from earlier lines stay.
            for (String line : stringsLines) {

                String[] parts = line.split("\t");
                if (parts.length > 0) {
                    
                    if (parts[0].startsWith("SERVER_STATUS")) {

                        int status = Integer.parseInt(parts[1].trim());
                        if (status == 0) {

                            // server error detected
                            rawError = true;
                        }
                    }

                    if (!rawError && parts[0].startsWith("USER_COUNT")) {

                        userCount = parts[1].trim();
                    }
                    
                    if (!rawError && parts[0].startsWith("USER_LIST_SEX") && parts.length > 1) {

                        // get user sexs
                        userSexs = parts[1].split(" ");                        
                    }

                    if (!rawError && parts[0].startsWith("USER_TYPE_LIST") && parts.length > 1) {

                        // get user types
                        userTypes = parts[1].split(" ");                        
                    }

                    // "USER_LIST_SEX" also starts with "USER_LIST", so it is excluded here;
                    // "USER_TYPE_LIST" does not share the prefix.
                    if (!rawError && parts[0].startsWith("USER_LIST") && !parts[0].startsWith("USER_LIST_SEX") && parts.length > 1) {

                        // get user names
                        userNames = parts[1].split(" ");                        
                    }

                    if (!rawError && parts[0].startsWith("BIRTH_LIST") && parts.length > 1) { 

                        // get user birthday list
                        birthdayNicks = parts[1].split(" ");
                    }
                }
            }
        }

        // fill global array
        if (userNames != null) {
            // One row per name; sex and type are taken at the same index, and stay null when their
            // line was missing.
            for (int i = 0; i < userNames.length; i++) {

                // fill element array
                HashMap map = new HashMap();
                userList.add(map);
                map.put("name", userNames[i]);
                map.put("icon1", (userSexs != null) ? userSexs[i] : null);
                // extra icon on the right
                map.put("icon2", "");
                // resource ids, filled in when the list is drawn
                map.put("icon1_res", "");
                map.put("icon2_res", "");
                // user type
                map.put("type", (userTypes != null) ? userTypes[i] : null);
            }
        }

        // sync update
        updateUserList();
    }    

    /**
     * Fills icons for each row, sorts, binds the list and wires row taps; with no rows it clears
     * the list and shows the connect error. The progress dialog is cancelled in both cases.
     */
    public void updateUserList() {

        final TextView lb = (Button)findViewById(R.id.top_listbutton);
        final ListView lv = (ListView)findViewById(R.id.top_userlist);

        // redraw list view
        if (userList != null && !userList.isEmpty()) {

            // fill icons and sort arrays
            for (int i = 0; i < userList.size(); i++) {

                HashMap map = (HashMap)userList.get(i);

                Object sex = map.get("icon1");
                Object name = map.get("name");
                Object type = map.get("type");
                
                // main icon (male/female/other)
                int iconMain = -1;
                // Sex codes are matched by prefix: "2" gives the male icon, "3" the female icon,
                // anything else or null the other icon.
                iconMain = (sex != null && sex.toString().startsWith("2")) ? R.drawable.icon_male : iconMain;
                iconMain = (sex != null && sex.toString().startsWith("3")) ? R.drawable.icon_female : iconMain;
                iconMain = (iconMain < 0) ? R.drawable.icon_other : iconMain;
                map.put("icon1_res", iconMain);

                // extra status icon, the first matching one wins
                int iconStat = -1;

                // check birthday
                if (birthdayNicks != null && name != null) {
                    for (String bdnick : birthdayNicks) {
                        // Case-insensitive comparison in the default locale; once set, "birthday"
                        // stays in icon2 for this row until the next parse rebuilds the map.
                        if (bdnick.toLowerCase(Locale.getDefault()).equals(name.toString().toLowerCase(Locale.getDefault()))) {
                            map.put("icon2", "birthday");
                        }
                    }
                }
                
                Object status = map.get("icon2");
                
                iconStat = (iconStat < 0 && status != null && status.toString().startsWith("birthday")) ? R.drawable.icon_birthday : iconStat;
                // Both lists are padded with spaces, so " bob " matches only whole nicknames: with
                // alarmNicks " anna bob ", Bob gets the clock icon but "Bo" does not.
                iconStat = (iconStat < 0 && (name != null && alarmNicks.toLowerCase(Locale.getDefault()).contains(" "+name.toString().toLowerCase(Locale.getDefault())+" "))) ? R.drawable.icon_clock : iconStat;
                iconStat = (iconStat < 0 && (name != null && ignoreNicks.toLowerCase(Locale.getDefault()).contains(" "+name.toString().toLowerCase(Locale.getDefault())+" "))) ? R.drawable.icon_ignore : iconStat;
                iconStat = (iconStat < 0 && type != null && type.toString().equals("1") ? R.drawable.icon : iconStat);
                iconStat = (iconStat < 0) ? R.drawable.icon_empty : iconStat;
                map.put("icon2_res", iconStat);

                userList.set(i, map);
            }

            // sort names or icons
            if (sortType.equals("name")) {
                // String.compareTo is case-sensitive, so uppercase names sort before lowercase
                // ones, e.g. "Zed" before "anna".
                Collections.sort(userList, nameComparator);
            } else if (sortType.equals("sex")) {
                // Sorts by the raw sex code in descending order, so "3" rows come before "2" rows;
                // "default" skips sorting and keeps the received order.
                Collections.sort(userList, iconComparator);
            }

            // show the list, keeping its scroll position
            Parcelable listState = lv.onSaveInstanceState();
            SimpleAdapter adapter = new SimpleAdapter(this, userList, R.layout.list_item,
                                                      new String[] {"icon1_res", "name", "icon2_res"},
                                                      new int[] {R.id.img, R.id.text, R.id.right});
            lv.setAdapter(adapter);
            lv.onRestoreInstanceState(listState);

            // setup on item click listener
            lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            final Activity activity = this;
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent,
                                        View view, int position, long id) {

                        // get nickname
                        LinearLayout lp = (LinearLayout) view;
                        // Takes the nickname from the second child of the row layout, so the
                        // list_item layout must keep its text view in that position.
                        TextView tv = (TextView) lp.getChildAt(1);

                        // enter in chat?
                        if (chatSession != null && chatSession.length() != 0 && ((int)(new Date().getTime()/1000) - chatSessionTime < sessionTimeoutSeconds)) {
                            
                            // contact this user
                            Intent intent = new Intent(activity, chatActivity.class);
                            // CLEAR_TOP with SINGLE_TOP reuses a running chat activity, which then
                            // receives the nickname in its data URI.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.setData(Uri.parse("action://nick/"+tv.getText().toString()));
                            startActivity(intent);
                        } else {

                            // fetch info about this user
                            openUserInfo(tv.getText().toString());
                        }
                    }
            });

            // Data arrived, so a pending "no internet" or error toast is dropped.
            if (currentToast != null) currentToast.cancel();
            try {
                // Cancelling can throw when the dialog's window is already gone; that is ignored.
                if (progressDialog.isShowing()) progressDialog.cancel();
            } catch (Exception e) {
                // ignore
            }
        } else {

            // show network error message
            lv.setAdapter(null);
            // An empty list is treated as a connection error, which covers ERR responses, server
            // status 0 and a missing USER_LIST line.
            currentToast = Toast.makeText(this, R.string.connect_error, Toast.LENGTH_LONG);
            currentToast.show();
            try {
                if (progressDialog.isShowing()) progressDialog.cancel();
            } catch (Exception e) {
                // ignore
            }
        }

        // show user count
        lb.setText(getString(R.string.high_line) + " " + userCount);
    }

    // runs on onBackPressed call
    @Override
    public void onBackPressed() {
        // move task to background
        moveTaskToBack(true);
    }
    
    // Callback for the "enter chat" button.
    public void onChatClick (View view) {

        Intent intent = new Intent(this, chatActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
    
    // Callback for hide help image overlay.
    // if clicked by force, @view will be null
    public void onHelpImageClick(View view) {

        // Hides the overlay and drops its drawable; the washelp flag makes later onCreate calls
        // hide it at once.
        ImageView helpImage = (ImageView)findViewById(R.id.helpimage);
        helpImage.setVisibility(View.GONE);
        helpImage.setImageDrawable(null);

        // read options
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getString(R.string.washelp), true);
        editor.apply();
    }

    // Callback for the "menu" button.
    public void onMenuClick(View view) {
        openOptionsMenu();
    }

    public void onRefreshClick(View view) {

        // reload userlist
        progressDialog.setMessage(getString(R.string.manual_refresh));
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // ASK FOR UPDATE
        Intent updateServices = new Intent("ACTION_MAIN_SERVICE");
        // UPDATE asks for fresh data instead of the cache; the result comes back through the
        // ACTION_INFORMER receiver.
        updateServices.putExtra("MAIN_SERVICE", "UPDATE");
        sendBroadcast(updateServices);
    }

    // Callback when Create context menu.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        String user_nick = null;
        // get user nickname
        if (view.getId() == R.id.top_userlist) {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The adapter is built only to read the row at info.position; getItem returns the map
            // from userList in its current sorted order.
            SimpleAdapter data = new SimpleAdapter(this, userList, R.layout.list_item, new String[] {"icon1_res", "name", "icon2_res"}, new int[] {R.id.img, R.id.text, R.id.right});
            HashMap map = (HashMap)data.getItem(info.position);

            // get user friendly name
            Object name = map.get("name");
            if (name != null) {
                user_nick = name.toString();
            } else {
                return;
            }

            // set menu title
            menu.setHeaderIcon(R.drawable.icon);
            menu.setHeaderTitle(user_nick);

            // get info
            final String nick = user_nick;
            menu.add(getString(R.string.user_info_open)+" "+user_nick).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        openUserInfo(nick);
                        return true;
                    }
            });

            // send message
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Messaging, alarm and ignore actions are left out for the user's own login.
            if (!userLogin.equals(nick)) {

            	final Activity activity = this;
                menu.add(getString(R.string.send_message)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // read options
                            String l = prefs.getString(getString(R.string.user_login), "");
                            String p = prefs.getString(getString(R.string.user_password), "");

                            if (l == null || p == null || l.length() == 0 || p.length() == 0) {

                                currentToast = Toast.makeText(getApplicationContext(), getString(R.string.nopass_check_options), Toast.LENGTH_LONG);
                                currentToast.show();
                                return false;
                            }

                            showSendMessageDialog(activity, nick);
                            return true;
                        }
                });
            }

            // add/delete from alarmclock
            String alarms = prefs.getString(getString(R.string.alerting_alarms), " ");

            String alarmTitle;
            // The title is chosen from the stored list when the menu opens; the click handler
            // checks again, because the list may have changed in between.
            if (alarms != null && alarms.toLowerCase(Locale.getDefault()).contains(" "+user_nick.toLowerCase(Locale.getDefault())+" ")) {
                alarmTitle = getString(R.string.alarmclock_delete);
            } else {
                alarmTitle = getString(R.string.alarmclock_add);
            }

            if (!userLogin.equals(nick)) {
                menu.add(alarmTitle).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            String alarms = prefs.getString(getString(R.string.alerting_alarms), " ");

                            if (alarms != null && alarms.toLowerCase(Locale.getDefault()).contains(" "+nick.toLowerCase(Locale.getDefault())+" ")) {

                                // delete from alarmclock
                                alarms = alarms.replaceAll("(?iu) " + Pattern.quote(nick) + " ", " ");
                                currentToast = Toast.makeText(getApplicationContext(), getString(R.string.alarmclock_user_deleted), Toast.LENGTH_SHORT);
                                currentToast.show();
                                item.setTitle(getString(R.string.alarmclock_add));
                            } else {

                                // add to alarmclock
                                alarms += nick+" ";
                                currentToast = Toast.makeText(getApplicationContext(), getString(R.string.alarmclock_user_added), Toast.LENGTH_SHORT);
                                currentToast.show();
                                item.setTitle(getString(R.string.alarmclock_delete));
                            }

                            // write alerting_alarms
                            prefs.edit().putString(getString(R.string.alerting_alarms), alarms).apply();

                            // apply options
                            loadSettings();

                            // redraw new list
                            updateUserList();
                            return true;
                        }
                });
            }

            // add/delete from ignore list
            String ignores = prefs.getString(getString(R.string.ignore_list), " ");

            String ignoreTitle;
            if (ignores != null && ignores.toLowerCase(Locale.getDefault()).contains(" "+user_nick.toLowerCase(Locale.getDefault())+" ")) {
                ignoreTitle = getString(R.string.ignore_delete);
            } else {
                ignoreTitle = getString(R.string.ignore_add);
            }

            if (!userLogin.equals(nick)) {
                menu.add(ignoreTitle).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            String ignores = prefs.getString(getString(R.string.ignore_list), " ");
                            // The alarm list is read here and written back as read alongside the
                            // ignore list.
                            String alarms = prefs.getString(getString(R.string.alerting_alarms), " ");

                            if (ignores != null && ignores.toLowerCase(Locale.getDefault()).contains(" "+nick.toLowerCase(Locale.getDefault())+" ")) {

                                // delete from ignore list
                                ignores = ignores.replaceAll("(?iu) " + Pattern.quote(nick) + " ", " ");
                                currentToast = Toast.makeText(getApplicationContext(), getString(R.string.ignore_user_deleted), Toast.LENGTH_SHORT);
                                currentToast.show();
                                item.setTitle(getString(R.string.ignore_add));
                            } else {

                                // add to ignore list
                                ignores += nick+" ";
                                currentToast = Toast.makeText(getApplicationContext(), getString(R.string.ignore_user_added), Toast.LENGTH_SHORT);
                                currentToast.show();
                                item.setTitle(getString(R.string.ignore_delete));
                            }

                            // write ignore_list and alerting_alarms
                            prefs.edit().putString(getString(R.string.ignore_list), ignores).apply();
                            prefs.edit().putString(getString(R.string.alerting_alarms), alarms).apply();

                            // apply options
                            loadSettings();

                            // redraw new list
                            updateUserList();
                            return true;
                        }
                });
            }
        }

        // add menu item
        if (view.getId() == R.id.top_button_menu) {

            menu.setHeaderIcon(R.drawable.icon);
            menu.setHeaderTitle(R.string.additional_menu);

            final Activity activity = this;
            menu.add(getString(R.string.nick_info)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    showSearchDialog(activity);
                    return true;
                }
            });
            menu.add(getString(R.string.messages)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    Intent intent = new Intent(activity, messagesActivity.class);
                    intent.setData(Uri.parse("action://update/"));
                    startActivity(intent);
                    return true;
                }
            });
            menu.add(getString(R.string.birthdays)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    Intent intent = new Intent(activity, birthdaysActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
            menu.add(getString(R.string.alarmclock)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    Intent intent = new Intent(activity, alarmclockActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
            menu.add(getString(R.string.evvara)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    Intent intent = new Intent(activity, chatActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    return true;
                }
            });
            menu.add(getString(R.string.options)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    Intent intent = new Intent(activity, settingsActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
            menu.add(getString(R.string.about)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    String version = "N/A";
                    try {
                        // versionName comes from the installed package; "N/A" stays if the package
                        // lookup fails.
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        version = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        // keep "N/A"
                    }

                    String traffic_string = "N/A";
                    int uid = android.os.Process.myUid();
                    long sent = 0;
                    long received = 0;
                    // Counters are skipped for uid 0, which leaves sent and received at 0 and the
                    // traffic text at "N/A".
                    if (uid != 0) {
                        try {
                            sent = TrafficStats.getUidTxBytes(uid);
                            received = TrafficStats.getUidRxBytes(uid);
                        } catch (Exception ex) {
                            // counters unavailable, keep "N/A"
                            sent = -1;
                        }
                    }

                    // -1 is TrafficStats.UNSUPPORTED, also forced above when reading the counters
                    // throws.
                    if (received != -1 && sent != -1) {
                        try {
                            long total = (received + sent);

                            // convert to kb or mb if needed 1 byte = 1 b, 1Mb = 1048576 bytes
                            if ((float)(total) > 1024 && (float)(total) < 1048576) {
                                traffic_string = String.format("%g", ((float)(total)/1024))+" "+getString(R.string.traffic_kb);
                            } else if ((float)(total) > 1048576) {
                                traffic_string = String.format("%g", ((float)(total)/1024/1024))+" "+getString(R.string.traffic_mb);
                            }
                        } catch (Exception ex) {
                            // keep "N/A"
                        }
                    }

                    // Assigned to currentDialog so onSaveInstanceState cancels it on recreation;
                    // it has no input field, so it is not reopened.
                    currentDialog = new AlertDialog.Builder(activity)
                        .setIcon(R.drawable.icon)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string.version)+": "+version+"\n"+getString(R.string.server)+": "+getString(R.string.chat_URL)+"\n\n"+getString(R.string.traffic)+": "+traffic_string+"\n\n"+getString(R.string.about_text))
                        .setNeutralButton(getString(R.string.market_button), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                // show market application page
                                Uri uri = Uri.parse(getString(R.string.market_URL));
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        }).show();
                     return true;
                }
            });
            menu.add(getString(R.string.wwwspchat)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    Uri uri = Uri.parse(getString(R.string.chat_URL));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                }
            });
            menu.add(getString(R.string.wwwalbum)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    Uri uri = Uri.parse(getString(R.string.album_URL));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                }
            });
            menu.add(getString(R.string.close_app)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    // stop session
                    if (chatSession != null && chatSession.length() != 0) {
                        // Ends the session on a background thread; the activity is finished right
                        // after, and the posted cleanup still runs on the main looper.
                        endChatSession();
                    }

                    // STOP UPDATES
                    Intent stops = new Intent("ACTION_MAIN_SERVICE");
                    // STOP goes out before stopService so a listener on ACTION_MAIN_SERVICE can
                    // halt its updates.
                    stops.putExtra("MAIN_SERVICE", "STOP");
                    sendBroadcast(stops);

                    // stop informer service
                    Intent stopServices = new Intent(activity, informerService.class);
                    stopService(stopServices);

                    activity.finish();
                    return true;
                }
            });
		}
    }

    /**
     * The one dialog onSaveInstanceState looks at; each new search, send or about dialog replaces
     * it.
     */
    private AlertDialog currentDialog = null;    
    /**
     * Static, so text saved in onCreate survives into whichever input dialog is shown next, which
     * then clears it.
     */
    private static String savedDialogText = null;
    /**
     * Space-padded alarm nicknames, loaded by loadSettings and matched as " nick " in
     * updateUserList.
     */
    private String alarmNicks = " ";

    private int chatSessionTime = 0;

    /**
     * Orders rows by the name key; rows with a missing name compare equal to anything.
     */
    static Comparator nameComparator = new Comparator() {

            public int compareRows(Object p1, Object p2) {

                Object o1 = ((HashMap)p1).get("name");
                Object o2 = ((HashMap)p2).get("name");

                if ((o1 != null) && (o2 != null)) {
                    return o1.toString().compareTo(o2.toString());
                } else {
                    return 0;
                }
            }

            @Override
            public int compare(Object p1, Object p2) {

                return compareRows(p1, p2);
            }
    };

    /**
     * Orders rows by the raw icon1 sex code, reversed so higher codes come first; a null code
     * compares equal to anything.
     */
    static Comparator iconComparator = new Comparator() {

            public int compareRows(Object p1, Object p2) {

                Object o1 = ((HashMap)p1).get("icon1");
                Object o2 = ((HashMap)p2).get("icon1");

                if ((o1 != null) && (o2 != null)) {
                    return -1 * o1.toString().compareTo(o2.toString());
                } else {
                    return 0;
                }
            }

            @Override
            public int compare(Object p1, Object p2) {

                return compareRows(p1, p2);
            }
    };

    private void showSearchDialog(Activity activity) {

        // The id and tags let onSaveInstanceState find this field and rebuild the right dialog
        // after recreation.
        final EditText input = new EditText(activity);
        input.setId(R.id.EDIT_TEXT_ID);
        input.setTag(R.id.EDIT_TEXT_TAG, "searchUserDialog");
        input.setTag(R.id.EDIT_TEXT_NICK, "");

        if (savedDialogText != null) {
            input.setText(savedDialogText);
            savedDialogText = null;
        }

        input.setOnKeyListener(new View.OnKeyListener() {

                public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {

                    // Enter runs the same action as the Search button; the key event is consumed
                    // so no newline is added.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                        // Searches need at least two characters; shorter input just closes the
                        // dialog.
                        if (input.getText().toString().length() > 1) {
                            openUserInfo(input.getText().toString());
                        }

                        // close dialog
                        if (currentDialog != null && currentDialog.isShowing()) {
                            currentDialog.dismiss();
                        }

                        return true;
                    }

                    return false;
                }
        });

        currentDialog = new AlertDialog.Builder(activity)
            .setIcon(R.drawable.icon)
            .setTitle(getString(R.string.nick_info))
            .setMessage(getString(R.string.input_search))
            .setView(input)
            .setNeutralButton(getString(R.string.search), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface d, int id) {

                        if (input.getText().toString().length() > 1) {
                            openUserInfo(input.getText().toString());
                        }

                        d.dismiss();
                    }
            }).show();
    }

    private void showSendMessageDialog(Activity activity, final String nick) {

        // Tagged with the nickname so a recreated activity can reopen the send dialog for the same
        // user.
        final EditText input = new EditText(activity);
        input.setId(R.id.EDIT_TEXT_ID);
        input.setTag(R.id.EDIT_TEXT_TAG, "sendMessageDialog");
        input.setTag(R.id.EDIT_TEXT_NICK, nick);

        if (savedDialogText != null) {
            input.setText(savedDialogText);
            savedDialogText = null;
        }

        input.setOnKeyListener(new View.OnKeyListener() {

                public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {

                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                        // Messages shorter than two characters are dropped, and the dialog closes
                        // either way.
                        if (input.getText().toString().length() > 1) {

                            // send message
                            sendMessage(nick, input.getText().toString());
                        }

                        // close dialog
                        if (currentDialog != null && currentDialog.isShowing()) {
                            currentDialog.dismiss();
                        }

                        return true;
                    }

                    return false;
                }
        });

        currentDialog = new AlertDialog.Builder(activity).setIcon(R.drawable.icon).setTitle(getString(R.string.send_message)+" "+nick).setMessage(getString(R.string.input_message)).setView(input).setNeutralButton(getString(R.string.send), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int id) {

                    if (input.getText().toString().length() > 1) {

                        // send message
                        sendMessage(nick, input.getText().toString());
                    }

                    d.dismiss();
                }
        }).show();
    }

    /**
     * Sends a GET sessionend request off the main thread, then on the main thread clears the
     * stored session and its time, stops chatService and removes the chat notification.
     */
    private void endChatSession() {

        // Created on the calling thread, so the posted cleanup runs on the main thread that called
        // this method.
        final Handler handler = new Handler();
        final Activity activity = this;
        progressDialog.setMessage(getString(R.string.exiting));
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        new Thread(new Runnable() {
                public void run() {

                    // The session token goes in the query string; the response is not inspected,
                    // and local cleanup runs whatever the server answers.
                    String urlString = getString(R.string.mobile_informer_URL)+"?c=sessionend&id="+getString(R.string.mobile_informer_GUID)+"&s="+chatSession;
                    networkClient.sendRequest(getApplicationContext(), urlString, "GET", null, null);
                    handler.post(new Runnable(){

                            public void run() {
                                
                                // unset
                                chatSession = null;
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                                // chatSession is null by now, so the stored session is overwritten
                                // with null and its time with 0, which fails the session check in
                                // list taps.
                                prefs.edit().putString(getString(R.string.chat_session), chatSession).apply();
                                prefs.edit().putInt(getString(R.string.chat_session_time), 0).apply();

                                try {
                                    if (progressDialog.isShowing()) progressDialog.cancel();
                                } catch (Exception e) {
                                    // ignore
                                }

                                // stop chat service
                                Intent startServices = new Intent(activity, chatService.class);
                                stopService(startServices);

                                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                notificationManager.cancel(chatActivity.notificationId);
                            }
                    });
                }
        }).start();
    }

    /**
     * Checks stored credentials, encodes the fields in windows-1251, then POSTs c=sendto on a
     * thread; the response is parsed on the main thread and its SEND_STATUS text is shown as a
     * toast.
     */
    public void sendMessage(String nick, String message) {

        // prevent networking on main thread
        final Handler handler = new Handler();
        String l;
        String p;
        String n = null;
        String m = null;
        String encodedLogin = null;

        if (message.length() == 0) {
            return;
        }

        // read options
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        l = prefs.getString(getString(R.string.user_login), "");
        p = prefs.getString(getString(R.string.user_password), "");

        // Without both login and password nothing is sent; the user is told to check the options.
        if (l == null || p == null || l.length() == 0 || p.length() == 0) {

            currentToast = Toast.makeText(getApplicationContext(), getString(R.string.nopass_check_options), Toast.LENGTH_LONG);
            currentToast.show();
            return;
        }

        // encode data; values not encoded yet stay null on failure
        try {
            // The password is lowercased and round-tripped through windows-1251, so characters
            // outside that charset are replaced before being passed to networkClient.md5.
            p = new String(p.toLowerCase(Locale.getDefault()).getBytes("windows-1251"), "windows-1251");
            p = networkClient.md5(p);
            // Nickname, login and text are URL-encoded in windows-1251 to match the server's form
            // encoding.
            n = URLEncoder.encode(nick, "windows-1251");
            encodedLogin = URLEncoder.encode(l, "windows-1251");
            m = URLEncoder.encode(message, "windows-1251");
        } catch (UnsupportedEncodingException ex) {
            // A missing windows-1251 charset finishes the activity.
            finish();
        }

        // show process dialog
        progressDialog.setMessage(getString(R.string.sending));
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // send message
        final String urlString = getString(R.string.mobile_informer_URL);
        final String method = "POST";
        // Form body for the POST: the app GUID, encoded login, processed password, target nickname
        // and message text.
        final String params = "c=sendto&id="+getString(R.string.mobile_informer_GUID)+"&ul="+encodedLogin+"&up="+p+"&nt="+n+"&tt="+m;

        new Thread(new Runnable() {
                public void run() {
                    
                    String stringResults = networkClient.sendRequest(getApplicationContext(), urlString, method, params, null);                    
                    final String[] stringLines = stringResults.split("\n");

                    handler.post(new Runnable(){
                            public void run() {

                                // The reply uses the same line and tab format as the user list;
                                // only SERVER_STATUS and SEND_STATUS lines are acted on.
                                if (!stringLines[0].startsWith("ERR") && stringLines[0].startsWith("REFRESH_TIME")) {

                                    for (String line : stringLines) {
                                        String[] parts = line.split("\t");

                                        if (parts.length > 0) {
                                            
                                            if (parts[0].startsWith("SERVER_STATUS")) {

                                                int status = Integer.parseInt(parts[1].trim());
                                                if (status == 0) {

                                                    // server error detected
                                                    currentToast = Toast.makeText(getApplicationContext(), R.string.connect_error, Toast.LENGTH_LONG);
                                                    currentToast.show();                                                    
                                                }
                                            }
                                            
                                            if (parts[0].startsWith("SEND_STATUS")) {

                                                // The second field of SEND_STATUS is shown as the
                                                // toast text as received.
                                                currentToast = Toast.makeText(getApplicationContext(), parts[1], Toast.LENGTH_LONG);
                                                currentToast.show();
                                            }
                                        }
                                    }
                                }

                                try {
                                    // The spinner is cancelled after any reply, including one that
                                    // was not understood.
                                    if (progressDialog.isShowing()) progressDialog.cancel();
                                } catch (Exception e) {
                                    // ignore
                                }
                            }
                    });
                }
        }).start();
    }

    public void openUserInfo(String nick) {

        Intent intent = new Intent(this, userinfoActivity.class);
        // The nickname is appended to the URI path as given; userinfoActivity reads it from the
        // data URI.
        intent.setData(Uri.parse("view://user_nick/"+nick));
        startActivity(intent);
    }

    // hides the help picture after a delay (for first run)
    private class HelpTimerTask extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs on the timer's own thread, so hiding the image is posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                    public void run() {

                        onHelpImageClick(null);
                    }
            });
        }
    }
}
