/*
 * Robolectric tests of the alarm clock screen and of the informer's alert. Both are driven by the
 * shared preference alerting_alarms, a space-separated list of watched nicks. The tests use
 * TestServer for the running server, menu clicks and waiting, and the list helpers of
 * InformerActivityTest for reading rows, tapping and checking which activity was started. The last
 * test runs informerService against the server and checks the vibrator's shadow.
 */
package ru.evvara.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.evvara.android.TestServer.click;
import static ru.evvara.android.TestServer.menu;
import static ru.evvara.android.InformerActivityTest.*;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import ru.evvara.android.informer.R;

@RunWith(RobolectricTestRunner.class)
public class AlarmclockActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Preferences are read and written directly, so a test can set up the list the screen loads.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() throws Exception {
        // Each test needs the server running before any screen is built.
        TestServer.start();
    }

    // job 19: the watched nicks, sorted; an empty alarm clock says so; a tap opens the user's info
    @Test
    public void showsWatchedNicks() {
        ActivityController<alarmclockActivity> controller = Robolectric.buildActivity(alarmclockActivity.class).setup();
        alarmclockActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.top_list);
        // With no watched nicks the screen sets no adapter at all, and a toast says the list is
        // empty.
        assertNull(list.getAdapter());
        assertEquals(app.getString(R.string.alarmclock_empty), ShadowToast.getTextOfLatestToast());

        // The nicks are written padded with spaces and in reverse order, so the screen has to sort
        // them.
        prefs.edit().putString("alerting_alarms", " zeta alpha ").commit();
        // Pausing and resuming makes the screen load the list from preferences again.
        controller.pause().resume();
        assertEquals(List.of("alpha", "zeta"), names(list));
        // Each row carries the clock icon under the key icon1.
        assertEquals(R.drawable.icon_clock, row(list, "zeta").get("icon1"));
        tap(list, "zeta");
        assertOpens(activity, userinfoActivity.class, "view://user_nick/zeta");
        controller.pause().stop().destroy();
    }

    // jobs 3 and 4 on this list: a nick's menu (info, message without credentials, removal), the search
    @Test
    public void nickMenuAndSearch() {
        prefs.edit().putString("alerting_alarms", " alpha zeta ").commit();
        ActivityController<alarmclockActivity> controller = Robolectric.buildActivity(alarmclockActivity.class).setup();
        alarmclockActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.top_list);

        click(nickMenu(activity, list, "zeta"), R.string.user_info_open);
        assertOpens(activity, userinfoActivity.class, "view://user_nick/zeta");
        click(nickMenu(activity, list, "zeta"), R.string.send_message);
        // Without saved credentials no message can be sent, and a toast says so instead of a
        // dialog opening.
        assertEquals(app.getString(R.string.nopass_check_options), ShadowToast.getTextOfLatestToast());

        click(nickMenu(activity, list, "zeta"), R.string.alarmclock_delete);
        assertEquals(app.getString(R.string.alarmclock_user_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("alpha"), names(list));
        click(nickMenu(activity, list, "alpha"), R.string.alarmclock_delete);
        // Removing the last nick takes the adapter away again, just as on an empty start.
        assertNull(list.getAdapter());
        assertEquals(app.getString(R.string.alarmclock_empty), ShadowToast.getTextOfLatestToast());
        // Only spaces may be left in the preference once both nicks are gone.
        assertEquals("", prefs.getString("alerting_alarms", null).trim());

        assertSearches(activity);
        controller.pause().stop().destroy();
    }

    // job 19: the informer vibrates when a watched nick comes online
    @Test
    public void informerAlertsWhenWatchedNickComesOnline() throws Exception {
        // A new user who is not yet online, so the first answer gives no alarm.
        String nick = TestServer.register("pw", 2);
        prefs.edit().putString("alerting_alarms", " " + nick + " ").commit();
        ActivityController<informerActivity> controller = Robolectric.buildActivity(informerActivity.class).setup();
        ServiceController<informerService> service = TestServer.startedService(informerService.class);
        TextView count = controller.get().findViewById(R.id.top_listbutton);
        // Waiting for the first user count means one poll has finished, so onlineNicks already
        // holds a list without the watched nick.
        TestServer.await(() -> count.getText().toString().startsWith("В чате:"));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertFalse(shadowOf(vibrator).isVibrating());

        online(nick);
        // After the nick goes online, the test clicks the count and waits for the vibration that
        // the next answer holding the nick starts.
        count.performClick();
        TestServer.await(() -> shadowOf(vibrator).isVibrating());
        controller.pause().stop().destroy();
        // The service is destroyed as well, so its scheduled polls end with the test.
        service.destroy();
    }
}
