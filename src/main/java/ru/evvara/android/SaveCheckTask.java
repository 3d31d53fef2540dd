/*
 * A Runnable meant for a worker thread. It sends a GET to checkUrl through the profile's AppUtils,
 * splits the answer into lines, and posts a SaveStarter holding this task and those lines to
 * handler, so the follow-up runs on the handler's thread. The other fields are not read here;
 * SaveStarter reaches them through this task.
 */
package ru.evvara.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;

class SaveCheckTask implements Runnable {
    final profileActivity profile;
    final String checkUrl;
    final Handler handler;
    final String baseUrl;
    final String saveBody;
    final SharedPreferences preferences;
    final String password;
    final Activity activity;

    SaveCheckTask(profileActivity profile, String checkUrl, Handler handler, String baseUrl,
                  String saveBody, SharedPreferences preferences, String password, Activity activity) {
        this.profile = profile;
        this.checkUrl = checkUrl;
        this.handler = handler;
        this.baseUrl = baseUrl;
        this.saveBody = saveBody;
        this.preferences = preferences;
        this.password = password;
        this.activity = activity;
    }

    @Override
    public void run() {
        String[] data = profile.utils.sendRequest(profile.getApplicationContext(), checkUrl, "GET", null, null).split("\n");
        handler.post(new SaveStarter(this, data));
    }
}
