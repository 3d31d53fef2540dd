/*
 * Login screen that prefills saved credentials, collects a login and password, and hands them to a
 * LoginTask on a new thread, which calls checkPassword and then startSession. Both server calls
 * POST the app id and a password digest, then read a reply made of newline-separated,
 * tab-separated key/value lines whose first line must begin with REFRESH_TIME. The fields login,
 * password, session, userNum and errorMessage are shared: the UI thread writes them, the worker
 * reads and rewrites them, and LoginResultTask reads them afterwards.
 */
package ru.evvara.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import ru.evvara.android.informer.R;

public class authActivity extends Activity {

    /**
     * Static, so LoginResultTask can set it without an activity instance; it holds the most
     * recently created toast.
     */
    static Toast lastToast;
    /**
     * Created in onCreate, shown by onAuthClick and cancelled by LoginResultTask.
     */
    ProgressDialog progressDialog;

    private AppUtils apiClient;

    /**
     * Set by loadSettings and onAuthClick, then read on the worker thread by checkPassword and
     * startSession.
     */
    String login = null;
    String password = null;
    /**
     * startSession clears session and fills session and userNum from the reply, and
     * LoginResultTask then persists both.
     */
    String session = null;
    String userNum = null;
    /**
     * Text that LoginResultTask shows on failure, set by the two server calls; a later matching
     * reply line replaces an earlier one.
     */
    String errorMessage = null;

    /**
     * Login and password fall back to an empty string when missing, so later length() checks get a
     * string, while session and user number stay null when nothing was saved.
     */
    private void loadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        login = prefs.getString(getString(R.string.user_login), "");
        password = prefs.getString(getString(R.string.user_password), "");
        session = prefs.getString(getString(R.string.chat_session), null);
        Log.i("SETTINGS", "SET current_session = " + session);
        userNum = prefs.getString(getString(R.string.chat_usernum), null);
        Log.i("SETTINGS", "SET current_usernum = " + userNum);
    }

    /**
     * Asks the server whether the login and password match. Returns true only when the reply's
     * first line starts with REFRESH_TIME and no SERVER_STATUS or CHECK_PASS line carries 0. An
     * empty login returns false with no request and leaves errorMessage unchanged.
     */
    public boolean checkPassword() {
        if (login.length() == 0) return false;
        String md5 = null;
        String login_urlencoded = null;
        try {
            // The password is lower-cased with the default locale, encoded to and decoded from
            // windows-1251, then given to apiClient.md5. The login is URL-encoded in the same
            // charset, and if that charset is not supported the method returns false.
            md5 = apiClient.md5(new String(password.toLowerCase(Locale.getDefault()).getBytes("windows-1251"), "windows-1251"));
            login_urlencoded = URLEncoder.encode(login, "windows-1251");
        } catch (UnsupportedEncodingException e)
        {
            return false;
        }

        String server_url = getString(R.string.mobile_informer_URL);
        String request_params = "c=checkpass&id=" + getString(R.string.mobile_informer_GUID) + "&user_login=" + login_urlencoded + "&user_password=" + md5;
        String result = apiClient.sendRequest(getApplicationContext(), server_url, "POST", request_params, null);

        boolean error_flag;

        String[] result_lines = result.split("\n");

        // A reply is only parsed when its first line starts with REFRESH_TIME; anything else
        // counts as a connection error. errorMessage is preset to the generic auth error, so a
        // rejection without CHECK_TEXT still has text to show.
        if (!result_lines[0].startsWith("ERR") && result_lines[0].startsWith("REFRESH_TIME")) {
            errorMessage = getString(R.string.auth_error);
            error_flag = false;

            for (int i = 0; i < result_lines.length; ++i) {

                String value = result_lines[i];
                String[] items = value.split("\t");
                // Lines without a tab-separated value, blank ones included, are skipped. A
                // non-numeric status value throws NumberFormatException out of the method.
                if (items.length<=1) continue;

                // Example: the lines REFRESH_TIME\t60, SERVER_STATUS\t1, CHECK_PASS\t0 and
                // CHECK_TEXT\tWrong login set error_flag at CHECK_PASS, and the method returns
                // false with errorMessage "Wrong login".
                if (items[0].startsWith("SERVER_STATUS")) {
                    if (Integer.parseInt(items[1].trim()) == 0)
                    {
                        errorMessage = getString(R.string.connect_error);
                        error_flag = true;
                    }
                }

                // a zero CHECK_PASS means the password was rejected
                if (!error_flag && items[0].startsWith("CHECK_PASS")) {
                    if (Integer.parseInt(items[1].trim()) == 0)
                    {
                        error_flag = true;
                    }
                }

                // CHECK_TEXT is taken whatever the flag, so when it follows SERVER_STATUS it
                // replaces the connection error message too.
                if (items[0].startsWith("CHECK_TEXT")) {
                    errorMessage = items[1].trim();
                }

            }
        } else {
            errorMessage = getString(R.string.connect_error);
            error_flag = true;
        }

        return !error_flag;
    }

    /**
     * Opens a chat session with the same credentials plus the stored user number, filling session,
     * userNum and the refresh time from the reply. Returns true only when the first line starts
     * with REFRESH_TIME and no SERVER_STATUS or SESSION_STATUS line is 0. session is cleared
     * first, so after a failure it stays null unless a SESSION_HASH line came before the failing
     * status.
     */
    public boolean startSession() {
        String session_refresh_time = null;
        session = null;
        // An empty login returns false without a request.
        if (login.length() == 0) return false;
        String md5 = null;
        String login_urlencoded = null;
        try {
            md5 = apiClient.md5(new String(password.toLowerCase(Locale.getDefault()).getBytes("windows-1251"), "windows-1251"));
            login_urlencoded = URLEncoder.encode(login, "windows-1251");
        } catch (UnsupportedEncodingException e)
        {
            return false;
        }

        String server_url = getString(R.string.mobile_informer_URL);
        // When no user number was stored, userNum is null and string concatenation sends num=null.
        String request_params = "c=sessionstart&id=" + getString(R.string.mobile_informer_GUID) + "&num=" + userNum + "&ul=" + login_urlencoded + "&up=" + md5;
        String result = apiClient.sendRequest(getApplicationContext(), server_url, "POST", request_params, null);

        boolean error_flag;

        String[] result_lines = result.split("\n");

        // A bad first line here sets no errorMessage, so the text left by checkPassword is the one
        // shown.
        if (!result_lines[0].startsWith("ERR") && result_lines[0].startsWith("REFRESH_TIME")) {
            error_flag = false;

            for (int i = 0; i < result_lines.length; ++i) {

                String value = result_lines[i];
                String[] items = value.split("\t");
                if (items.length<=1) continue;

                if (items[0].startsWith("SERVER_STATUS")) {
                    if (Integer.parseInt(items[1].trim()) == 0)
                    {
                        errorMessage = getString(R.string.connect_error);
                        error_flag = true;
                    }
                }

                // a zero SESSION_STATUS means the session was refused
                if (!error_flag && items[0].startsWith("SESSION_STATUS")) {
                    if (Integer.parseInt(items[1].trim()) == 0)
                    {
                        error_flag = true;
                    }
                }

                if (items[0].startsWith("SESSION_ERROR")) {
                    errorMessage = items[1].trim();
                }

                // The hash, user number and refresh time are only taken while no error has been
                // flagged, so lines after a zero status are ignored for them.
                if (!error_flag && items[0].startsWith("SESSION_HASH")) {
                    session = items[1].trim();
                }

                if (!error_flag && items[0].startsWith("SESSION_USERNUM")) {
                    userNum = items[1].trim();
                }

                // Reaching this loop means the first line starts with REFRESH_TIME, so that line
                // supplies this value when it has a tab-separated field; later REFRESH_TIME lines
                // overwrite it.
                if (!error_flag && items[0].startsWith("REFRESH_TIME")) {
                    session_refresh_time = items[1].trim();
                }
            }
        } else {
            error_flag = true;
        }

        // The ping is sent only after a successful parse that found a refresh time, and its
        // response is not read.
        if (session_refresh_time!=null && !error_flag){
            // report the refresh time back to the server
            server_url = getString(R.string.mobile_informer_URL) + "?c=ping&id=" + getString(R.string.mobile_informer_GUID) + "&s=" + session + "&time=" + session_refresh_time;
            apiClient.sendRequest(getApplicationContext(), server_url, "GET", null, null);
        }

        return !error_flag;
    }

    /**
     * Reached from the login button and from Enter on either field, where view is null; the
     * parameter is not used.
     */
    public void onAuthClick(View view) {

        final Button button = (Button)findViewById(R.id.auth_button);
        // Stays disabled until the validation branch below or LoginResultTask re-enables it, which
        // stops a second login from starting while one runs.
        button.setEnabled(false);

        final EditText editLogin = (EditText)findViewById(R.id.edit_login);
        login = editLogin.getText().toString().trim();

        final EditText editPassword = (EditText)findViewById(R.id.edit_password);
        password = editPassword.getText().toString().trim();

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editLogin.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(editPassword.getWindowToken(), 0);

        // Both fields were trimmed, so input made only of whitespace counts as empty and shows a
        // hint without contacting the server.
        if (login == null || login.length() == 0 || password == null || password.length() == 0) {
            lastToast = Toast.makeText(getApplicationContext(), getString(R.string.auth_check_need), Toast.LENGTH_SHORT);
            lastToast.show();
            button.setEnabled(true);
            return;
        }

        progressDialog.setMessage(getString(R.string.pass_checking));
        // Cancelable, so the user can dismiss the dialog; the login thread keeps running and still
        // posts its result.
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Created on the UI thread, so the result LoginTask posts through it runs where views can
        // be touched.
        final Handler handler = new Handler();
        // The activity is passed both as the source of fields and server calls and as the screen
        // to finish.
        new Thread(new LoginTask(this, prefs, handler, this, button)).start();
    }

    public void onBackClick(View view) {
        finish();
    }

    public void onRegisterClick(View view) {
        Intent registerIntent = new Intent(this, registerActivity.class);
        startActivity(registerIntent);
        finish();
    }

    /**
     * Order matters here. The layout is set before any findViewById, apiClient and progressDialog
     * exist before a click can use them, and loadSettings runs before its values fill the fields
     * and decide which buttons show.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.auth);

        apiClient = new AppUtils();

        progressDialog = new ProgressDialog(this);

        loadSettings();

        EditText editLogin = (EditText)findViewById(R.id.edit_login);
        editLogin.setText(login);
        EditText editPassword = (EditText)findViewById(R.id.edit_password);
        editPassword.setText(password);

        // Enter on either field submits like the login button; only key-down is handled, so one
        // press does not start two logins.
        editLogin.setOnKeyListener(new EditText.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {

                        if (event.getAction() == KeyEvent.ACTION_DOWN   &&
                                keyCode == KeyEvent.KEYCODE_ENTER) {
                            authActivity.this.onAuthClick(null);

                            return true;
                        }

                        return false;
                    }
        });

        editPassword.setOnKeyListener(new EditText.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN   &&
                                keyCode == KeyEvent.KEYCODE_ENTER) {
                            authActivity.this.onAuthClick(null);

                            return true;
                        }

                        return false;
                    }
        });

        final TextView registerButton = (TextView)findViewById(R.id.register_button);
        final TextView profileButton = (TextView)findViewById(R.id.profile_button);

        TextView menuButton = (TextView)findViewById(R.id.top_button_menu);
        menuButton.setOnCreateContextMenuListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.showContextMenu();
            }
        });

        // With stored credentials, the profile button replaces the register button and opens the
        // profile menu on click. Without them it stays hidden and gets no menu listener.
        if (login.length() > 0 && password.length() > 0) {

            registerButton.setVisibility(View.INVISIBLE);
            profileButton.setVisibility(View.VISIBLE);

            profileButton.setOnCreateContextMenuListener(this);
            profileButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    v.showContextMenu();
                }
            });

        } else {
            registerButton.setVisibility(View.VISIBLE);
            profileButton.setVisibility(View.INVISIBLE);
        }

        TextView txt = (TextView)findViewById(R.id.textAuthView);
        // The layout text is parsed as HTML and given a link movement method so that its links can
        // be tapped.
        txt.setText(Html.fromHtml(txt.getText().toString(), null, null), TextView.BufferType.SPANNABLE);
        txt.setLinksClickable(true);
        txt.setMovementMethod(LinkMovementMethod.getInstance());
     }

    /**
     * Builds the menu for whichever of the two buttons opened it. Every profile item opens another
     * screen and closes this one.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        if (v.getId() == R.id.profile_button)
        {
            final Activity a = this;
            
            menu.setHeaderIcon(R.drawable.smile_small);
            menu.setHeaderTitle(getString(R.string.my_profile));
            menu.add(getString(R.string.my_profile_menu_1)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {

                    Intent intent = new Intent(getApplicationContext(), userinfoActivity.class);
                    // The user page is addressed by the saved login in a view URI.
                    intent.setData(Uri.parse("view://user_nick/" + login));
                    authActivity.this.startActivity(intent);
                    a.finish();

                    return true;

                }
            });
            menu.add(getString(R.string.my_profile_menu_2)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {

                    Intent intent = new Intent(getApplicationContext(), profileActivity.class);
                    authActivity.this.startActivity(intent);
                    a.finish();

                    return true;

                }
            });
            menu.add(getString(R.string.my_profile_menu_3)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {

                    Intent intent = new Intent(getApplicationContext(), photoActivity.class);
                    authActivity.this.startActivity(intent);
                    a.finish();

                    return true;

                }
            });
            menu.add(getString(R.string.my_profile_menu_4)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {

                    Intent intent = new Intent(getApplicationContext(), photoActivity.class);
                    // Opens the same photo screen as the previous item, with an upload URI as its
                    // data.
                    intent.setData(Uri.parse("photo://upload/"));
                    authActivity.this.startActivity(intent);
                    a.finish();

                    return true;

                }
            });
        }

        if (v.getId() == R.id.top_button_menu)
        {
            menu.setHeaderIcon(R.drawable.smile_small);
            menu.setHeaderTitle(getString(R.string.additional_menu));

            menu.add(getString(R.string.chat_messages)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {

                    Intent intent = new Intent(getApplicationContext(), lastmeActivity.class);
                    intent.setData(Uri.parse("action://update/"));
                    // Unlike the other items, this one leaves the login screen open.
                    authActivity.this.startActivity(intent);

                    return true;

                }
            });
            final Activity a = this;
            menu.add(getString(R.string.clear_auth)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {

                    // Only the login and password are blanked; the stored session, user number and
                    // session time are left as they were.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    prefs.edit().putString(getString(R.string.user_login), "").apply();
                    prefs.edit().putString(getString(R.string.user_password), "").apply();

                    lastToast = Toast.makeText(getApplicationContext(), getString(R.string.auth_deleted), Toast.LENGTH_LONG);
                    lastToast.show();

                    a.finish();

                    return true;

                }
            });
        }
    }
}
