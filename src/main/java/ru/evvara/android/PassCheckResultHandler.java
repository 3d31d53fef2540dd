/*
 * Turns the server reply to a password check into a toast and, on failure, resets the password
 * preference. PassCheckTask posts it with the reply already split into lines. A first line
 * starting with ERR, or with anything other than REFRESH_TIME, is a failure; otherwise each
 * tab-separated line is scanned for SERVER_STATUS and CHECK_PASS. It closes the static
 * settingsActivity progress dialog that checkPassword opened before reporting.
 */
package ru.evvara.android;

import android.content.Context;
import android.widget.Toast;

import ru.evvara.android.informer.R;

class PassCheckResultHandler implements Runnable
{
    final PassCheckTask task;
    final String[] lines;

    PassCheckResultHandler(PassCheckTask task, String[] lines)
    {
        this.task = task;
        this.lines = lines;
    }

    public void run()
    {
        boolean error = false;

        if (this.lines[0].startsWith("ERR"))
        {
            error = true;
        }
        else if (this.lines[0].startsWith("REFRESH_TIME"))
        {
            for (String line : this.lines)
            {
                String[] pair = line.split("\t");
                if (pair.length > 0)
                {
                    // A zero SERVER_STATUS or a zero CHECK_PASS marks failure, and no later line
                    // resets error once it is set.
                    if (pair[0].startsWith("SERVER_STATUS") && Integer.parseInt(pair[1].trim()) == 0)
                    {
                        error = true;
                    }

                    if (!error && pair[0].startsWith("CHECK_PASS") && Integer.parseInt(pair[1].trim()) == 0)
                    {
                        error = true;
                    }
                }
            }
        }
        else
        {
            error = true;
        }

        try
        {
            if (settingsActivity.progressDialog.isShowing())
            {
                settingsActivity.progressDialog.cancel();
            }
        }
        catch (Exception ignored) {}

        Context context = task.activity.getApplicationContext();

        if (error)
        {
            settingsActivity.lastToast = Toast.makeText(context, R.string.auth_error, Toast.LENGTH_LONG);
            settingsActivity.lastToast.show();
            // Clearing the text empties the stored password, and the summary shows the
            // password-error string instead of the masked dots.
            this.task.passwordPreference.setText("");
            this.task.passwordPreference.setSummary(this.task.activity.getString(R.string.password_error));
        }
        else
        {
            settingsActivity.lastToast = Toast.makeText(context, R.string.auth_saved, Toast.LENGTH_LONG);
            settingsActivity.lastToast.show();
        }
    }
}
