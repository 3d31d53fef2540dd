/*
 * Tests the profile screen against the local server. A user is registered and logged in through
 * TestServer, and the screen is built and filled from that user's info. Saves are driven by
 * filling the form and tapping save. They are then checked both in the toast and in the server's
 * uinfo and checkpass answers. Failing cases cover missing credentials, an unknown nick, local
 * field checks, server refusals, and the screen's fallback texts when the server gives no reason.
 */
package ru.evvara.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
public class ProfileActivityTest {

    /**
     * The same default preferences the app reads the stored log-in from; the tests check the saved
     * password here.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    private static EditText field(profileActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static int position(profileActivity activity, int id) {
        // Spinner checks compare selected positions, not the texts shown.
        return ((Spinner) activity.findViewById(id)).getSelectedItemPosition();
    }

    // the profile as the user opens it; waits for the form to be filled from uinfo
    private static profileActivity open() throws Exception {
        profileActivity activity = Robolectric.buildActivity(profileActivity.class).setup().get();
        // The email field fills only after the info answer, so a non-empty email means the whole
        // form is loaded.
        TestServer.await(() -> field(activity, R.id.edit_email).length() > 0);
        return activity;
    }

    // taps save; waits for the toast
    private static String save(profileActivity activity, String email, String name, String password) throws Exception {
        // Clearing earlier toasts comes first; otherwise the wait below would end at once on a
        // toast left by a previous save.
        ShadowToast.reset();
        field(activity, R.id.edit_email).setText(email);
        field(activity, R.id.edit_name).setText(name);
        field(activity, R.id.edit_password).setText(password);
        activity.findViewById(R.id.save_button).performClick();
        // Local checks toast at once while server answers come later, so waiting for any toast
        // covers both.
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void editProfileFromAuthMenu() throws Exception {
        String nick = TestServer.register("secret1", 1);
        String email = nick + "@mail.example";
        // Sets the profile on the server through the protocol. Cyrillic values are encoded in
        // windows-1251, and the month is sent by name.
        TestServer.call("c=saveuser&nick=" + nick + "&email=" + email + "&newpasswd=&passwd=" + TestServer.md5("secret1")
                + "&name=" + TestServer.enc("Анна") + "&bdd=15&bdy=1990&bdm=" + TestServer.enc("Май")
                + "&country=" + TestServer.enc("Казань") + "&skype=&icq=&vk=12345&phone=&homepage=&about=&sex=2");
        TestServer.logIn(nick, "secret1");
        authActivity auth = Robolectric.buildActivity(authActivity.class).setup().get();
        // Opens the profile through the log-in screen's context menu, as a user would, and checks
        // only the started intent. The form itself is built by open() below.
        TestServer.click(TestServer.menu(auth, auth.findViewById(R.id.profile_button), 0), R.string.my_profile_menu_2);
        Intent intent = shadowOf(auth).getNextStartedActivity();
        assertEquals(profileActivity.class.getName(), intent.getComponent().getClassName());

        profileActivity activity = open();
        assertEquals(email, field(activity, R.id.edit_email).getText().toString());
        assertEquals("Анна", field(activity, R.id.edit_name).getText().toString());
        assertEquals("Казань", field(activity, R.id.edit_country).getText().toString());
        assertEquals("12345", field(activity, R.id.edit_vk).getText().toString());
        // Sex 2 shows at position 2, day 15 at position 15, and month Май at 5. The year sits at
        // its offset from 1929, so 1990 is at 61.
        assertEquals(2, position(activity, R.id.edit_sex));
        assertEquals(15, position(activity, R.id.edit_birth_day));
        assertEquals(5, position(activity, R.id.edit_birth_month));
        assertEquals(1990 - 1929, position(activity, R.id.edit_birth_year));

        ((Spinner) activity.findViewById(R.id.edit_birth_day)).setSelection(3);
        // A successful save returns to the log-in screen and stores the new password locally as
        // well as on the server.
        assertEquals(activity.getString(R.string.saved), save(activity, email, "Мария", "newpass1"));
        assertTrue(activity.isFinishing());
        assertEquals(authActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("newpass1", prefs.getString("user_password", null));
        assertTrue(TestServer.call("c=checkpass&user_login=" + nick + "&user_password=" + TestServer.md5("newpass1")).contains("CHECK_PASS\t1"));
        String info = TestServer.call("c=uinfo&n=" + nick);
        // Sex position 2 comes back as USER_SEX 3, and the fields that were not edited keep the
        // values set above.
        assertTrue(info, info.contains("USER_NAME\tМария") && info.contains("USER_BIRTH_D\t3") && info.contains("USER_BIRTH_M\tМай")
                && info.contains("USER_BIRTH_Y\t1990") && info.contains("USER_SEX\t3") && info.contains("USER_LOCATION\tКазань"));
    }

    @Test
    public void withoutCredentialsOrUnknownNickTheProfileCloses() throws Exception {
        profileActivity activity = Robolectric.buildActivity(profileActivity.class).setup().get();
        // With no stored credentials, the screen shows the hint, starts the log-in screen and
        // closes.
        assertEquals(activity.getString(R.string.nopass_check_options), ShadowToast.getTextOfLatestToast());
        assertEquals(authActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A nick that none of these tests registers, since theirs start with u; the screen must
        // close with nick_not_found.
        TestServer.logIn("nobody" + System.nanoTime() % 100000, "secret1");
        profileActivity unknown = Robolectric.buildActivity(profileActivity.class).setup().get();
        TestServer.await(unknown::isFinishing);
        assertEquals(activity.getString(R.string.nick_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fieldChecksAndRefusalsSaySo() throws Exception {
        String other = TestServer.register("secret1", 0);
        String nick = TestServer.register("secret1", 0);
        String email = nick + "@mail.example";
        // A wrong stored password still lets the form load, so both the local checks and the
        // server's password refusal can be reached.
        TestServer.logIn(nick, "wrong12");
        profileActivity activity = open();
        assertEquals(activity.getString(R.string.input_email), save(activity, "", "Имя", "newpass1"));
        assertEquals(activity.getString(R.string.incorrect_email), save(activity, "a@b", "Имя", "newpass1"));
        assertEquals(activity.getString(R.string.input_name), save(activity, email, "", "newpass1"));
        // A five-character password is refused locally, while the eight-character one used
        // elsewhere passes.
        assertEquals(activity.getString(R.string.incorrect_password), save(activity, email, "Имя", "12345"));

        String taken = other + "@mail.example";
        // The server refuses an email held by another user with a text naming the address, and the
        // screen shows that text as given.
        assertEquals("Адрес " + taken + " уже у другого пользователя", save(activity, taken, "Имя", "newpass1"));
        assertEquals("Неверный пароль", save(activity, email, "Имя", "newpass1"));
        assertFalse(activity.isFinishing());
        // After the refusals the screen stays open and the stored password is unchanged.
        assertEquals("wrong12", prefs.getString("user_password", null));

        // a refusal whose reason is empty shows the screen's own text
        String[] refused = {"REFRESH_TIME\t10", "SERVER_STATUS\t1", "SAVE_STATUS\t1", "SAVE_ERROR\t"};
        // Feeds the save handlers a fixed answer whose error field is empty, with no request sent.
        SaveCheckTask task = new SaveCheckTask(activity, null, null, null, null, prefs, "newpass1", activity);
        new SaveStarter(task, refused).run();
        // The first handler falls back to nick_not_checked when the reason is empty.
        assertEquals(activity.getString(R.string.nick_not_checked), ShadowToast.getTextOfLatestToast());
        new SaveResultHandler(new SaveRequest(new SaveStarter(task, refused), null), refused).run();
        // The result handler falls back to not_saved.
        assertEquals(activity.getString(R.string.not_saved), ShadowToast.getTextOfLatestToast());
    }
}
