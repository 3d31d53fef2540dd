/*
 * Registration screen that collects nickname, e-mail, name, password and sex, validates them
 * locally and launches the asynchronous check-then-register chain. validateAndRegister encodes the
 * fields, shows the static progressDialog and starts NickCheckTask on a new thread, passing both
 * the check URL and the prepared register form. NickCheckResultHandler and RegisterResultHandler
 * later close that dialog and replace lastToast through the static fields. Both statics are
 * reassigned in every onCreate, so the handlers act on the dialog of the most recently created
 * instance.
 */
package ru.evvara.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ru.evvara.android.informer.R;

public class registerActivity extends Activity
{
    /**
     * Shared with the result handlers, which overwrite it with each new toast they show.
     */
    static Toast lastToast;
    static ProgressDialog progressDialog;
    AppUtils api;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        api=new AppUtils();

        progressDialog=new ProgressDialog(this);

        final EditText loginField=(EditText) findViewById(R.id.edit_login);
        final EditText passwordField=(EditText) findViewById(R.id.edit_password);
        Spinner sexSpinner=(Spinner) findViewById(R.id.edit_sex);

        // Trimming on focus loss keeps the visible field in step with the trimmed value that
        // validateAndRegister sends.
        loginField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(!hasFocus)
                {
                    loginField.setText(loginField.getText().toString().trim());
                }
            }
        });

        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(!hasFocus)
                {
                    passwordField.setText(passwordField.getText().toString().trim());
                }
            }
        });

        sexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Recolours the spinner's displayed item view, its first child, each time a
                // selection is made.
                TextView textView=(TextView) parent.getChildAt(0);
                textView.setTextColor(getResources().getColor(R.color.main_text_color));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent){}
        });

        TextView infoView=(TextView) findViewById(R.id.textEmailView);
        // The layout text is parsed as HTML, so tags in the string resource render as styled
        // spans.
        infoView.setText(Html.fromHtml((String) infoView.getText(), null, null), TextView.BufferType.SPANNABLE);
    }

    public void onRegisterClick(View v)
    {
        Button button=(Button) findViewById(R.id.register_button);
        button.setEnabled(false);
        validateAndRegister();
        button.setEnabled(true);
    }

    public void onBackClick(View v)
    {
        this.finish();
    }

    /**
     * Checks run in order and stop at the first failure with its own toast: empty nick, nick
     * length outside 2 to 16 (for example 1 or 17 characters), empty e-mail, e-mail pattern, empty
     * name, then a password shorter than 6.
     */
    public void validateAndRegister()
    {
        EditText edit_login=(EditText) findViewById(R.id.edit_login);
        EditText edit_email=(EditText) findViewById(R.id.edit_email);
        EditText edit_name=(EditText) findViewById(R.id.edit_name);
        EditText edit_password=(EditText) findViewById(R.id.edit_password);
        Spinner edit_sex=(Spinner) findViewById(R.id.edit_sex);

        InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit_login.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(edit_email.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(edit_name.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(edit_password.getWindowToken(), 0);

        String login=edit_login.getText().toString().trim();
        String email=edit_email.getText().toString().trim();
        String name=edit_name.getText().toString().trim();
        String password=edit_password.getText().toString().trim();

        String login_escaped=null;
        String email_escaped=null;
        String name_escaped=null;
        String password_escaped=null;
        int sex=0;

        if(login.length()==0)
        {
            lastToast=Toast.makeText(getApplicationContext(), R.string.input_nick, Toast.LENGTH_LONG);
            lastToast.show();
            return;
        }

        if(login.length()<2||login.length()>16)
        {
            lastToast=Toast.makeText(getApplicationContext(), R.string.incorrect_nick, Toast.LENGTH_LONG);
            lastToast.show();
            return;
        }

        if(email.length()==0)
        {
            lastToast=Toast.makeText(getApplicationContext(), R.string.input_email, Toast.LENGTH_LONG);
            lastToast.show();
            return;
        }

        if(!email.matches("^[0-9A-Za-z_\\-.~]+@[0-9A-Za-z.\\-]+\\.[A-Za-z\\-]{2,}$"))
        {
            lastToast=Toast.makeText(getApplicationContext(), R.string.incorrect_email, Toast.LENGTH_LONG);
            lastToast.show();
            return;
        }

        if(name.length()==0)
        {
            lastToast=Toast.makeText(getApplicationContext(), R.string.input_name, Toast.LENGTH_LONG);
            lastToast.show();
            return;
        }

        if(password.length()<6)
        {
            lastToast=Toast.makeText(getApplicationContext(), R.string.incorrect_password, Toast.LENGTH_LONG);
            lastToast.show();
            return;
        }

        // Sex is 1 or 2 when the selected text equals the male or female string, and stays 0 for
        // any other item.
        if(edit_sex.getSelectedItem().toString().equals(getString(R.string.sex_male)))
        {
            sex=1;
        }
        else if(edit_sex.getSelectedItem().toString().equals(getString(R.string.sex_female)))
        {
            sex=2;
        }

        try
        {
            // These fields are percent-encoded from windows-1251 bytes. The password instead goes
            // as URL-safe Base64 of those bytes, trimmed because Base64.encodeToString without
            // NO_WRAP appends a newline.
            login_escaped=URLEncoder.encode(login, "windows-1251");
            email_escaped=URLEncoder.encode(email, "windows-1251");
            password_escaped=Base64.encodeToString(password.trim().getBytes("windows-1251"), Base64.URL_SAFE).trim();
            name_escaped=URLEncoder.encode(name, "windows-1251");
        }
        catch(UnsupportedEncodingException e)
        {
            finish();
        }

        progressDialog.setMessage(getString(R.string.nick_checking));
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        String registerURL=getString(R.string.mobile_informer_URL);
        // Nickname and e-mail go as query parameters of the check request. registerData is only
        // built here and is held by NickCheckTask for the later POST.
        String checkURL=getString(R.string.mobile_informer_URL)+"?c=regcheck&id="+getString(R.string.mobile_informer_GUID)+"&nick="+login_escaped+"&email="+email_escaped;
        String registerData="c=register&id="+getString(R.string.mobile_informer_GUID)+"&nick="+login_escaped+"&email="+email_escaped+"&passwd="+password_escaped+"&name="+name_escaped+"&sex="+sex;

        // Created on the UI thread so the check result is posted back to it.
        Handler handler=new Handler();
        SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(this);

        (new Thread(new NickCheckTask(this, checkURL, handler, registerURL, registerData, preferences, login, password, this))).start();
    }
}
