/*
 * Interprets the line-based reply to the save request on the handler's thread. It always tries to
 * close the shared progress dialog. On failure it toasts a message. On success it stores the new
 * password, toasts confirmation, opens authActivity and finishes task.activity.
 */
package ru.evvara.android;

import android.content.Intent;
import android.widget.Toast;

import ru.evvara.android.informer.R;

class SaveResultHandler implements Runnable {
    final SaveRequest request;
    final String[] data;

    SaveResultHandler(SaveRequest request, String[] data) {
        this.request = request;
        this.data = data;
    }

    @Override
    public void run() {
        // msg keeps the generic not_saved text unless the reply carries a SAVE_ERROR line.
        boolean error = false;
        String msg = request.starter.task.profile.getString(R.string.not_saved);

        // A reply counts only if its first line starts with REFRESH_TIME, so an ERR line or any
        // other first line is a failure before any parsing.
        if (data[0].startsWith("ERR") || !data[0].startsWith("REFRESH_TIME")) {
            error = true;
        } else {
            for (String line : data) {
                String[] parts = line.split("\t");
                // Lines are tab-separated key and value, and lines without a value are ignored.
                // For example, "REFRESH_TIME\t60", "SAVE_STATUS\t2", "SAVE_ERROR\tbusy" gives
                // error true and msg "busy". A SERVER_STATUS of 0 also fails, and a SAVE_STATUS of
                // 0 passes.
                if (parts.length > 1) {
                    if (parts[0].startsWith("SERVER_STATUS") && Integer.parseInt(parts[1].trim()) == 0) {
                        error = true;
                    }
                    if (!error && parts[0].startsWith("SAVE_STATUS") && Integer.parseInt(parts[1].trim()) > 0) {
                        error = true;
                    }
                    if (parts[0].startsWith("SAVE_ERROR")) {
                        msg = parts[1].trim();
                    }
                }
            }
        }

        try {
            // Exceptions from the shared static dialog are swallowed so the result is still
            // reported.
            if (profileActivity.progressDialog.isShowing()) profileActivity.progressDialog.cancel();
        } catch (Exception ignored) {}

        if (error) {
            profileActivity.lastToast = Toast.makeText(request.starter.task.profile.getApplicationContext(), msg, Toast.LENGTH_LONG);
            profileActivity.lastToast.show();
        } else {
            // The value supplied as task.password is written under the user_password key, so later
            // screens that load saved credentials see it.
            request.starter.task.preferences.edit()
                    .putString(request.starter.task.profile.getString(R.string.user_password),
                            request.starter.task.password)
                    .apply();
            profileActivity.lastToast = Toast.makeText(request.starter.task.profile.getApplicationContext(), R.string.saved, Toast.LENGTH_LONG);
            profileActivity.lastToast.show();
            Intent intent = new Intent(request.starter.task.activity, authActivity.class);
            request.starter.task.profile.startActivity(intent);
            // Finishing task.activity after starting authActivity removes the profile screen from
            // the back stack.
            request.starter.task.activity.finish();
        }
    }
}
