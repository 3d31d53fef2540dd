/*
 * Drives the photo screen under Robolectric against the local protocol server. Users are
 * registered and photos uploaded through the same request helper the app uses. The screen is then
 * opened, and the test waits on its views as background answers reach the main looper. One test
 * walks the gallery, deletes a photo, and then reopens the screen from the intent it started. The
 * others cover the upload link that opens the document picker at once, and the cases of no
 * credentials, no photos, a refused password and a cancelled picker.
 */
package ru.evvara.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.evvara.android.informer.R;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {

    /**
     * The application context that resolves the string resources used both for the expected texts
     * and for the request helper.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // The screen keeps its photo info in a static field. Clearing it stops info cached by an
        // earlier test in the same class from being shown instead of a fresh server answer.
        ReflectionHelpers.setStaticField(photoActivity.class, "cachedPhotoInfo", null);
    }

    /**
     * Writes a 4×3 PNG of one opaque colour to a temp file. PNG is lossless, so the preview's
     * pixel (0,0) reads back exactly this colour, and shownColor can tell the uploads apart.
     */
    private static File png(int color) throws Exception {
        File file = File.createTempFile("photo", ".png");
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * setup() takes the activity through create, start and resume, so its loading has already
     * begun when this returns.
     */
    private photoActivity open(Intent intent) {
        return Robolectric.buildActivity(photoActivity.class, intent).setup().get();
    }

    /**
     * Pixel (0,0) of the preview bitmap, or 0 while the preview holds no bitmap. Every test colour
     * has alpha ff, so 0 never matches one.
     */
    private static int shownColor(Activity activity) {
        ImageView preview = activity.findViewById(R.id.imagepreview);
        return preview.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(0, 0) : 0;
    }

    /**
     * The expected caption is the state string, a newline, the date label and the upload time,
     * read from the file name as Unix seconds. For example, "1234.jpg" gives 1234 × 1000 = 1234000
     * ms, formatted in the default time zone.
     */
    private String state(int state, String name) {
        return app.getString(state) + "\n" + app.getString(R.string.photo_date) + " "
                + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(Long.parseLong(name.replace(".jpg", "")) * 1000));
    }

    @Test
    public void showsPreviewsAndChosenPhotoAndDeletesIt() throws Exception {
        String nick = TestServer.register("secret", 1);
        TestServer.logIn(nick, "secret");
        // Red is uploaded first and green second, so the list's first entry is red and the screen
        // opens on it.
        for (int color : new int[] {0xffff0000, 0xff00ff00}) {
            new AppUtils().sendRequest(app, app.getString(R.string.mobile_informer_URL), "POST", "c=photoupload&id="
                    + app.getString(R.string.mobile_informer_GUID) + "&ul=" + nick + "&up=" + TestServer.md5("secret"), png(color).getPath());
        }
        // Splitting on the thumb marker leaves the header in list[0] and one entry per photo after
        // it. The third space-separated field of an entry is the file name that captions and row
        // tags are compared with.
        String[] list = TestServer.call("c=photolist&n=" + nick).split("USER_THUMB_ID\t");
        String first = list[1].trim().split(" ")[2], second = list[2].trim().split(" ")[2];

        photoActivity activity = open(new Intent(app, photoActivity.class));
        TextView text = activity.findViewById(R.id.textpreview);
        // The caption turns visible only once the first photo's info has come, so the checks below
        // see the loaded state.
        TestServer.await(() -> text.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.my_photo_edit) + " (2)", ((TextView) activity.findViewById(R.id.top_button)).getText().toString());
        Gallery gallery = activity.findViewById(R.id.gallery);
        assertEquals(2, gallery.getAdapter().getCount());
        assertEquals(state(R.string.photo_active, first), text.getText().toString());
        assertEquals(0xffff0000, shownColor(activity));

        // tapped before its preview has come
        View item = gallery.getAdapter().getView(1, null, gallery);
        gallery.performItemClick(item, 1, 1);
        // Waits for both the green bitmap and a visible caption before reading the caption.
        TestServer.await(() -> shownColor(activity) == 0xff00ff00 && text.getVisibility() == View.VISIBLE);
        assertEquals(state(R.string.photo_active, second), text.getText().toString());

        activity.findViewById(R.id.buttondelete).performClick();
        // A successful delete closes the screen and starts it again; the reopen below picks up
        // that started intent.
        TestServer.await(activity::isFinishing);
        assertEquals("Фото удалено", ShadowToast.getTextOfLatestToast());
        // The server still lists the second photo, now with 13 in the field before its name.
        assertTrue(TestServer.call("c=photolist&n=" + nick).contains(" 13 " + second));

        // the screen opens again: the deleted photo says so and is not deleted twice
        photoActivity again = open(shadowOf(activity).getNextStartedActivity());
        TextView text2 = again.findViewById(R.id.textpreview);
        TestServer.await(() -> text2.getVisibility() == View.VISIBLE);
        // The count drops to one, while the gallery still has a row at position 1 for the deleted
        // photo.
        assertEquals(app.getString(R.string.my_photo_edit) + " (1)", ((TextView) again.findViewById(R.id.top_button)).getText().toString());
        Gallery gallery2 = again.findViewById(R.id.gallery);
        View item2 = gallery2.getAdapter().getView(1, null, gallery2);
        // The row's tag becomes the photo name once its preview has loaded. Clicking earlier would
        // repeat the early-tap path already covered above.
        TestServer.await(() -> second.equals(item2.getTag()));
        gallery2.performItemClick(item2, 1, 1);
        TestServer.await(() -> shownColor(again) == 0xff00ff00 && text2.getVisibility() == View.VISIBLE);
        // The caption now carries the deleted-state string instead of the active one.
        assertEquals(state(R.string.photo_delete, second), text2.getText().toString());
        again.findViewById(R.id.buttondelete).performClick();
        assertEquals(app.getString(R.string.photo_deleted), ShadowToast.getTextOfLatestToast());
        // Pressing delete on an already deleted photo only shows the toast, and the screen stays
        // open.
        assertFalse(again.isFinishing());
    }

    /**
     * Answers the picker the screen launched. It first checks that this is an open-document
     * request for images. It then returns the result code with the file's URI, or with no data
     * when file is null, as a cancel does.
     */
    private static void pick(Activity activity, int result, File file) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        shadowOf(activity).receiveResult(picker.intent, result, file == null ? null : new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void uploadsFromThePickerStraightFromPhotoUploadLink() throws Exception {
        String nick = TestServer.register("secret", 2);
        TestServer.logIn(nick, "secret");
        photoActivity activity = open(new Intent(app, photoActivity.class).setData(Uri.parse("photo://upload/")));
        pick(activity, Activity.RESULT_OK, png(0xff0000ff));
        TestServer.await(activity::isFinishing);
        assertEquals("Фото загружено", ShadowToast.getTextOfLatestToast());
        // After the upload the screen starts itself again to show the new photo.
        assertEquals(photoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(TestServer.call("c=photolist&n=" + nick).contains("USER_PHOTO_COUNT\t1"));
    }

    @Test
    public void noCredentialsNoPhotosWrongPasswordAndCancelledPicker() throws Exception {
        photoActivity activity = open(new Intent(app, photoActivity.class));
        // Without stored credentials the screen shows the hint, starts the log-in screen and
        // finishes.
        assertEquals(app.getString(R.string.nopass_check_options), ShadowToast.getTextOfLatestToast());
        assertEquals(authActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // no photos yet: says so and opens the picker; the upload with a wrong password is refused
        String nick = TestServer.register("secret", 1);
        // The password is wrong, yet the no-photos toast still appears and the picker still opens;
        // only the upload itself is refused.
        TestServer.logIn(nick, "wrong");
        activity = open(new Intent(app, photoActivity.class));
        TestServer.await(() -> app.getString(R.string.photo_no_photos).equals(ShadowToast.getTextOfLatestToast()));
        pick(activity, Activity.RESULT_OK, png(0xff0000ff));
        TestServer.await(() -> "Неверный пароль".equals(ShadowToast.getTextOfLatestToast()));
        // The refused upload leaves the server's count at zero.
        assertTrue(TestServer.call("c=photolist&n=" + nick).contains("USER_PHOTO_COUNT\t0"));

        activity = open(new Intent(app, photoActivity.class).setData(Uri.parse("photo://upload/")));
        // Cancelling the picker that the upload link opened closes the screen.
        pick(activity, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
