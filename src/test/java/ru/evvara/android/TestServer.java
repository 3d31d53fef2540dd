/*
 * Gives the tests one local protocol server and the app-side steps around it. start() launches the
 * server as a separate Java process on a fixed port unless something already answers there, so
 * every test class can call it. call() and the register, md5 and enc helpers send requests
 * formatted as the app does. logIn writes the stored credentials the screens read. await lets
 * Robolectric's paused main looper run posted callbacks while background requests finish, and the
 * menu, receiver and service helpers perform steps the OS would.
 */
package ru.evvara.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;

import java.io.File;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import ru.evvara.android.informer.R;

/*
 * The tests' side of the stand-in server (stubs/InformerServer.java) and of the host
 */
final class TestServer {

    /**
     * The port the server process is given and that answers() probes.
     */
    static final int PORT = 8765;

    // starts the stand-in once per JVM: each Robolectric test class has its own class loader
    static void start() throws Exception {
        if (answers()) return;
        // Runs the server's single source file with the current JVM's own java launcher, so no
        // separate build step is needed.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "stubs/InformerServer.java", String.valueOf(PORT))
                .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
        // The server process is destroyed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls every 100 ms for up to 300 rounds, about 30 s, until the port accepts.
        for (int i = 0; i < 300 && !answers(); i++) Thread.sleep(100);
        if (!answers()) fail("the stand-in server did not start");
    }

    private static boolean answers() {
        // Any accepted connection counts as the server answering, and the socket is closed
        // straight away.
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // lets the main looper run until the condition holds
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds with 20 ms sleeps, so at least 20 s pass before the test fails.
        for (int i = 0; i < 1000; i++) {
            // Idling runs the tasks posted to the main looper, which is where answers from
            // background threads reach the views. The sleep gives those threads time between
            // checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    // a call of the protocol, as the app sends it
    static String call(String params) {
        Application app = RuntimeEnvironment.getApplication();
        // The GUID id goes first and no file is attached; the raw answer text is returned.
        return new AppUtils().sendRequest(app, app.getString(R.string.mobile_informer_URL), "POST",
                "id=" + app.getString(R.string.mobile_informer_GUID) + "&" + params, null);
    }

    static String md5(String password) {
        // The password is lowercased before hashing, so the hash is the same whatever the case of
        // the input.
        return new AppUtils().md5(password.toLowerCase());
    }

    static String enc(String value) throws Exception {
        // Each Cyrillic letter becomes one windows-1251 byte, written as one %XX.
        return URLEncoder.encode(value, "windows-1251");
    }

    // a new user of the stand-in, registered through the protocol; returns the nick
    static String register(String password, int sex) throws Exception {
        return register("u", password, sex);
    }

    // the same, with the nick starting with the prefix
    static String register(String prefix, String password, int sex) throws Exception {
        // The nick is the prefix plus a random non-negative int in base 36; for example, 35 gives
        // "uz" and 36 gives "u10".
        String nick = prefix + Integer.toString(new Random().nextInt(Integer.MAX_VALUE), 36);
        // The password goes as URL-safe Base64 of its windows-1251 bytes, and trim drops the line
        // break these flags append.
        String passwd = Base64.encodeToString(password.getBytes("windows-1251"), Base64.URL_SAFE).trim();
        // The answer is not checked, so the nick is returned even if the server refused it.
        call("c=register&nick=" + nick + "&email=" + nick + "@mail.example&passwd=" + passwd
                + "&name=" + enc("Имя " + nick) + "&sex=" + sex);
        return nick;
    }

    // keeps the credentials as the app does after a log-in
    static void logIn(String nick, String password) {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so a screen built right after reads these values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.user_login), nick)
                .putString(app.getString(R.string.user_password), password).commit();
    }

    static String session(String nick, String password) {
        // Keeps only the word characters after SESSION_HASH and a tab. Without that field, the
        // whole answer comes back unchanged.
        return call("c=sessionstart&num=&ul=" + nick + "&up=" + md5(password))
                .replaceAll("(?s).*SESSION_HASH\t(\\w+).*", "$1");
    }

    // the screen's context menu of the view (a list's row at position), as a long tap builds it
    static Menu menu(Activity activity, View view, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Calls the activity's own menu hook with a row info whose position and id are both set to
        // position.
        activity.onCreateContextMenu(menu, view, new AdapterView.AdapterContextMenuInfo(view, position, position));
        return menu;
    }

    // runs the item whose title starts with the string, as a tap would
    static void click(Menu menu, int title) {
        String text = RuntimeEnvironment.getApplication().getString(title);
        for (int i = 0; i < menu.size(); i++) {
            // Prefix matching lets titles with extra text after the string still match, and the
            // first such item wins.
            if (menu.getItem(i).getTitle().toString().startsWith(text)) {
                ((MenuItemImpl) menu.getItem(i)).invoke();
                return;
            }
        }
        fail("no menu item " + text);
    }

    // the receivers of the action take no broadcast from other apps
    static boolean notExported(String action) {
        boolean found = false;
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (!receiver.intentFilter.hasAction(action)) continue;
            // One receiver for the action that lacks the not-exported flag is enough to return
            // false.
            if ((receiver.flags & Context.RECEIVER_NOT_EXPORTED) == 0) return false;
            found = true;
        }
        // Also false when no receiver has the action at all.
        return found;
    }

    // plays the OS: creates the service that the app asked for last
    static <T extends android.app.Service> ServiceController<T> startedService(Class<T> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Intents for other services are taken off the queue and dropped while searching.
        while (intent != null && !intent.getComponent().getClassName().equals(cls.getName())) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        if (intent == null) fail(cls.getSimpleName() + " was not started");
        // Creates the service and delivers the intent with flags 0 and start id 1.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }
}
