/*
 * Chooses between two paths at start. A missing or empty token in the "user" preferences sends the
 * user to LoginFirstActivity and ends this screen before any layout is set. Otherwise the layout
 * is set and initViews builds a ViewPager over a MainFragment and a StarFragment. Tab taps move
 * the pager and page changes recolour the tabs, so both stay in step whichever one the user uses.
 */
package com.torvavel.canread;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.torvavel.canread.Base.BaseActivity;
import com.torvavel.canread.Login.LoginFirstActivity;
import com.torvavel.canread.Main.MainFragment;
import com.torvavel.canread.Main.TabFragmentPagerAdapter;
import com.torvavel.canread.My.ArchiveActivity;
import com.torvavel.canread.My.SettingActivity;
import com.torvavel.canread.Star.StarFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. Without a stored "userToken" it hands over to the log-in screen; otherwise it
 * pages the to-read list and the star list, with entries to the archive and the settings.
 */
public class MainActivity extends BaseActivity {

    private Context mContext;
    private ViewPager mainViewPager;
    private TextView tab_read;
    private TextView tab_star;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);
        // The default "" puts a missing key in the same case as an empty token.
        String token = pref.getString("userToken", "");
        if (token.isEmpty()) {
            startActivity(new Intent(mContext, LoginFirstActivity.class));
            // finish and return keep this activity out of the back stack and skip setContentView
            // and initViews, so back from the log-in screen does not return here.
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        initViews();
    }

    private void initViews() {
        List<Fragment> list = new ArrayList<Fragment>();
        // The list order sets the page indexes used below: 0 is the to-read list and 1 is the star
        // list.
        list.add(new MainFragment());
        list.add(new StarFragment());

        mainViewPager = findViewById(R.id.mainViewPager);
        mainViewPager.setAdapter(new TabFragmentPagerAdapter(getSupportFragmentManager(), list));
        // Recolours the tabs on swipes as well as on taps, since setCurrentItem also reports a
        // page change.
        mainViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                changeTab(position);
            }
        });

        tab_read = findViewById(R.id.tab_read);
        tab_read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainViewPager.setCurrentItem(0);
            }
        });
        tab_star = findViewById(R.id.tab_star);
        tab_star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainViewPager.setCurrentItem(1);
            }
        });
        // The initial page raises no onPageSelected, so the first tab is coloured here by hand.
        changeTab(0);

        //归档
        TextView archive = findViewById(R.id.archive);
        archive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, ArchiveActivity.class));
            }
        });
        //设置
        TextView setting = findViewById(R.id.setting);
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, SettingActivity.class));
            }
        });
    }

    // The current tab is green, the other grey, as the detail screen's header tabs.
    private void changeTab(int index) {
        // Index 0 makes tab_read green and tab_star grey; index 1 does the reverse.
        tab_read.setTextColor(Color.parseColor(index == 0 ? "#21B33E" : "#666666"));
        tab_star.setTextColor(Color.parseColor(index == 1 ? "#21B33E" : "#666666"));
    }
}
