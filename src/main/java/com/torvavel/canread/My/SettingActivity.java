/*
 * Shows account settings: a logout button that clears the stored user preferences and restarts at
 * the login screen in a fresh task, a link to DeleteAccountActivity, and the user's phone number
 * with its middle digits masked. The number comes from the saved preferences, otherwise from the
 * bindPhone intent extra, and with neither it becomes a link to the login screen.
 */
package com.torvavel.canread.My;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torvavel.canread.Base.BaseActivity;
import com.torvavel.canread.Login.LoginFirstActivity;
import com.torvavel.canread.Main.View.CustomActionBar;
import com.torvavel.canread.R;
import com.torvavel.canread.Views.CustomButton;

public class SettingActivity extends BaseActivity {

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        mContext = this;

        CustomActionBar actionBar = (CustomActionBar) findViewById(R.id.actionbar_1);
        actionBar.setStyle("设置");

        initViews();

    }

    private void initViews() {

        //退出登录
        CustomButton logoutButton = (CustomButton) findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Preferences are cleared synchronously with commit, then the login screen
                // replaces the whole task.
                SharedPreferences.Editor editor = getSharedPreferences("user", MODE_PRIVATE).edit();
                editor.clear();
                editor.commit();
                Intent intent = new Intent(mContext, LoginFirstActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        });
        //删除账号
        TextView deleteButton = (TextView) findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mContext, DeleteAccountActivity.class);
                startActivity(intent);
            }
        });

        //手机号
        SharedPreferences pref = mContext.getSharedPreferences("user", MODE_PRIVATE);
        // Defaults to empty when no phone is saved, which fails the length check below.
        String phone = pref.getString("phone", "");
        //已经绑定
        if(phone != null && phone.length() == 11){
            TextView phoneView = (TextView) findViewById(R.id.phone);
            StringBuilder builder2 = new StringBuilder(phone);
            // Characters 3 to 6 are replaced, so 12345678901 becomes 123****8901.
            builder2.replace(3,7,"****");
            phoneView.setText(builder2.toString());

        }else{
            //获取接收到的phone
            String bindPhone = getIntent().getStringExtra("bindPhone");
            TextView phoneView = (TextView) findViewById(R.id.phone);
            // The extra gets the same 11-character check and masking as the saved value.
            if(bindPhone != null && bindPhone.length() == 11){
                StringBuilder builder2 = new StringBuilder(bindPhone);
                builder2.replace(3,7,"****");
                phoneView.setText(builder2.toString());
            }else{
                // With neither, the phone text turns into a link to the login screen, sent with
                // the extra pushType "1".
                phoneView.setTextColor(Color.parseColor("#1485EE"));
                phoneView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, LoginFirstActivity.class);
                        intent.putExtra("pushType", "1");
                        startActivity(intent);
                    }
                });
            }
        }

    }

}
