/*
 * Counts down on a button: each tick disables it and shows the whole seconds left, and the finish
 * re-enables it with its retry label.
 */
package com.torvavel.canread.Utils;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.widget.Button;

public class TimeCount extends CountDownTimer {
    private Button btn_count;
    public TimeCount(long millisInFuture, long countDownInterval, Button btn) {
        super(millisInFuture, countDownInterval);
        this.btn_count = btn;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        btn_count.setEnabled(false);
        // Integer division drops the fraction, e.g. 59500 ms left shows 59s.
        btn_count.setText(millisUntilFinished /1000+"s");
        btn_count.setTextColor(Color.parseColor("#333333"));
    }

    @Override
    public void onFinish() {
        btn_count.setEnabled(true);
        btn_count.setText("重新发送");
        btn_count.setTextColor(Color.parseColor("#1485EE")); //主色
    }

}
