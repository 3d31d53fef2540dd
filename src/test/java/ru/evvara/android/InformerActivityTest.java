/*
 * Drives the informer screen under Robolectric against the local TestServer. Each test registers
 * users, marks some online, opens informerActivity with informerService and waits for the expected
 * nicks in the list. It then checks row icons, sort order, menus, started intents and preference
 * writes. The static helpers read list rows as maps with "name", "icon1_res" and "icon2_res"
 * entries, and the other list screens' tests reuse them. tearDown only takes down what open
 * created, so open is the one place that sets controller, activity and service.
 */
package ru.evvara.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.evvara.android.TestServer.click;
import static ru.evvara.android.TestServer.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.evvara.android.informer.R;

@RunWith(RobolectricTestRunner.class)
public class InformerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the default preferences the screens read, so a value committed here reaches the
     * activity on its next resume, as with sort_type and chat_session below.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<informerActivity> controller;
    private ServiceController<informerService> service;
    private informerActivity activity;

    @Before
    public void setUp() throws Exception {
        // Every register, call and session below goes to this server, so it must be up before any
        // test body runs.
        TestServer.start();
    }

    @After
    public void tearDown() {
        // open can fail before it assigns these fields, hence the null checks; the activity is
        // walked back through pause and stop before destroy, in lifecycle order.
        if (controller != null) controller.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    // ---- shared with the other list screens' tests ----

    static void online(String nick) {
        // Checks the nick's password against the server, which the tests rely on to put the nick
        // into the informer list. Every caller registers with "pw", so the md5 of "pw" must match
        // what register stored.
        TestServer.call("c=checkpass&user_login=" + nick + "&user_password=" + TestServer.md5("pw"));
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // getAdapter is checked on every pass, so a list with no adapter yet gives an empty result
        // and no exception.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a map whose "name" entry holds the nick; an item without it
            // would throw here.
            names.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("name").toString());
        }
        return names;
    }

    static Map<?, ?> row(ListView list, String nick) {
        // The nick must already be listed; when it is absent, indexOf gives -1 and that is passed
        // to getItem.
        return (Map<?, ?>) list.getAdapter().getItem(names(list).indexOf(nick));
    }

    static void tap(ListView list, String nick) {
        int i = names(list).indexOf(nick);
        // The row view is built through getView so the click listener receives a real view; the
        // position is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    static Menu nickMenu(Activity activity, ListView list, String nick) {
        // Opens the context menu of the row at the nick's position, through the shared TestServer
        // helper.
        return menu(activity, list, names(list).indexOf(nick));
    }

    static void assertOpens(Activity activity, Class<?> cls, String data) {
        // getNextStartedActivity consumes the oldest intent not yet checked, so successive calls
        // match intents in the order they were started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        assertEquals(data, intent.getDataString());
    }

    // job 4: the menu button's search; a one-letter nick is not searched
    static void assertSearches(Activity activity) {
        // "x" goes first: its dialog must still close but start nothing, so the only intent left
        // afterwards is the one for "somebody".
        for (String nick : new String[] {"x", "somebody"}) {
            // Item 0 of the top menu button opens the search dialog through its nick_info entry.
            click(menu(activity, activity.findViewById(R.id.top_button_menu), 0), R.string.nick_info);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.EDIT_TEXT_ID)).setText(nick);
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            // Running the queued main-looper work lets the dismissal take effect before isShowing
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }
        assertOpens(activity, userinfoActivity.class, "view://user_nick/somebody");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // ---- the informer ----

    private ListView list() {
        return activity.findViewById(R.id.top_userlist);
    }

    private List<String> names() {
        return names(list());
    }

    private void open(String... nicks) throws Exception {
        controller = Robolectric.buildActivity(informerActivity.class).setup();
        activity = controller.get();
        service = TestServer.startedService(informerService.class);
        // With no nicks, containsAll of an empty list is true at once, so open returns as soon as
        // the screen is built.
        TestServer.await(() -> names().containsAll(List.of(nicks)));
    }

    // job 1: who is online with sex and status icons, the chat count, sorted by the setting; refresh; help goes after 30 s
    @Test
    public void showsWhoIsOnline() throws Exception {
        // The second argument of register picks the sex icon the test expects: 1 gives male, 2
        // female and 0 other. The three-argument form also passes "Z".
        String male = TestServer.register("pw", 1), female = TestServer.register("pw", 2), other = TestServer.register("Z", "pw", 0);
        online(male);
        online(female);
        // other gets a live session instead of a password check, and its second icon is then the
        // plain app icon rather than icon_empty.
        TestServer.session(other, "pw");
        open(male, female, other);
        assertTrue(TestServer.notExported("ACTION_INFORMER"));

        assertEquals(R.drawable.icon_male, row(list(), male).get("icon1_res"));
        assertEquals(R.drawable.icon_female, row(list(), female).get("icon1_res"));
        assertEquals(R.drawable.icon_other, row(list(), other).get("icon1_res"));
        assertEquals(R.drawable.icon_empty, row(list(), male).get("icon2_res"));
        assertEquals(R.drawable.icon, row(list(), other).get("icon2_res"));
        // the server sends the nicks ignoring case, the app's name order puts capitals first
        List<String> sorted = new ArrayList<>(names());
        // sort(null) uses String's natural order, which compares char codes, so "Zed" sorts before
        // "abc"; the list must already be in that order.
        sorted.sort(null);
        assertEquals(sorted, names());
        // (?s) lets .* span line breaks, so only the digits after "USER_COUNT" and a tab remain.
        // If the marker is missing, the whole response stays and the label check fails.
        String count = TestServer.call("c=userlist").replaceAll("(?s).*USER_COUNT\t(\\d+).*", "$1");
        assertEquals("В чате: " + count, ((TextView) activity.findViewById(R.id.top_listbutton)).getText().toString());

        View help = activity.findViewById(R.id.helpimage);
        assertEquals(View.VISIBLE, help.getVisibility());
        // Polls for up to 40 seconds, one second per step. Each step idles the main looper so the
        // delayed hide can run, which should happen after about 30 seconds.
        for (int i = 0; i < 40 && help.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, help.getVisibility());
        assertTrue(prefs.getBoolean("washelp", false));

        // commit writes synchronously, so the resume on the next line already sees the sex sort.
        prefs.edit().putString("sort_type", app.getString(R.string.sort_types_sex)).commit();
        controller.pause().resume();
        // The sex sort puts female before male before other, matching the register codes 2, 1 and
        // 0 used above.
        TestServer.await(() -> names().indexOf(female) < names().indexOf(male) && names().indexOf(male) < names().indexOf(other));

        String late = TestServer.register("pw", 1);
        online(late);
        // A tap on the count button reloads the list, which is how a nick that came online after
        // open shows up.
        activity.findViewById(R.id.top_listbutton).performClick();
        TestServer.await(() -> names().contains(late));
    }

    // job 2: a tap on a nick opens the user's info, or the chat with "nick: " typed while a session is live; a tap hides the help
    @Test
    public void tapOnNickOpensInfoOrChat() throws Exception {
        String nick = TestServer.register("pw", 1), me = TestServer.register("pw", 2);
        online(nick);
        open(nick);
        // Tapping the help image hides it and stores washelp, as the 30-second timeout does.
        activity.findViewById(R.id.helpimage).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.helpimage).getVisibility());
        assertTrue(prefs.getBoolean("washelp", false));

        tap(list(), nick);
        assertOpens(activity, userinfoActivity.class, "view://user_nick/" + nick);

        TestServer.logIn(me, "pw");
        // A live session is the hash plus its start time in epoch seconds; with both stored, a tap
        // on a nick opens the chat instead of the info screen.
        prefs.edit().putString("chat_session", TestServer.session(me, "pw"))
                .putInt("chat_session_time", (int) (System.currentTimeMillis() / 1000)).commit();
        controller.pause().resume();
        tap(list(), nick);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("action://nick/" + nick, intent.getDataString());
        // The intent is handed to a real chatActivity to prove that "nick: " ends up prefilled in
        // its edit field.
        ActivityController<chatActivity> chat = Robolectric.buildActivity(chatActivity.class, intent).setup();
        assertEquals(nick + ": ", ((EditText) chat.get().findViewById(R.id.edit_text)).getText().toString());
        chat.pause().stop().destroy();
    }

    // job 3: a nick's menu: info, private message, alarm clock and ignore list on and off; my own nick has only the info
    @Test
    public void nickMenuKeepsAlarmClockAndIgnoreList() throws Exception {
        String nick = TestServer.register("pw", 1), me = TestServer.register("pw", 2);
        online(nick);
        online(me);
        TestServer.logIn(me, "pw");
        open(nick, me);
        // A menu on one's own nick holds only the info entry.
        assertEquals(1, nickMenu(activity, list(), me).size());

        click(nickMenu(activity, list(), nick), R.string.user_info_open);
        assertOpens(activity, userinfoActivity.class, "view://user_nick/" + nick);
        click(nickMenu(activity, list(), nick), R.string.send_message);
        assertEquals("Личное сообщение " + nick, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        click(nickMenu(activity, list(), nick), R.string.alarmclock_add);
        assertEquals(app.getString(R.string.alarmclock_user_added), ShadowToast.getTextOfLatestToast());
        // Alarm nicks are stored with a space on each side, so contains(" nick ") matches the
        // whole entry and not part of a longer nick.
        assertTrue(prefs.getString("alerting_alarms", "").contains(" " + nick + " "));
        assertEquals(R.drawable.icon_clock, row(list(), nick).get("icon2_res"));
        click(nickMenu(activity, list(), nick), R.string.alarmclock_delete);
        assertEquals(app.getString(R.string.alarmclock_user_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getString("alerting_alarms", "").contains(nick));
        assertEquals(R.drawable.icon_empty, row(list(), nick).get("icon2_res"));
        // kept in other letters
        prefs.edit().putString("alerting_alarms", " " + nick.toUpperCase() + " ").commit();
        click(nickMenu(activity, list(), nick), R.string.alarmclock_delete);
        assertEquals(" ", prefs.getString("alerting_alarms", ""));

        click(nickMenu(activity, list(), nick), R.string.ignore_add);
        assertEquals(app.getString(R.string.ignore_user_added), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getString("ignore_list", "").contains(" " + nick + " "));
        assertEquals(R.drawable.icon_ignore, row(list(), nick).get("icon2_res"));
        click(nickMenu(activity, list(), nick), R.string.ignore_delete);
        assertEquals(app.getString(R.string.ignore_user_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getString("ignore_list", "").contains(nick));
    }

    // job 4
    @Test
    public void searchOpensUserInfo() throws Exception {
        // With no nicks to wait for, open returns once the screen and service are up.
        open();
        assertSearches(activity);
    }

    // job 5: the main menu's screens, about, web links; close ends the session and stops the services
    @Test
    public void mainMenuOpensScreensAndCloses() throws Exception {
        String me = TestServer.register("pw", 1), hash = TestServer.session(me, "pw");
        TestServer.logIn(me, "pw");
        prefs.edit().putString("chat_session", hash).putInt("chat_session_time", (int) (System.currentTimeMillis() / 1000)).commit();
        open(me);
        View button = activity.findViewById(R.id.top_button_menu);

        click(menu(activity, button, 0), R.string.messages);
        // Only the messages entry carries data; the other screens below are started with a null
        // data string.
        assertOpens(activity, messagesActivity.class, "action://update/");
        click(menu(activity, button, 0), R.string.birthdays);
        assertOpens(activity, birthdaysActivity.class, null);
        click(menu(activity, button, 0), R.string.alarmclock);
        assertOpens(activity, alarmclockActivity.class, null);
        click(menu(activity, button, 0), R.string.evvara);
        assertOpens(activity, chatActivity.class, null);
        click(menu(activity, button, 0), R.string.options);
        assertOpens(activity, settingsActivity.class, null);
        click(menu(activity, button, 0), R.string.wwwspchat);
        assertEquals("http://chat.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        click(menu(activity, button, 0), R.string.wwwalbum);
        assertEquals("http://album.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        click(menu(activity, button, 0), R.string.about);
        String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The about text must begin with the version line, the server line and a blank line, and
        // then the traffic figure.
        assertTrue(about, about.startsWith("Версия: 1.0\nСервер: http://chat.example/\n\nТрафик: "));

        click(menu(activity, button, 0), R.string.close_app);
        // Closing finishes the activity at once; chat_session is removed asynchronously, hence the
        // await below it.
        assertTrue(activity.isFinishing());
        TestServer.await(() -> !prefs.contains("chat_session"));
        // Polling the chat stream with the old hash now reports that the session has ended.
        assertTrue(TestServer.call("c=chatstream&ul=" + me + "&up=" + TestServer.md5("pw") + "&s=" + hash + "&t=0&lid=0")
                .contains("MESSAGES_STATUS\tСессия окончена"));
        Set<String> stopped = new HashSet<>();
        // Drains every stop request the application recorded, so the set holds exactly the
        // services that close stopped.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(i.getComponent().getClassName());
        assertEquals(Set.of(informerService.class.getName(), chatService.class.getName()), stopped);
        // Besides being stopped from outside, informerService also called stopSelf.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
