/*
 * Handles the reply to the savecheck request on the handler's thread, using the same line parsing
 * as the final save result. Only the default message, nick_not_checked, differs. On failure it
 * closes the shared progress dialog and toasts. On success it reopens that dialog as "saving" and
 * starts SaveRequest on a new thread, carrying this object so SaveRequest can reach the task.
 */
package ru.evvara.android;

import android.app.ProgressDialog;
import android.os.Handler;
import android.widget.Toast;

import ru.evvara.android.informer.R;

class SaveStarter implements Runnable {
    final SaveCheckTask task;
    final String[] data;

    SaveStarter(SaveCheckTask task, String[] data) {
        this.task = task;
        this.data = data;
    }

    @Override
    public void run() {
        boolean error = false;
        String msg = task.profile.getString(R.string.nick_not_checked);

        // The first line must start with REFRESH_TIME. Otherwise the check is treated as failed
        // without looking at other lines.
        if (data[0].startsWith("ERR") || !data[0].startsWith("REFRESH_TIME")) {
            error = true;
        } else {
            for (String line : data) {
                String[] parts = line.split("\t");
                if (parts.length > 1) {
                    if (parts[0].startsWith("SERVER_STATUS") && Integer.parseInt(parts[1].trim()) == 0) {
                        error = true;
                    }
                    // SAVE_STATUS is only examined while no error has been found yet, and any
                    // positive value fails the check. SAVE_ERROR text replaces the default message
                    // regardless of order.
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
            if (profileActivity.progressDialog.isShowing()) profileActivity.progressDialog.cancel();
        } catch (Exception ignored) {}

        if (error) {
            profileActivity.lastToast = Toast.makeText(task.profile.getApplicationContext(), msg, Toast.LENGTH_LONG);
            profileActivity.lastToast.show();
        } else {
            // The same static dialog that was just cancelled is reconfigured and shown again.
            // SaveResultHandler closes it later.
            profileActivity.progressDialog.setMessage(task.profile.getString(R.string.saving));
            profileActivity.progressDialog.setCancelable(true);
            profileActivity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            profileActivity.progressDialog.show();

            // A no-argument Handler binds to the current thread's Looper, so SaveResultHandler
            // will run on the thread executing this runnable.
            Handler saveHandler = new Handler();
            new Thread(new SaveRequest(this, saveHandler)).start();
        }
    }
}
