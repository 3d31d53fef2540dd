/*
 * Runs the network login off the UI thread. It checks the password, then saves the credentials and
 * opens a session only if that check passed. It then posts a LoginResultTask carrying the final
 * result to the handler, so the UI is updated on that handler's thread.
 */
package ru.evvara.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Button;

import ru.evvara.android.informer.R;

class LoginTask implements Runnable {
    final authActivity activity;
    final SharedPreferences preferences;
    final Handler handler;
    final Activity currentActivity;
    final Button button;

    LoginTask(authActivity activity,
              SharedPreferences preferences,
              Handler handler,
              Activity currentActivity,
              Button button) {
        this.activity = activity;
        this.preferences = preferences;
        this.handler = handler;
        this.currentActivity = currentActivity;
        this.button = button;
    }

    @Override
    public void run() {
        boolean authSuccess = activity.checkPassword();
        if (authSuccess) {
            preferences.edit().putString(activity.getString(R.string.user_login), activity.login).apply();
            preferences.edit().putString(activity.getString(R.string.user_password), activity.password).apply();
            // A failed session overrides the passed check, so success means both requests
            // succeeded.
            authSuccess = activity.startSession();
        }
        handler.post(new LoginResultTask(this, authSuccess));
    }
}
