/*
 * Tests the "messages to me" screen, lastmeActivity, against the local TestServer. setUp registers
 * two users. open starts the screen with update data and waits until its top button no longer
 * shows the loading text, then the tests read that title and the list rows. One test covers a
 * received message with a smiley code, answering it through MessagesActivityTest.answer, and
 * copying it. The other covers a rejected password and missing credentials.
 */
package ru.evvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.evvara.android.informer.R;

@RunWith(RobolectricTestRunner.class)
public class LastmeActivityTest {

    private String me, other;

    @Before
    public void setUp() throws Exception {
        // register needs the server, so it is started first.
        TestServer.start();
        me = TestServer.register("secret1", 1);
        other = TestServer.register("secret2", 2);
    }

    private static Activity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), lastmeActivity.class)
                .setData(Uri.parse("action://update/"));
        Activity activity = Robolectric.buildActivity(lastmeActivity.class, intent).setup().get();
        // The title leaves the loading text on success and on error alike, so this wait only shows
        // that a response was handled.
        TestServer.await(() -> !title(activity).equals(activity.getString(R.string.loading)));
        return activity;
    }

    private static String title(Activity activity) {
        return ((Button) activity.findViewById(R.id.top_button)).getText().toString();
    }

    @Test
    public void lastMessagesToMeAnswerAndCopy() throws Exception {
        // other sends me a private message whose "*01" the screen must draw as an image span.
        TestServer.call("c=sendto&ul=" + other + "&up=" + TestServer.md5("secret2") + "&nt=" + me + "&tt=" + TestServer.enc("hi *01"));
        TestServer.logIn(me, "secret1");
        Activity activity = open();
        assertEquals("Обращения ко мне (1)", title(activity));

        ListView list = activity.findViewById(R.id.top_list);
        TextView text = list.getAdapter().getView(0, null, list).findViewById(R.id.text);
        assertTrue(text.getText().toString().startsWith("Лично от " + other + ": hi"));
        ImageSpan[] smileys = ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class);
        assertEquals("draw://smile1", smileys[0].getSource());
        // The smiley bitmap has to be 16 pixels wide.
        assertEquals(16, ((BitmapDrawable) smileys[0].getDrawable()).getBitmap().getWidth());

        // Taps row 0 and sends "hello" from its dialog, as on the messages screen.
        MessagesActivityTest.answer(list, 0, "hello");
        TestServer.await(() -> ("Сообщение для " + other + " отправлено").equals(ShadowToast.getTextOfLatestToast()));
        // The reply reaches other's inbox, where the sender's nick and the text appear as
        // tab-separated fields.
        assertTrue(TestServer.call("c=messages&ul=" + other + "&up=" + TestServer.md5("secret2") + "&type=in")
                .contains("\t" + me + "\thello"));

        TestServer.click(TestServer.menu(activity, list, 0), R.string.copy_text);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("Лично от " + other + ": hi"));
        assertEquals(activity.getString(R.string.text_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordAndNoCredentials() throws Exception {
        TestServer.logIn(me, "wrong");
        Activity activity = open();
        // A rejected password shows the server's message as a toast and leaves the count at 0.
        assertEquals("Неверный пароль", ShadowToast.getTextOfLatestToast());
        assertEquals("Обращения ко мне (0)", title(activity));

        // With empty credentials, a screen built without data asks for the options, starts
        // authActivity and finishes itself.
        TestServer.logIn("", "");
        activity = Robolectric.buildActivity(lastmeActivity.class).setup().get();
        assertEquals(activity.getString(R.string.nopass_check_options), ShadowToast.getTextOfLatestToast());
        assertEquals(authActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
