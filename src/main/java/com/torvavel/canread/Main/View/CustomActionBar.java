package com.torvavel.canread.Main.View;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvavel.canread.R;

/**
 * The bar at the top of each screen: a back arrow that finishes the activity, and the title. The
 * header tabs (change_container) and the "more" button (header_pot_layout) stay hidden until a
 * screen shows them.
 */
public class CustomActionBar extends LinearLayout {
    private TextView backText;
    private TextView titleText;

    public CustomActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_actionbar, this, true);
        backText = findViewById(R.id.header_back);
        titleText = findViewById(R.id.header_title);
    }

    public void setStyle(String title) {
        backText.setVisibility(View.VISIBLE);
        backText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).finish();
            }
        });
        titleText.setText(title);
    }

    public void setStyleNoBack(String title) {
        backText.setVisibility(View.GONE);
        titleText.setText(title);
    }
}
