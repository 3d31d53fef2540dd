/*
 * Finishes registration by parsing the server's reply to the register request and, on success,
 * saving the credentials and moving to authActivity. It reads the same reply format as the
 * nickname check: ERR or an unknown first line fails, and REFRESH_TIME lines are tab-separated
 * pairs where SERVER_STATUS 0 or REG_STATUS above 0 fail and REG_ERROR supplies the message. All
 * context, including the activity, preferences, login and password, is reached back through
 * RegisterRequestTask, NickCheckResultHandler and NickCheckTask.
 */
package ru.evvara.android;

import android.content.Intent;
import android.widget.Toast;

import ru.evvara.android.informer.R;

class RegisterResultHandler implements Runnable
{
    final RegisterRequestTask requestTask;
    final String[] lines;

    RegisterResultHandler(RegisterRequestTask requestTask, String[] lines)
    {
        this.requestTask = requestTask;
        this.lines = lines;
    }

    @Override
    public void run()
    {
        boolean error = false;
        // Fallback message. The trimmed text of any REG_ERROR line overwrites it even when no
        // failure flag is set, but it is shown only on failure.
        String error_str = this.requestTask.resultHandler.task.activity.getString(R.string.not_registered);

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
                    if (pair[0].startsWith("SERVER_STATUS") && Integer.parseInt(pair[1].trim()) == 0)
                    {
                        error = true;
                    }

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

        // Dismisses the dialog shown by NickCheckResultHandler; any exception is swallowed so the
        // result is still reported.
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
            registerActivity.lastToast = Toast.makeText(requestTask.resultHandler.task.activity.getApplicationContext(), error_str, Toast.LENGTH_LONG);
            registerActivity.lastToast.show();
        }
        else
        {
            // Login and password are stored under the same preference keys the settings screen
            // edits, so settingsActivity later displays them.
            requestTask.resultHandler.task.preferences.edit().putString(this.requestTask.resultHandler.task.activity.getString(R.string.user_login), this.requestTask.resultHandler.task.login).apply();
            requestTask.resultHandler.task.preferences.edit().putString(this.requestTask.resultHandler.task.activity.getString(R.string.user_password), this.requestTask.resultHandler.task.password).apply();

            registerActivity.lastToast = Toast.makeText(this.requestTask.resultHandler.task.activity.getApplicationContext(), R.string.registered, Toast.LENGTH_LONG);
            registerActivity.lastToast.show();

            // The new activity is started before task.context is finished, which removes the
            // register screen from the back stack.
            Intent intent = new Intent(requestTask.resultHandler.task.context, authActivity.class);
            requestTask.resultHandler.task.activity.startActivity(intent);
            requestTask.resultHandler.task.context.finish();
        }
    }
}
