/*
 * Performs the registration POST on a background thread, using the URL and form data held by the
 * NickCheckTask behind its result handler, then posts the newline-split reply to
 * RegisterResultHandler on the given Handler.
 */
package ru.evvara.android;

import android.os.Handler;

class RegisterRequestTask implements Runnable
{
    final NickCheckResultHandler resultHandler;
    final Handler handler;

    RegisterRequestTask(NickCheckResultHandler resultHandler, Handler handler)
    {
        this.resultHandler = resultHandler;
        this.handler = handler;
    }

    @Override
    public void run()
    {
        String serverAnswer = this.resultHandler.task.activity.api.sendRequest(this.resultHandler.task.activity.getApplicationContext(), this.resultHandler.task.registerUrl, "POST", this.resultHandler.task.registerData, null);
        String[] serverAnswerLines = serverAnswer.split("\n");

        handler.post(new RegisterResultHandler(this, serverAnswerLines));
    }
}
