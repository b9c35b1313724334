package com.torvavel.canread.Base;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.torvavel.canread.Utils.DisplayUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * Every screen's base: the font scale is fixed at 1.0, and a screen that registered with EventBus
 * is unregistered when it is destroyed.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(DisplayUtil.attachBaseContext(newBase, 1.0f));
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
}
