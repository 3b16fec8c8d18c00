/*
 * Base screen that, between onStart and onStop, receives each NotiEvent posted on the default
 * EventBus and shows it as an alert with an OK button.
 */
package com.daltaria.repostgram;

import android.app.Activity;
import android.app.AlertDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityBase extends Activity {

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        // Unregistering before super.onStop means a stopped screen gets no further events.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotiEvent(NotiEvent event) {
        new AlertDialog.Builder(this)
                .setTitle(event.getTitle())
                .setMessage(event.getBody())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
