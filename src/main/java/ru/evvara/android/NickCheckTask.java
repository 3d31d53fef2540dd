/*
 * Fetches checkUrl with a GET request on a worker thread, splits the reply into lines, and posts
 * them wrapped in NickCheckResultHandler to the handler's thread. The other constructor arguments
 * are never read here. They are only stored so the result handler can reach them through this
 * task.
 */
package ru.evvara.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;

/**
 * @class NickCheckTask
 * @brief Выполняет проверку ника пользователя.
 */
class NickCheckTask implements Runnable
{
    final registerActivity activity;
    final String checkUrl;
    final Handler handler;
    final String registerUrl;
    final String registerData;
    final SharedPreferences preferences;
    final String login;
    final String password;
    final Activity context;

    NickCheckTask(registerActivity activity, String checkUrl, Handler handler, String registerUrl, String registerData, SharedPreferences preferences, String login, String password, Activity context)
    {
        this.activity = activity;
        this.checkUrl = checkUrl;
        this.handler = handler;
        this.registerUrl = registerUrl;
        this.registerData = registerData;
        this.preferences = preferences;
        this.login = login;
        this.password = password;
        this.context = context;
    }

    public void run()
    {
        String serverAnswer = this.activity.api.sendRequest(this.activity.getApplicationContext(), this.checkUrl, "GET", null, null);
        String[] serverAnswerLines = serverAnswer.split("\n");

        // The reply is posted rather than handled here, so any view or toast work happens on the
        // thread that owns the handler, not on this worker thread.
        handler.post(new NickCheckResultHandler(this, serverAnswerLines));
    }
}
