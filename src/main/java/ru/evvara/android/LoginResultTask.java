/*
 * Applies the outcome of a background login on the thread whose Handler posted it, which LoginTask
 * creates on the activity's UI thread. On success it stores the session, the user number and the
 * login time, notifies a service, opens the chat screen and closes the login screen. On failure it
 * shows the error text as a toast. Both paths re-enable the login button and dismiss the progress
 * dialog.
 */
package ru.evvara.android;

import android.content.Intent;
import android.widget.Toast;

import java.util.Date;

import ru.evvara.android.informer.R;

class LoginResultTask implements Runnable {
    final LoginTask task;
    final boolean success;

    LoginResultTask(LoginTask task, boolean success) {
        this.task = task;
        this.success = success;
    }

    @Override
    public void run() {
        if (success) {
            task.preferences.edit().putString(task.activity.getString(R.string.chat_session), task.activity.session).apply();
            task.preferences.edit().putString(task.activity.getString(R.string.chat_usernum), task.activity.userNum).apply();
            Date now = new Date();
            // Each value goes through its own editor and is applied asynchronously. The time is
            // stored as whole Unix seconds, so 1234567 ms is stored as 1234.
            task.preferences.edit().putInt(task.activity.getString(R.string.chat_session_time), (int)(now.getTime()/1000L)).apply();
            Intent intent = new Intent("ACTION_MAIN_SERVICE");
            intent.putExtra("MAIN_SERVICE", "UPDATE");
            task.activity.sendBroadcast(intent);
            Intent chatIntent = new Intent(task.currentActivity, chatActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a chat screen already on the back stack and drops
            // the screens above it, instead of stacking a second one.
            chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            task.activity.startActivity(chatIntent);
            task.button.setEnabled(true);
            // Any exception from the dialog is swallowed, so the login screen still finishes
            // below.
            try {
                if (task.activity.progressDialog.isShowing()) {
                    task.activity.progressDialog.cancel();
                }
            } catch (Exception e) {
                // ignore
            }
            task.currentActivity.finish();
        } else {
            authActivity.lastToast = Toast.makeText(task.currentActivity.getApplicationContext(), task.activity.errorMessage, Toast.LENGTH_LONG);
            authActivity.lastToast.show();
            task.button.setEnabled(true);
            try {
                if (task.activity.progressDialog.isShowing()) {
                    task.activity.progressDialog.cancel();
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
