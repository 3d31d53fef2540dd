/*
 * Interprets the server's reply to the nickname and e-mail pre-check, then either reports failure
 * or starts the real registration request. It runs as a Runnable posted with the raw reply already
 * split into lines. The first line decides the path: ERR or any unrecognised start means failure,
 * and REFRESH_TIME means tab-separated key/value lines follow. On success it reuses the static
 * registerActivity progress dialog and starts RegisterRequestTask on a new thread, whose result
 * comes back through a Handler created here.
 */
package ru.evvara.android;

import android.app.ProgressDialog;
import android.os.Handler;
import android.widget.Toast;

import ru.evvara.android.informer.R;

class NickCheckResultHandler implements Runnable
{
    final NickCheckTask task;
    final String[] lines;

    NickCheckResultHandler(NickCheckTask task, String[] lines)
    {
        this.task = task;
        this.lines = lines;
    }

    public void run()
    {
        boolean error = false;
        // Default failure message, replaced only when the reply carries a REG_ERROR line with a
        // value.
        String error_str = this.task.activity.getString(R.string.nick_not_checked);

        if (this.lines[0].startsWith("ERR"))
        {
            error = true;
        }
        else if (this.lines[0].startsWith("REFRESH_TIME"))
        {
            for (String line : this.lines)
            {
                String[] pair = line.split("\t");
                if (pair.length > 1)
                {
                    // A SERVER_STATUS of 0 fails the check, and once error is set no later line
                    // can clear it.
                    if (pair[0].startsWith("SERVER_STATUS") && Integer.parseInt(pair[1].trim()) == 0)
                    {
                        error = true;
                    }

                    // REG_STATUS fails only when greater than zero, so REG_STATUS\t1 fails while
                    // REG_STATUS\t0 passes.
                    if (!error && pair[0].startsWith("REG_STATUS"))
                    {
                        if (Integer.parseInt(pair[1].trim()) > 0)
                        {
                            error = true;
                        }
                    }

                    if (pair[0].startsWith("REG_ERROR"))
                    {
                        error_str = pair[1].trim();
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
            if (registerActivity.progressDialog.isShowing())
            {
                registerActivity.progressDialog.cancel();
            }
        }
        catch (Exception ignored) {}

        if (error)
        {
            registerActivity.lastToast = Toast.makeText(this.task.activity.getApplicationContext(), error_str, Toast.LENGTH_LONG);
            registerActivity.lastToast.show();
        }
        else
        {
            registerActivity.progressDialog.setMessage(this.task.activity.getString(R.string.registering));
            registerActivity.progressDialog.setCancelable(true);
            registerActivity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            registerActivity.progressDialog.show();

            // Bound to the looper of the thread running this handler, so RegisterResultHandler is
            // posted back to that thread.
            Handler backhandler = new Handler();
            (new Thread(new RegisterRequestTask(this, backhandler))).start();
        }
    }
}
