/*
 * Preferences screen that keeps each entry's summary in step with its value and offers menu
 * actions to clear the cache, credentials, alarms and ignore list. It also verifies a newly
 * entered password against the server. onPreferenceChange routes password edits to checkPassword,
 * which builds a checkpass POST and starts PassCheckTask on a background thread.
 * PassCheckResultHandler then closes the static progressDialog and shows the outcome through
 * lastToast. Changing the login blanks the password preference.
 */
package ru.evvara.android;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import ru.evvara.android.informer.R;

public class settingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
    static Toast lastToast;
    static ProgressDialog progressDialog;
    AppUtils api;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        api=new AppUtils();

        progressDialog=new ProgressDialog(this);

        ListPreference updateTypeList=(ListPreference) findPreference(getString(R.string.update_type));
        updateTypeList.setSummary(updateTypeList.getEntry());
        updateTypeList.setOnPreferenceChangeListener(this);

        ListPreference sortTypeList=(ListPreference) findPreference(getString(R.string.sort_type));
        sortTypeList.setSummary(sortTypeList.getEntry());
        sortTypeList.setOnPreferenceChangeListener(this);

        EditTextPreference user_login=(EditTextPreference) findPreference(getString(R.string.user_login));
        user_login.setSummary(user_login.getText());
        user_login.setOnPreferenceChangeListener(this);

        EditTextPreference user_password=(EditTextPreference) findPreference(getString(R.string.user_password));
        // The password summary is masked whenever the screen opens, whatever value is stored.
        user_password.setSummary("********");
        user_password.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId()==R.id.delete_cache)
        {
            // files stays null when there is no external cache directory or listing fails; the
            // loop is then skipped and 0 files are reported.
            File[] files=null;
            File cacheFolder=getApplicationContext().getExternalCacheDir();
            if(cacheFolder!=null)
            {
                files=cacheFolder.listFiles();
            }
            int deleted=0;
            long usedSpace=0;

            if(files!=null)
            {
                for(File f : files)
                {
                    // Sizes are summed before deleting, including files whose delete fails. The
                    // toast shows whole kilobytes, so 3000 bytes prints 2.
                    usedSpace+=f.length();
                    if(f.delete())
                    {
                        deleted+=1;
                    }
                }
            }

            lastToast=Toast.makeText
            (
                this,
                getString(R.string.cache_deleted)+" "+deleted+" ("+usedSpace/1024+" "+getString(R.string.kilobytes)+")",
                Toast.LENGTH_LONG
            );
            lastToast.show();

            return true;
        }
        else if(item.getItemId()==R.id.clearauth)
        {
            SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(this);
            // Clearing stores empty strings rather than removing the keys.
            preferences.edit().putString(getString(R.string.user_login), "").apply();
            preferences.edit().putString(getString(R.string.user_password), "").apply();

            lastToast=Toast.makeText(this, getString(R.string.auth_deleted), Toast.LENGTH_LONG);
            lastToast.show();

            this.finish();
            return true;
        }
        else if(item.getItemId()==R.id.delete_alarmclock)
        {
            SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(this);
            // The alarms and ignore list are reset to a single space rather than an empty string.
            preferences.edit().putString(getString(R.string.alerting_alarms), " ").apply();

            lastToast=Toast.makeText(this, getString(R.string.alarms_deleted), Toast.LENGTH_SHORT);
            lastToast.show();

            return true;
        }
        else if(item.getItemId()==R.id.delete_ignore)
        {
            SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(this);
            preferences.edit().putString(getString(R.string.ignore_list), " ").apply();

            lastToast=Toast.makeText(this, getString(R.string.ignores_deleted), Toast.LENGTH_SHORT);
            lastToast.show();

            return true;
        }

        return false;
    }

    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // The method always returns true, so the new password is saved before the server check
        // finishes; on failure PassCheckResultHandler blanks it again.
        if (preference.getKey().equals(getString(R.string.user_password)))
        {
            if (newValue.toString().length() > 0)
            {
                preference.setSummary("********");
            }
            else
            {
                preference.setSummary("");
            }
            checkPassword((String) newValue);
        }
        else
        {
            if (preference.getKey().equals(getString(R.string.user_login)))
            {
                EditTextPreference user_password = (EditTextPreference) findPreference(getString(R.string.user_password));
                user_password.setText("");
                user_password.setSummary("");
            }
            if (preference instanceof ListPreference)
            {
                ListPreference list = (ListPreference) preference;
                // List summaries show the entry label matching the new value instead of the stored
                // value itself.
                preference.setSummary(list.getEntries()[list.findIndexOfValue((String) newValue)]);
            }
            else
            {
                preference.setSummary((CharSequence) newValue);
            }
        }

        return true;
    }

    /**
     * Builds the checkpass request from the saved login and the given password: lowercased with
     * the default locale, passed through windows-1251, then through api.md5. An empty argument
     * falls back to the stored password. It returns without a request when the login is empty.
     */
    public void checkPassword(String password)
    {
        EditTextPreference user_login=(EditTextPreference) findPreference(getString(R.string.user_login));
        String login=user_login.getText().trim();

        EditTextPreference user_password=(EditTextPreference) findPreference(getString(R.string.user_password));

        String escaped_login=null;
        String escaped_password=null;

        try
        {
            if(password.length()==0)
            {
                // The round trip through windows-1251 bytes replaces characters that charset
                // cannot hold before api.md5 receives the string.
                escaped_password=api.md5(new String(user_password.getText().trim().toLowerCase(Locale.getDefault()).getBytes("windows-1251"), "windows-1251"));
            }
            else
            {
                escaped_password=api.md5(new String(password.trim().toLowerCase(Locale.getDefault()).getBytes("windows-1251"), "windows-1251"));
            }
        }
        catch(UnsupportedEncodingException ignored)
        {
        }

        if(login.length()==0)
        {
            return;
        }

        try
        {
            escaped_login=URLEncoder.encode(login, "windows-1251");
        }
        catch(UnsupportedEncodingException e)
        {
            finish();
        }

        progressDialog.setMessage(getString(R.string.pass_checking));
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        String checkURL=getString(R.string.mobile_informer_URL);
        String checkData="c=checkpass&id="+getString(R.string.mobile_informer_GUID)+"&user_login="+escaped_login+"&user_password="+escaped_password;

        // Bound to the UI thread so PassCheckResultHandler runs there.
        Handler handler=new Handler();
        (new Thread(new PassCheckTask(this, checkURL, checkData, handler, user_password))).start();
    }
}
