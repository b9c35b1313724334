/*
 * On each Next tap, reads the phone field. When the field is not blank after trimming, opens the
 * code screen with the number and with the pushType carried over from this screen's own intent. No
 * format or length check is made on the number.
 */
package com.torvavel.canread.Login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.torvavel.canread.Base.BaseActivity;
import com.torvavel.canread.R;
import com.torvavel.canread.Views.CustomButton;

/**
 * Phone entry. The number goes to SendCodeActivity as "mobile", with the "pushType" this screen
 * was started with ("1" when settings bind a phone).
 */
public class LoginFirstActivity extends BaseActivity {

    private Context mContext;
    private EditText phoneEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_first);
        mContext = this;
        initViews();
    }

    private void initViews() {
        phoneEdit = findViewById(R.id.phoneEdit);
        CustomButton nextButton = findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = phoneEdit.getText().toString().trim();
                // Whitespace-only input is caught here too because of the trim above, e.g. "  "
                // becomes "" and shows the prompt.
                if (mobile.isEmpty()) {
                    showToast("请输入手机号");
                    return;
                }
                Intent intent = new Intent(mContext, SendCodeActivity.class);
                intent.putExtra("mobile", mobile);
                // Forwarded as is; null when this screen was started without it, as MainActivity
                // does.
                intent.putExtra("pushType", getIntent().getStringExtra("pushType"));
                // This screen is not finished, so back from the code screen returns to the number
                // already typed.
                startActivity(intent);
            }
        });
    }

    public void showToast(String msg) {
        Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
