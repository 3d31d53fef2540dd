/*
 * Sends the password-check POST from a background thread and hands the reply to
 * PassCheckResultHandler through the caller's Handler, so UI work happens on that handler's
 * thread. The reply is split on newlines before posting, and passwordPreference travels along so
 * the result handler can reset it.
 */
package ru.evvara.android;

import android.os.Handler;
import android.preference.EditTextPreference;

/**
 * @class PassCheckTask
 * @brief Проверяет введённый пароль на валидность.
 */
class PassCheckTask implements Runnable
{
    final settingsActivity activity;
    final String url;
    final String postData;
    final Handler handler;
    final EditTextPreference passwordPreference;

    PassCheckTask(settingsActivity activity, String url, String postData, Handler handler, EditTextPreference passwordPreference)
    {
        this.activity = activity;
        this.url = url;
        this.postData = postData;
        this.handler = handler;
        this.passwordPreference = passwordPreference;
    }

    @Override
    public void run()
    {
        String serverReply = this.activity.api.sendRequest(this.activity.getApplicationContext(), this.url, "POST", this.postData, null);
        String[] serverReplyLines = serverReply.split("\n");

        handler.post(new PassCheckResultHandler(this, serverReplyLines));
    }
}
