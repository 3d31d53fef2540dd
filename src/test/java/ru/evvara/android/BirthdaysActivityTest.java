/*
 * Robolectric tests of the birthdays screen. A user is registered on TestServer and given today's
 * birthday through the saveuser command. That user must then appear in the list with the birthday
 * icon and the dated title, and have the same nick menu and search as the other user lists. Each
 * test keeps its controller in fields so that tearDown can leave and destroy the screen.
 */
package ru.evvara.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.evvara.android.TestServer.click;
import static ru.evvara.android.TestServer.menu;
import static ru.evvara.android.InformerActivityTest.*;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.evvara.android.informer.R;

@RunWith(RobolectricTestRunner.class)
public class BirthdaysActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<birthdaysActivity> controller;
    private birthdaysActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    @After
    public void tearDown() {
        // A test that fails before opening the screen leaves nothing to tear down.
        if (controller == null) return;
        activity.onBackPressed(); // leaving the screen drops its cached answer
        controller.pause().stop().destroy();
    }

    // a user whose saved profile says he was born today
    private String bornToday() throws Exception {
        String nick = TestServer.register("pw", 1);
        LocalDate today = LocalDate.now();
        // month_types is indexed by the month value, 1 to 12, so the server receives the month's
        // name in the app's own wording, URL-encoded below.
        String month = app.getResources().getStringArray(R.array.month_types)[today.getMonthValue()];
        String saved = TestServer.call("c=saveuser&nick=" + nick + "&email=" + nick + "@mail.example&newpasswd=&passwd=" + TestServer.md5("pw")
                + "&name=N&sex=1&bdd=" + today.getDayOfMonth() + "&bdy=1990&bdm=" + TestServer.enc(month));
        // A SAVE_STATUS of 0 is the result this setup depends on; if it is missing, the failure
        // message shows the whole answer.
        assertTrue(saved, saved.contains("SAVE_STATUS\t0"));
        return nick;
    }

    private void open(String nick) throws Exception {
        controller = Robolectric.buildActivity(birthdaysActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.top_list);
        // The list fills from the server asynchronously, so the test waits for the nick instead of
        // checking at once.
        TestServer.await(() -> names(list).contains(nick));
    }

    // job 18: today's birthdays, today's date on the top button; a tap opens the user's info
    @Test
    public void showsTodaysBirthdays() throws Exception {
        String nick = bornToday();
        open(nick);
        assertEquals(R.drawable.icon_birthday, row(list, nick).get("icon1"));
        // The title carries today's date as day.month.year, with a two-digit day and month.
        assertEquals("Дни рождения " + LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")),
                ((TextView) activity.findViewById(R.id.top_button)).getText().toString());
        tap(list, nick);
        assertOpens(activity, userinfoActivity.class, "view://user_nick/" + nick);
    }

    // jobs 3 and 4 on this list: a nick's menu (info, message, alarm clock on and off), the search
    @Test
    public void nickMenuAndSearch() throws Exception {
        String nick = bornToday();
        open(nick);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        click(nickMenu(activity, list, nick), R.string.user_info_open);
        assertOpens(activity, userinfoActivity.class, "view://user_nick/" + nick);
        click(nickMenu(activity, list, nick), R.string.send_message);
        // Without credentials the message item only shows the toast.
        assertEquals(app.getString(R.string.nopass_check_options), ShadowToast.getTextOfLatestToast());
        TestServer.logIn(nick, "pw");
        // After logging in, the same item opens a dialog titled with the nick.
        click(nickMenu(activity, list, nick), R.string.send_message);
        assertEquals("Личное сообщение " + nick, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        click(nickMenu(activity, list, nick), R.string.alarmclock_add);
        assertEquals(app.getString(R.string.alarmclock_user_added), ShadowToast.getTextOfLatestToast());
        // The nick is stored in alerting_alarms padded with spaces, the form that checkAlarms in
        // informerService matches.
        assertTrue(prefs.getString("alerting_alarms", "").contains(" " + nick + " "));
        click(nickMenu(activity, list, nick), R.string.alarmclock_delete);
        assertEquals(app.getString(R.string.alarmclock_user_deleted), ShadowToast.getTextOfLatestToast());
        // This check looks for the bare nick, so no trace of it may be left.
        assertFalse(prefs.getString("alerting_alarms", "").contains(nick));

        assertSearches(activity);
    }
}
