/*
 * Runs the second network step of a profile save on a worker thread. It POSTs task.saveBody to
 * task.baseUrl, splits the reply into lines, and hands them to SaveResultHandler on the handler's
 * thread.
 */
package ru.evvara.android;

import android.os.Handler;

class SaveRequest implements Runnable {
    final SaveStarter starter;
    final Handler handler;

    SaveRequest(SaveStarter starter, Handler handler) {
        this.starter = starter;
        this.handler = handler;
    }

    @Override
    public void run() {
        String[] response = starter.task.profile.utils.sendRequest(
                starter.task.profile.getApplicationContext(),
                starter.task.baseUrl, "POST", starter.task.saveBody, null
        ).split("\n");

        handler.post(new SaveResultHandler(this, response));
    }
}
