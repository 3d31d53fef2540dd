/*
 * Runs the whole app once under Robolectric and asserts nothing. It starts the launcher activity
 * named in the manifest and, for a few seconds, creates each service the app starts while running
 * the main looper. It then prints the user count and the list, and saves a 480 by 800 picture of
 * the screen. Native graphics mode is needed so that drawing produces real pixels.
 */
package ru.evvara.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.evvara.android.informer.R;

/*
 * Starts the app the way its host runs it (README, "Start"); not a part of the test run
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();

        // the launcher activity of the manifest
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent gives the class name as text, so the class is loaded by reflection;
        // the cast is unchecked, which is why the warning is suppressed.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // the host's part: create the services that the app starts, let broadcasts and the looper run
        for (int i = 0; i < 100; i++) {
            // Each round takes at most one started-service intent; a service started later is
            // picked up in a later round.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                // startCommand with flags 0 and start id 1 runs onStartCommand as a first start
                // would.
                Robolectric.buildService((Class<? extends Service>) Class.forName(started.getComponent().getClassName()), started)
                        .create().startCommand(0, 1);
            }
            // Idling the main looper delivers the broadcasts and the results that worker threads
            // posted to it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }

        System.out.println(((TextView) activity.findViewById(R.id.top_listbutton)).getText());
        ListView list = activity.findViewById(R.id.top_userlist);
        // A list that never got an adapter prints no names.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + ((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get("name"));
        }

        // The window was never shown on a real screen, so the decor view is measured and laid out
        // at a fixed size before it is drawn.
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The picture goes to the target folder, relative to the working directory.
        try (FileOutputStream out = new FileOutputStream("target/informer.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/informer.png");
    }
}
