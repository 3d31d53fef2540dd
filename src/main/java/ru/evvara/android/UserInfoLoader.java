/*
 * Background runnable that gets the profile reply and hands it to the UI thread. run reuses the
 * static userinfoActivity.cachedInfo when it is set; otherwise it does a GET on url through
 * owner.api and stores the split lines as that cache. Either way it posts an InfoLinesApplier
 * through handler, which runs it on the thread that owns the handler.
 */
package ru.evvara.android;

import android.app.Activity;
import android.os.Handler;
import android.widget.Button;

import java.util.HashMap;

class UserInfoLoader implements Runnable
{
    final userinfoActivity owner;
    final String url;
    final Handler handler;
    final Activity activity;
    final Button button;
    final HashMap labels;

    UserInfoLoader(userinfoActivity owner, String url, Handler handler, Activity activity, Button button, HashMap labels)
    {
        this.owner = owner;
        this.url = url;
        this.handler = handler;
        this.activity = activity;
        this.button = button;
        this.labels = labels;
    }

    @Override
    public void run()
    {
        final String lines[];
        if (userinfoActivity.cachedInfo==null)
        {
            lines = owner.api.sendRequest(owner.getApplicationContext(), url, "GET", null, null).split("\n");
            // The cache is filled before the lines are applied, so a recreated activity for the
            // same nick skips the request.
            userinfoActivity.cachedInfo = lines;
        } else
            lines = userinfoActivity.cachedInfo;
        handler.post(new InfoLinesApplier(this, lines));
	}
}
