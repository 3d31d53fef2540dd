package ru.evvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.evvara.android.informer.R;

@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {

    private String me, other;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        me = TestServer.register("secret1", 1);
        other = TestServer.register("secret2", 2);
        TestServer.logIn(me, "secret1");
    }

    private static void mail(String from, String password, String to, String text) throws Exception {
        // The password goes as its md5 and the text through enc so it fits the query string.
        TestServer.call("c=sendto&ul=" + from + "&up=" + TestServer.md5(password) + "&nt=" + to + "&tt=" + TestServer.enc(text));
    }

    // opens the box and waits until the list is shown; the top button shows MESSAGES_STATUS
    private static Activity open(String box) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), messagesActivity.class)
                .setData(Uri.parse("action://update/" + box));
        Activity activity = Robolectric.buildActivity(messagesActivity.class, intent).setup().get();
        TestServer.await(() -> !title(activity).equals(activity.getString(R.string.loading)));
        return activity;
    }

    private static String title(Activity activity) {
        return ((Button) activity.findViewById(R.id.top_button)).getText().toString();
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.top_list);
    }

    private static Map<?, ?> item(Activity activity, int position) {
        return (Map<?, ?>) list(activity).getAdapter().getItem(position);
    }

    // taps the line and sends the text from the dialog that opens (any list screen)
    static void answer(ListView list, int position, String text) {
        // A null view and id 0 are passed, so the click handler must work from the position alone.
        list.performItemClick(null, position, 0);
        // The tap opens a dialog with an edit field, and its neutral button sends.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.EDIT_TEXT_ID)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling the main looper runs the send work posted by the button before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inboxOutboxIconsDeleteAndAnswer() throws Exception {
        mail(other, "secret2", me, "first *01");
        mail(other, "secret2", me, "second");
        mail(me, "secret1", other, "to you");

        Activity out = open("out");
        assertEquals("Исходящие: 1", title(out));
        assertEquals(1, list(out).getAdapter().getCount());
        assertEquals(other, item(out, 0).get("from"));

        Activity in = open("in");
        // Both inbox messages are new, and the newest is first, so "second" is row 0 and "first
        // *01" is row 1.
        assertEquals("Входящие: 2, новых 2", title(in));
        assertEquals("second", item(in, 0).get("text"));
        assertEquals(R.drawable.message_new, item(in, 1).get("icon"));
        // the smiley is drawn from smile1.gif
        TextView text = list(in).getAdapter().getView(1, null, list(in)).findViewById(R.id.text);
        ImageSpan[] smileys = ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class);
        assertEquals("draw://smile1", smileys[0].getSource());
        assertEquals(16, ((BitmapDrawable) smileys[0].getDrawable()).getBitmap().getWidth());

        // the inbox has been read
        in = open("in");
        assertEquals("Входящие: 2, новых 0", title(in));
        assertEquals(R.drawable.message_normal, item(in, 0).get("icon"));

        answer(list(in), 0, "thanks");
        TestServer.await(() -> ("Сообщение для " + other + " отправлено").equals(ShadowToast.getTextOfLatestToast()));

        // A final copy of in, because the lambdas below cannot capture a reassigned variable.
        Activity inbox = in;
        TestServer.click(TestServer.menu(in, list(in), 0), R.string.delete_message);
        // Deletion finishes asynchronously, so the test waits for the count to drop from 2 to 1.
        TestServer.await(() -> list(inbox).getAdapter().getCount() == 1);
        assertEquals("Удалено: 1", ShadowToast.getTextOfLatestToast());
        assertTrue(item(in, 0).get("text").toString().startsWith("first "));

        TestServer.click(TestServer.menu(in, in.findViewById(R.id.top_button_menu), 0), R.string.delete_all);
        // After delete all, the list is left without an adapter and the toast says there are no
        // messages.
        TestServer.await(() -> list(inbox).getAdapter() == null);
        assertEquals(in.getString(R.string.no_messages), ShadowToast.getTextOfLatestToast());
        // The answer sent earlier arrived in other's inbox.
        assertTrue(TestServer.call("c=messages&ul=" + other + "&up=" + TestServer.md5("secret2") + "&type=in")
                .contains("\tthanks"));
    }

    @Test
    public void sendDialogSkipsEmptyTextAndNeedsCredentials() throws Exception {
        mail(other, "secret2", me, "hi");
        Activity in = open("in");

        // one letter is not sent, the next good text is
        answer(list(in), 0, "x");
        answer(list(in), 0, "hello");
        String inbox = "c=messages&ul=" + other + "&up=" + TestServer.md5("secret2") + "&type=in";
        TestServer.await(() -> TestServer.call(inbox).contains("\thello"));
        // Appending a newline lets "\tx\n" match an x text even in the last line, proving the
        // one-letter answer was never stored.
        assertFalse((TestServer.call(inbox) + "\n").contains("\tx\n"));

        // Without a stored password, the send dialog refuses and asks the user to check the
        // options.
        PreferenceManager.getDefaultSharedPreferences(in).edit().remove(in.getString(R.string.user_password)).commit();
        answer(list(in), 0, "hello");
        assertEquals(in.getString(R.string.nopass_check_options), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordAndNoCredentials() throws Exception {
        TestServer.logIn(me, "wrong");
        Activity in = open("in");
        // A wrong password is shown in the title, and no adapter is set.
        assertEquals("Неверный пароль", title(in));
        assertNull(list(in).getAdapter());

        // the screen comes back over a load that failed: it says so
        ReflectionHelpers.setStaticField(messagesActivity.class, "cachedLines", new String[] {"ERR\tjava.net.ConnectException"});
        Activity failed = Robolectric.buildActivity(messagesActivity.class).setup().get();
        TestServer.await(() -> "Не удалось получить данные!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(list(failed).getAdapter());

        // With empty credentials the screen asks for the options and finishes at once.
        TestServer.logIn("", "");
        Activity none = Robolectric.buildActivity(messagesActivity.class).setup().get();
        assertEquals(none.getString(R.string.nopass_check_options), ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }
}
