/*
 * Tests the registration screen against the local server. The form is filled and its button
 * tapped. Local checks are read from the toast shown at once, and server answers are awaited. A
 * successful registration must store the nick and password, return to the log-in screen, and leave
 * a user the server accepts. Refusals must keep the screen open and store nothing.
 */
package ru.evvara.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.evvara.android.informer.R;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Built fresh before each test, so each test starts with an empty form.
     */
    private registerActivity activity;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        activity = Robolectric.buildActivity(registerActivity.class).setup().get();
    }

    // fills the form, taps the button; the toast shown at once, if any
    private String register(String nick, String email, String name, String password) {
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.edit_login)).setText(nick);
        ((EditText) activity.findViewById(R.id.edit_email)).setText(email);
        ((EditText) activity.findViewById(R.id.edit_name)).setText(name);
        ((EditText) activity.findViewById(R.id.edit_password)).setText(password);
        activity.findViewById(R.id.register_button).performClick();
        // Toasts were reset above, so this is null when the input passed the local checks and only
        // a request was started.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void registerKeepsCredentialsAndReturnsToLogIn() throws Exception {
        // A nick taken from the clock keeps repeated runs against the same server from colliding.
        String nick = "r" + System.nanoTime() % 100000000;
        ((Spinner) activity.findViewById(R.id.edit_sex)).setSelection(2);
        // Sex position 2 is expected back from uinfo as USER_SEX 3. The Cyrillic password also
        // exercises the encoding on both sides.
        register(nick, nick + "@mail.example", "Ольга", "пароль7");
        TestServer.await(activity::isFinishing);

        assertEquals(activity.getString(R.string.registered), ShadowToast.getTextOfLatestToast());
        assertEquals(authActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(nick, prefs.getString("user_login", null));
        assertEquals("пароль7", prefs.getString("user_password", null));
        // The server accepts the md5 of the lowercased password for the new nick.
        assertTrue(TestServer.call("c=checkpass&user_login=" + nick + "&user_password=" + TestServer.md5("пароль7")).contains("CHECK_PASS\t1"));
        String info = TestServer.call("c=uinfo&n=" + nick);
        assertTrue(info, info.contains("USER_NAME\tОльга") && info.contains("USER_SEX\t3"));
    }

    @Test
    public void fieldChecksAndTakenNickSaySo() throws Exception {
        // A blank nick counts as missing, while one letter and seventeen letters are both refused
        // as incorrect.
        assertEquals(activity.getString(R.string.input_nick), register(" ", "a@b.example", "Имя", "secret1"));
        assertEquals(activity.getString(R.string.incorrect_nick), register("x", "a@b.example", "Имя", "secret1"));
        assertEquals(activity.getString(R.string.incorrect_nick), register("abcdefghijklmnopq", "a@b.example", "Имя", "secret1"));
        assertEquals(activity.getString(R.string.input_email), register("nick", "", "Имя", "secret1"));
        assertEquals(activity.getString(R.string.incorrect_email), register("nick", "a@b", "Имя", "secret1"));
        assertEquals(activity.getString(R.string.input_name), register("nick", "a@b.example", "", "secret1"));
        // Five characters is too short for a password.
        assertEquals(activity.getString(R.string.incorrect_password), register("nick", "a@b.example", "Имя", "12345"));

        String taken = TestServer.register("secret1", 1);
        register(taken, "other@mail.example", "Имя", "secret1");
        // The server's refusal names the nick and arrives after the request, hence the wait.
        TestServer.await(() -> ("Ник " + taken + " уже занят").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // Nothing is stored when registration is refused.
        assertNull(prefs.getString("user_login", null));

        // a refusal whose reason is empty shows the screen's own text
        String[] refused = {"REFRESH_TIME\t10", "SERVER_STATUS\t1", "REG_STATUS\t1", "REG_ERROR\t"};
        // Feeds the handlers a fixed answer whose error field is empty, with no request sent.
        NickCheckTask task = new NickCheckTask(activity, null, null, null, null, prefs, taken, "secret1", activity);
        new NickCheckResultHandler(task, refused).run();
        // The check handler falls back to nick_not_checked when the reason is empty.
        assertEquals(activity.getString(R.string.nick_not_checked), ShadowToast.getTextOfLatestToast());
        new RegisterResultHandler(new RegisterRequestTask(new NickCheckResultHandler(task, refused), null), refused).run();
        // The result handler falls back to not_registered.
        assertEquals(activity.getString(R.string.not_registered), ShadowToast.getTextOfLatestToast());
    }
}
