/*
 * Robolectric tests of the log-in screen against the running TestServer: a successful log-in, the
 * two refusals, and forgetting saved credentials. The enter helper types into both fields and
 * presses the button. Results that depend on the server are waited for with TestServer.await,
 * while checks that need no server are made right after the click.
 */
package ru.evvara.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.evvara.android.informer.R;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    private static void enter(authActivity activity, String nick, String password) {
        ((EditText) activity.findViewById(R.id.edit_login)).setText(nick);
        ((EditText) activity.findViewById(R.id.edit_password)).setText(password);
        activity.findViewById(R.id.auth_button).performClick();
    }

    @Test
    public void logInStartsSessionAndOpensChat() throws Exception {
        // A new user with a known password, which the log-in below must match.
        String nick = TestServer.register("secret1", 1);
        authActivity activity = Robolectric.buildActivity(authActivity.class).setup().get();
        enter(activity, nick, "secret1");
        // The screen finishes only after the server answers, so the test waits for that rather
        // than for a fixed delay.
        TestServer.await(activity::isFinishing);

        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(chatActivity.class.getName(), chat.getComponent().getClassName());
        // Besides opening the chat, a log-in must ask informerService for a fresh list through an
        // UPDATE broadcast.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "ACTION_MAIN_SERVICE".equals(i.getAction()) && "UPDATE".equals(i.getStringExtra("MAIN_SERVICE"))));
        assertEquals(nick, prefs.getString("user_login", null));
        assertEquals("secret1", prefs.getString("user_password", null));
        // The session time is stored in whole seconds, so it is compared with the clock divided by
        // 1000, with a minute of slack.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - prefs.getInt("chat_session_time", 0)) < 60);
        assertNotNull(prefs.getString("chat_usernum", null));
        String session = prefs.getString("chat_session", null);
        // The stored session must work on the server: its stream answers OK and contains this
        // user's join line.
        String stream = TestServer.call("c=chatstream&ul=" + nick + "&up=" + TestServer.md5("secret1") + "&s=" + session + "&t=0&lid=0");
        assertTrue(stream, stream.contains("MESSAGES_STATUS\tOK") && stream.contains("\tjoin\t" + nick + "\t"));
    }

    @Test
    public void emptyFieldAndWrongPasswordSaySo() throws Exception {
        String nick = TestServer.register("secret1", 2);
        authActivity activity = Robolectric.buildActivity(authActivity.class).setup().get();
        // A password of a single space counts as empty and is refused at once with a toast, with
        // no server call to wait for.
        enter(activity, nick, " ");
        assertEquals(activity.getString(R.string.auth_check_need), ShadowToast.getTextOfLatestToast());

        enter(activity, nick, "wrong12");
        // The toast shows the server's own refusal text.
        TestServer.await(() -> "Неверный пароль".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // After a refusal the button is enabled again, no screen opens, and nothing is saved.
        assertTrue(activity.findViewById(R.id.auth_button).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", prefs.getString("user_login", ""));
    }

    @Test
    public void forgetCredentialsFromAuthMenu() {
        // Credentials are saved first, so the menu item has something to clear.
        TestServer.logIn("someone", "secret1");
        authActivity activity = Robolectric.buildActivity(authActivity.class).setup().get();
        TestServer.click(TestServer.menu(activity, activity.findViewById(R.id.top_button_menu), 0), R.string.clear_auth);

        assertEquals("", prefs.getString("user_login", null));
        assertEquals("", prefs.getString("user_password", null));
        assertEquals(activity.getString(R.string.auth_deleted), ShadowToast.getTextOfLatestToast());
        // Clearing leaves empty strings instead of removing the keys, and then closes the screen.
        assertTrue(activity.isFinishing());
    }
}
