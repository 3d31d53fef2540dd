/*
 * Robolectric tests of the chat screen and chatService against TestServer, using two registered
 * users. The app is logged in as me, while other writes through direct server calls, so its lines
 * arrive as they would from another device. open starts both the screen and the service and waits
 * for a line from other; line, text and vibrations read back what the screen shows and how the
 * phone buzzed. The tests cover refusal without a session, line styles, smileys and alerts, every
 * menu action, the size limit of the service's cache, and leaving the chat.
 */
package ru.evvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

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
import org.robolectric.util.ReflectionHelpers;

import ru.evvara.android.informer.R;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * other's session is kept because say sends public lines with a session, while whisper sends
     * with credentials only.
     */
    private String me, other, otherSession;
    private ServiceController<chatService> service;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        me = TestServer.register("secret1", 1);
        other = TestServer.register("secret2", 2);
        otherSession = TestServer.session(other, "secret2");
        // Besides the saved credentials, the chat gets a session and a start time in seconds,
        // stamped with the current clock.
        TestServer.logIn(me, "secret1");
        prefs.edit().putString(app.getString(R.string.chat_session), TestServer.session(me, "secret1"))
                .putInt(app.getString(R.string.chat_session_time), (int) (System.currentTimeMillis() / 1000)).commit();
    }

    @After
    public void tearDown() {
        // Only tests that called open create the service.
        if (service != null) service.destroy();
    }

    private void say(String text) throws Exception {
        // A public line from other, sent with its session; the text is URL-encoded.
        TestServer.call("c=send&s=" + otherSession + "&ul=" + other + "&up=" + TestServer.md5("secret2") + "&tt=" + TestServer.enc(text));
    }

    private void whisper(String text) throws Exception {
        // A private line from other, addressed to me through nt; unlike say, it needs no session.
        TestServer.call("c=sendto&ul=" + other + "&up=" + TestServer.md5("secret2") + "&nt=" + me + "&tt=" + TestServer.enc(text));
    }

    // the chat with its service running, once the line of that type from the other user is shown
    private ActivityController<chatActivity> open(String type) throws Exception {
        ActivityController<chatActivity> controller = Robolectric.buildActivity(chatActivity.class).setup();
        service = TestServer.startedService(chatService.class);
        ListView list = controller.get().findViewById(R.id.top_list);
        // Waiting for a line from other shows that the service has fetched the stream and the
        // screen displays it.
        TestServer.await(() -> line(list, type) >= 0);
        return controller;
    }

    // the position of the latest line of that type from the other user, or -1
    private int line(ListView list, String type) {
        ListAdapter adapter = list.getAdapter();
        // Scanning from the end finds the newest match; with no adapter the loop never runs and -1
        // is returned.
        for (int i = adapter == null ? -1 : adapter.getCount() - 1; i >= 0; i--) {
            Map<?, ?> item = (Map<?, ?>) adapter.getItem(i);
            if (other.equals(item.get("from")) && type.equals(item.get("mtype"))) return i;
        }
        return -1;
    }

    private static Spanned text(ListView list, int position) {
        // Builds the row view again to read its styled text, so spans can be checked without a
        // laid-out list.
        return (Spanned) ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text)).getText();
    }

    private int vibrations() {
        // The shadow keeps only the last pattern, so this counts the buzzes of the latest vibrate
        // call; a pattern from AppUtils.vibrate with times 2 has four entries, which gives 2.
        long[] pattern = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
        return pattern == null ? 0 : pattern.length / 2;
    }

    @Test
    public void noSessionOrNoCredentialsGoesToLogIn() {
        // With no session the screen sends the user to log in and closes.
        prefs.edit().remove(app.getString(R.string.chat_session)).commit();
        Activity activity = Robolectric.buildActivity(chatActivity.class).setup().get();
        assertEquals(app.getString(R.string.need_auth), ShadowToast.getTextOfLatestToast());
        assertEquals(authActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // With a session but no password the screen refuses as well, and it must not start its
        // service.
        prefs.edit().putString(app.getString(R.string.chat_session), "x").remove(app.getString(R.string.user_password)).commit();
        activity = Robolectric.buildActivity(chatActivity.class).setup().get();
        assertEquals(app.getString(R.string.nopass_check_options), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void linesColouredWithSmileysVibrationAndNotification() throws Exception {
        whisper("psst");
        ActivityController<chatActivity> controller = open("priv");
        assertTrue(TestServer.notExported("ACTION_INFORMER"));
        ListView list = controller.get().findViewById(R.id.top_list);
        Spanned priv = text(list, line(list, "priv"));
        assertEquals("Лично от " + other + ": psst", priv.toString());
        // A private line carries a colour span that starts at its first character.
        assertEquals(0xFF2E7D32, priv.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        // A private line buzzes twice and a mention of me buzzes once, as the two waits expect.
        TestServer.await(() -> vibrations() == 2);

        // A line starting with my nick counts as a mention, and *01 is the text form of smiley 1.
        say(me + ": look *01");
        // The refresh button is pressed so the new line is fetched now.
        controller.get().onRefreshClick(null);
        TestServer.await(() -> line(list, "msg") >= 0);
        Spanned mention = text(list, line(list, "msg"));
        // The bold span must reach the end of the line, so the whole mention is marked.
        assertEquals(mention.length(), mention.getSpanEnd(mention.getSpans(0, 1, StyleSpan.class)[0]));
        ImageSpan[] smileys = mention.getSpans(0, mention.length(), ImageSpan.class);
        assertEquals("draw://smile1", smileys[0].getSource());
        assertEquals(16, ((BitmapDrawable) smileys[0].getDrawable()).getBitmap().getWidth());
        TestServer.await(() -> vibrations() == 1);

        // alert_beep off: no vibration
        prefs.edit().putBoolean(app.getString(R.string.alert_beep), false).commit();
        // The number of lines shown before the new whisper, so the wait below can tell when a
        // later private line has arrived.
        int shown = list.getAdapter().getCount();
        whisper("again");
        controller.get().onRefreshClick(null);
        TestServer.await(() -> line(list, "priv") >= shown);
        // The last pattern is still the single buzz of the mention, so no new vibrate call
        // happened.
        assertEquals(1, vibrations());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Pausing the screen shows the chat notification with my nick; resuming removes it.
        controller.pause();
        Notification notification = shadowOf(notifications).getNotification(chatActivity.notificationId);
        assertEquals("Ваш ник: " + me, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        controller.resume();
        assertNull(shadowOf(notifications).getNotification(chatActivity.notificationId));
    }

    @Test
    public void sendPickSmileyInsertCopyPrivateIgnoreScrollClear() throws Exception {
        say("hello all");
        chatActivity chat = open("msg").get();
        ListView list = chat.findViewById(R.id.top_list);
        EditText edit = chat.findViewById(R.id.edit_text);

        edit.setText("my line");
        chat.onSendClick(null);
        // The field is cleared once the server confirms the send and the toast says "Отправлено".
        TestServer.await(() -> "Отправлено".equals(ShadowToast.getTextOfLatestToast()) && edit.length() == 0);
        edit.setText("my line");
        // Sending the same text again is dropped on the spot: the field empties at once, and the
        // server keeps only one copy.
        chat.onSendClick(null);
        assertEquals(0, edit.length());
        String chatstream = "c=chatstream&ul=" + me + "&up=" + TestServer.md5("secret1") + "&s="
                + prefs.getString(chat.getString(R.string.chat_session), null) + "&lid=0";
        String stream = TestServer.call(chatstream);
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one is
        // the number of occurrences.
        assertEquals(1, stream.split("\tmsg\t" + me + "\tmy line", -1).length - 1);

        // a send that failed may be repeated with the same text
        ReflectionHelpers.setField(chat, "utils", new AppUtils() {
            @Override
            public String sendRequest(Context context, String url, String method, String data, String filePath) {
                return "ERR\tjava.net.ConnectException";
            }
        });
        edit.setText("once more");
        chat.onSendClick(null);
        // Idling lets the failed answer reach the screen before the usual AppUtils is put back.
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.setField(chat, "utils", new AppUtils());
        // There is no setText here: the failed text stayed in the field, and it is sent as a new
        // line rather than dropped as a repeat.
        chat.onSendClick(null);
        TestServer.await(() -> "Отправлено".equals(ShadowToast.getTextOfLatestToast()) && edit.length() == 0);
        assertTrue(TestServer.call(chatstream).contains("\tmsg\t" + me + "\tonce more"));

        chat.onSmileButtonClick(null);
        // The smiley dialog's buttons are found by their tag, which is the smiley number; choosing
        // 2 inserts " *02 " with spaces on both sides.
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewWithTag("2").performClick();
        assertEquals(" *02 ", edit.getText().toString());
        TestServer.click(TestServer.menu(chat, chat.findViewById(R.id.top_button_menu), 0), R.string.edit_clear);
        assertEquals(0, edit.length());

        // The greeting's position is used by every row menu below, and later to check that the
        // ignored line did not take its place.
        int hello = line(list, "msg");
        TestServer.click(TestServer.menu(chat, list, hello), R.string.nick_insert);
        TestServer.click(TestServer.menu(chat, list, hello), R.string.time_insert);
        // Nick insert adds the nick and a colon, and time insert adds the line's time as hh:mm:ss
        // with a space after it, giving text such as "nick:  12:34:56 ".
        assertTrue(edit.getText().toString().matches(other + ":  \\d\\d:\\d\\d:\\d\\d "));

        TestServer.click(TestServer.menu(chat, list, hello), R.string.copy_text);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the nick and the line's text, joined by a colon.
        assertEquals(other + ": hello all", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        TestServer.click(TestServer.menu(chat, list, hello), R.string.send_message);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.EDIT_TEXT_ID)).setText("psst");
        // The private-message dialog sends with its neutral button.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestServer.await(() -> ("Сообщение для " + other + " отправлено").equals(ShadowToast.getTextOfLatestToast()));

        TestServer.click(TestServer.menu(chat, list, hello), R.string.ignore_add);
        assertEquals(chat.getString(R.string.ignore_user_added), ShadowToast.getTextOfLatestToast());
        // Ignored nicks are stored in ignore_list padded with spaces, like the alarm list.
        assertTrue(prefs.getString(chat.getString(R.string.ignore_list), "").contains(" " + other + " "));
        // the ignored nick's next line is not shown, mine after it is
        say("now ignored");
        edit.setText("after ignoring");
        chat.onSendClick(null);
        // Waiting for my own later line gives the ignored line, sent before it, time to arrive
        // first.
        TestServer.await(() -> text(list, list.getAdapter().getCount() - 1).toString().endsWith("after ignoring"));
        // The newest line from other is still the greeting, so the ignored line was dropped.
        assertEquals(hello, line(list, "msg"));

        TestServer.click(TestServer.menu(chat, chat.findViewById(R.id.top_button_menu), 0), R.string.chat_auto_scroll);
        // The menu item toggles auto scroll; starting from the default of on, it turns scrolling
        // off and stores false.
        assertEquals(chat.getString(R.string.chat_auto_scroll_off), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean(chat.getString(R.string.chat_scroll), true));
    }

    // the service's answer to the chat's request for its cache
    private String cache() {
        app.sendBroadcast(new Intent("ACTION_CHAT_SERVICE").putExtra("CHAT_SERVICE", "CACHE"));
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans the broadcasts newest first for the service's cache answer, which starts with
        // MESSAGE; answers to earlier CACHE requests are older entries.
        for (int i = sent.size() - 1; ; i--) {
            String text = sent.get(i).getStringExtra("INFORMER");
            if (text != null && text.startsWith("MESSAGE")) return text;
        }
    }

    @Test
    public void bigCacheKeepsItsNewestLinesInOrder() throws Exception {
        // 30 KiB of 'a', so 20 lines come to about 600 KiB, far above the 100 KiB the cache must
        // stay within; at that size only three such lines fit.
        String text = new String(new char[30 * 1024]).replace('\0', 'a');
        for (int i = 0; i < 20; i++) say(i + text);
        open("msg");
        // The service trims its cache as lines come in, so the test waits until the trimmed size
        // is reached.
        TestServer.await(() -> cache().length() <= 100 * 1024);
        String cache = cache();
        assertTrue(cache.indexOf("\t18" + text) < cache.indexOf("\t19" + text));
        // The newest line must be last and whole, with the older kept lines before it in order.
        assertTrue(cache.endsWith("\t19" + text + "\n"));
    }

    @Test
    public void leavingEndsSessionStopsServiceAndNotification() throws Exception {
        ActivityController<chatActivity> controller = Robolectric.buildActivity(chatActivity.class).setup();
        chatActivity chat = controller.get();
        String hash = prefs.getString(chat.getString(R.string.chat_session), null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        controller.pause();
        // Pausing alone shows exactly one notification.
        assertEquals(1, shadowOf(notifications).size());

        TestServer.click(TestServer.menu(chat, chat.findViewById(R.id.top_button_menu), 0), R.string.chat_exit);
        TestServer.await(chat::isFinishing);
        // Leaving removes the session key from preferences, stops chatService and clears the
        // notification.
        assertNull(prefs.getString(chat.getString(R.string.chat_session), null));
        assertEquals(chatService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf(notifications).size());
        // The old session hash has also ended on the server, which now answers that the session is
        // over.
        assertTrue(TestServer.call("c=chatstream&ul=" + me + "&up=" + TestServer.md5("secret1") + "&s=" + hash)
                .contains("MESSAGES_STATUS\tСессия окончена"));
    }
}
