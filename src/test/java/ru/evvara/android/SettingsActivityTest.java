/*
 * Tests the settings screen by tapping its preference rows, answering the dialogs they open and
 * clicking its menu items. It then checks the stored preferences, the rows' summaries and the
 * toasts. Row taps and dialog buttons take effect only once the main looper is idled, which the
 * helpers do after each step. The password check goes to the local server and is awaited.
 */
package ru.evvara.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.evvara.android.informer.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    // taps the preference's row; the dialog it opens, if any
    private static AlertDialog tap(settingsActivity activity, String key) {
        // Finds the row by identity in the root adapter, because a preference's list position is
        // not known in advance; the click passes no view.
        ListAdapter rows = activity.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == activity.findPreference(key)) activity.getListView().performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();  // the dialog's window is attached
        // When the tap opens no dialog, as for a checkbox, this is whatever dialog was shown last,
        // and callers ignore it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void type(settingsActivity activity, String key, String text) {
        AlertDialog dialog = tap(activity, key);
        ((EditTextPreference) activity.findPreference(key)).getEditText().setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void choose(settingsActivity activity, String key, int item) {
        // Picks the list dialog's entry by index.
        shadowOf(tap(activity, key)).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void preferencesAreKept() {
        TestServer.logIn("someone", "secret1");
        settingsActivity activity = Robolectric.buildActivity(settingsActivity.class).setup().get();
        // The interval summary reads 60 before anything is chosen.
        assertEquals("60", activity.findPreference("update_type").getSummary());

        // Entry 2 of the interval list stores 300, and the summary follows the stored value.
        choose(activity, "update_type", 2);
        assertEquals("300", prefs.getString("update_type", null));
        assertEquals("300", activity.findPreference("update_type").getSummary());
        choose(activity, "sort_type", 2);
        assertEquals(activity.getString(R.string.sort_types_sex), prefs.getString("sort_type", null));
        assertEquals(activity.getString(R.string.sort_types_sex), activity.findPreference("sort_type").getSummary());
        // A tap flips the beep checkbox. The true default in the check means false must actually
        // be stored.
        tap(activity, "alert_beep");
        assertFalse(prefs.getBoolean("alert_beep", true));

        type(activity, "user_login", "другой");
        assertEquals("другой", prefs.getString("user_login", null));
        assertEquals("другой", activity.findPreference("user_login").getSummary());
        // Changing the login also clears the stored password to an empty string.
        assertEquals("", prefs.getString("user_password", null));
    }

    @Test
    public void passwordIsCheckedByServer() throws Exception {
        String nick = TestServer.register("secret1", 1);
        // An empty stored password, so the first typed password is the change under test.
        TestServer.logIn(nick, "");
        settingsActivity activity = Robolectric.buildActivity(settingsActivity.class).setup().get();

        type(activity, "user_password", "secret1");
        TestServer.await(() -> activity.getString(R.string.auth_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("secret1", prefs.getString("user_password", null));
        // The seven-character password is shown as eight stars, so the summary does not give away
        // its length.
        assertEquals("********", activity.findPreference("user_password").getSummary());

        type(activity, "user_password", "wrong12");
        TestServer.await(() -> activity.getString(R.string.auth_error).equals(ShadowToast.getTextOfLatestToast()));
        // A refused password is cleared, and the row's summary shows the error text.
        assertEquals("", prefs.getString("user_password", null));
        assertEquals(activity.getString(R.string.password_error), activity.findPreference("user_password").getSummary());
    }

    @Test
    public void menuClearsCacheAlarmClockIgnoreListAndCredentials() throws Exception {
        TestServer.logIn("someone", "secret1");
        prefs.edit().putString("alerting_alarms", " anna bob ").putString("ignore_list", " eve ").commit();
        settingsActivity activity = Robolectric.buildActivity(settingsActivity.class).setup().get();
        File cache = activity.getExternalCacheDir();
        // Two files of 3000 and 2500 bytes make 5500 bytes, about 5.4 KB, reported as 5 КБ with
        // the count 2.
        Files.write(new File(cache, "a").toPath(), new byte[3000]);
        Files.write(new File(cache, "b").toPath(), new byte[2500]);

        shadowOf(activity).clickMenuItem(R.id.delete_cache);
        assertEquals(activity.getString(R.string.cache_deleted) + " 2 (5 КБ)", ShadowToast.getTextOfLatestToast());
        assertEquals(0, cache.listFiles().length);

        shadowOf(activity).clickMenuItem(R.id.delete_alarmclock);
        assertEquals(activity.getString(R.string.alarms_deleted), ShadowToast.getTextOfLatestToast());
        // The alarm and ignore lists are reset to a single space, not to an empty string.
        assertEquals(" ", prefs.getString("alerting_alarms", null));
        shadowOf(activity).clickMenuItem(R.id.delete_ignore);
        assertEquals(activity.getString(R.string.ignores_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(" ", prefs.getString("ignore_list", null));

        // Clearing credentials empties both stored values and closes the screen.
        shadowOf(activity).clickMenuItem(R.id.clearauth);
        assertEquals(activity.getString(R.string.auth_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("user_login", null));
        assertEquals("", prefs.getString("user_password", null));
        assertTrue(activity.isFinishing());
    }
}
