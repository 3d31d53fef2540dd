package ru.evvara.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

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
public class UserinfoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // The field is static and outlives each activity, so it is cleared before every test;
        // otherwise an earlier test's profile could still be held when the next activity opens.
        userinfoActivity.cachedInfo = null;
    }

    private userinfoActivity open(String nick) {
        Intent intent = new Intent(app, userinfoActivity.class).setData(Uri.parse("view://user_nick/" + nick));
        // setup() drives the activity through create, start and resume, so its load has begun when
        // this returns, but the results arrive later and callers must wait for them.
        return Robolectric.buildActivity(userinfoActivity.class, intent).setup().get();
    }

    // label -> the row's last view
    private Map<String, TextView> rows(userinfoActivity activity) throws Exception {
        LinearLayout lines = activity.findViewById(R.id.lines);
        // Rows are added only once the data has arrived, so this waits for at least one child;
        // reading at once would give an empty map.
        TestServer.await(() -> lines.getChildCount() > 0);
        Map<String, TextView> rows = new HashMap<>();
        for (int i = 0; i < lines.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) lines.getChildAt(i);
            // Keys are the label text exactly as shown, trailing ": " included. The value is the
            // row's last child, so a row with an icon between label and text still maps to the
            // text view. A repeated label keeps the later row; the blank last row lands under "".
            rows.put(((TextView) row.getChildAt(0)).getText().toString(), (TextView) row.getChildAt(row.getChildCount() - 1));
        }
        return rows;
    }

    private static String link(TextView view) {
        // Takes the first URLSpan in the text. If the text has no link, the array is empty and the
        // index throws, failing the test.
        return ((Spanned) view.getText()).getSpans(0, view.length(), URLSpan.class)[0].getURL();
    }

    /**
     * Writes a 4x3 PNG filled with one colour and posts it as a photoupload. The width of 4 lets
     * the tests recognise an uploaded photo once it is shown, and the colour tells the two uploads
     * apart.
     */
    private void upload(String nick, String password, int color) throws Exception {
        File png = File.createTempFile("photo", ".png");
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new AppUtils().sendRequest(app, app.getString(R.string.mobile_informer_URL), "POST", "c=photoupload&id="
                + app.getString(R.string.mobile_informer_GUID) + "&ul=" + nick + "&up=" + TestServer.md5(password), png.getPath());
    }

    @Test
    public void showsRowsByKindAndPhotosOneByOne() throws Exception {
        String nick = TestServer.register("secret", 2);
        // Fills the profile fields that the row assertions below check; sex=2 is what the
        // "Женский" row and the female icon are expected from.
        TestServer.call("c=saveuser&nick=" + nick + "&email=" + nick + "@mail.example&newpasswd=&passwd=" + TestServer.md5("secret")
                + "&name=Anna&bdd=5&bdy=1990&bdm=" + TestServer.enc("Май") + "&country=Omsk&skype=anna.s&icq=&vk=12345"
                + "&phone=" + TestServer.enc("+74951234567") + "&homepage=" + TestServer.enc("http://anna.example") + "&about=Hi&sex=2");
        upload(nick, "secret", 0xffff0000);
        upload(nick, "secret", 0xff00ff00);
        // Splitting on the USER_THUMB_ID key leaves the header in names[0]; each later piece reads
        // "id status name", so token 2 is the file name, e.g. "7 1 123.jpg" gives "123.jpg".
        String[] names = TestServer.call("c=photolist&n=" + nick).split("USER_THUMB_ID\t");
        String first = names[1].trim().split(" ")[2], second = names[2].trim().split(" ")[2];
        // The registration time comes back in seconds, so the assertion below multiplies it by
        // 1000 and formats it in the default time zone, as the row is expected to show it.
        long regTime = Long.parseLong(TestServer.call("c=uinfo&n=" + nick).split("USER_REG_TIME\t")[1].split("\n")[0].trim());

        userinfoActivity activity = open(nick);
        Map<String, TextView> rows = rows(activity);
        assertEquals(nick, ((TextView) activity.findViewById(R.id.top_button)).getText().toString());
        assertEquals(nick, rows.get("Ник: ").getText().toString());
        assertEquals("Anna", rows.get("Имя: ").getText().toString());
        assertEquals("Май", rows.get("Месяц рождения: ").getText().toString());
        assertEquals("2", rows.get("Фото: ").getText().toString());
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(regTime * 1000)),
                rows.get("Регистрация: ").getText().toString());
        assertEquals("http://anna.example", link(rows.get("Сайт: ")));
        assertEquals("http://vk.com/id12345", link(rows.get("ВКонтакте: ")));
        assertEquals("mailto:" + nick + "@mail.example", link(rows.get("E-mail: ")));
        assertTrue(link(rows.get("Телефон: ")).startsWith("tel:"));
        assertEquals("skype://anna.s", link(rows.get("Skype: ")));
        TextView sex = rows.get("Пол: ");
        assertEquals("Женский", sex.getText().toString());
        // The sex row holds label, icon and text, so child 1 is the icon.
        ImageView icon = (ImageView) ((LinearLayout) sex.getParent()).getChildAt(1);
        assertEquals(R.drawable.icon_female, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // the last row is blank
        LinearLayout lines = activity.findViewById(R.id.lines);
        LinearLayout last = (LinearLayout) lines.getChildAt(lines.getChildCount() - 1);
        assertEquals("", ((TextView) last.getChildAt(0)).getText().toString());
        assertEquals("", ((TextView) last.getChildAt(1)).getText().toString());

        // the thumbnail shows the first photo; each tap brings the next one, round
        ImageView thumb = activity.findViewById(R.id.IMG_ID);
        // Waits until a bitmap 4 pixels wide is shown, which only an uploaded photo has.
        TestServer.await(() -> thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 4);
        assertEquals(first, thumb.getTag());
        thumb.performClick();
        // Each tap asks for the next photo asynchronously, so the test waits on the tag rather
        // than asserting at once.
        TestServer.await(() -> second.equals(thumb.getTag()));
        assertEquals(0xffff0000, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(0, 0));
        thumb.performClick();
        // With two photos, the second tap wraps round to the first.
        TestServer.await(() -> first.equals(thumb.getTag()));
        assertEquals(0xff00ff00, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void unknownNickSaysSoAndClosesEvenAfterAnotherUsersInfo() throws Exception {
        String nick = TestServer.register("secret", 1);
        assertEquals(nick, rows(open(nick)).get("Ник: ").getText().toString());

        // The "nobody_" prefix gives a nick that was never registered. Opening it right after a
        // successful open checks that the activity still finishes even though another user's info
        // was loaded just before.
        userinfoActivity activity = open("nobody_" + nick);
        TestServer.await(activity::isFinishing);
        assertEquals(app.getString(R.string.nick_not_found), ShadowToast.getTextOfLatestToast());
        // No row is added for an unknown nick.
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.lines)).getChildCount());
    }

    /**
     * Builds a fresh menu on each call, fills it through onCreateContextMenu for the
     * top_button_menu view, and matches items by their title string. Returns null when no item has
     * that title, which the tests use to check that an item is absent.
     */
    private MenuItem menuItem(userinfoActivity activity, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.findViewById(R.id.top_button_menu), null);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(app.getString(title))) return menu.getItem(i);
        }
        return null;
    }

    /**
     * Types into the latest dialog's EDIT_TEXT_ID field and presses the neutral button. Idling the
     * main looper then runs the work that the click posted.
     */
    private void answerDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.EDIT_TEXT_ID)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuSendsMessageTogglesAlarmOpensProfileAndSearches() throws Exception {
        String nick = TestServer.register("secret", 1), other = TestServer.register("secret", 2);
        TestServer.logIn(nick, "secret");
        userinfoActivity activity = open(other);
        rows(activity);
        // While another user's profile is shown, the own-profile item is not offered.
        assertNull(menuItem(activity, R.string.my_profile_menu_2));

        ((MenuItemImpl) menuItem(activity, R.string.send_message)).invoke();
        answerDialog("hello");
        // Sending is asynchronous, so the test waits for the confirmation toast.
        TestServer.await(() -> ("Сообщение для " + other + " отправлено").equals(ShadowToast.getTextOfLatestToast()));
        // Reads the recipient's inbox with the recipient's own password (both users were
        // registered with "secret"). Fields in the answer are tab-separated, so "\thello" matches
        // the message text field.
        assertTrue(TestServer.call("c=messages&type=in&ul=" + other + "&up=" + TestServer.md5("secret")).contains("\thello"));

        ((MenuItemImpl) menuItem(activity, R.string.alarmclock_add)).invoke();
        String alarms = PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.alerting_alarms), "");
        // Nicks in the alarm preference are expected with a space on each side; matching with the
        // spaces keeps a longer nick containing this one from passing.
        assertTrue(alarms.contains(" " + other + " "));
        ((MenuItemImpl) menuItem(activity, R.string.alarmclock_delete)).invoke();
        alarms = PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.alerting_alarms), "");
        assertFalse(alarms.contains(other));
        // After deletion the menu offers adding again.
        assertNotNull(menuItem(activity, R.string.alarmclock_add));

        ((MenuItemImpl) menuItem(activity, R.string.nick_info)).invoke();
        // Answering the nick_info dialog with a nick starts another userinfoActivity for that
        // nick, which is then read back from the started intent.
        answerDialog(nick);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(userinfoActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("view://user_nick/" + nick, search.getDataString());

        userinfoActivity mine = open(nick);
        rows(mine);
        ((MenuItemImpl) menuItem(mine, R.string.my_profile_menu_2)).invoke();
        assertEquals(profileActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mine.isFinishing());
    }
}
