/*
 * Shows the binding screen and wires its two buttons. The bind button builds a WeChat API handle
 * on each click, checks that the client is installed, registers the app id and sends an
 * authorisation request. The skip button forwards the incoming token to MainActivity and closes
 * this screen.
 */
package com.torvavel.canread.Login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torvavel.canread.Base.BaseActivity;
import com.torvavel.canread.MainActivity;
import com.torvavel.canread.R;
import com.torvavel.canread.Utils.Constants;
import com.torvavel.canread.Views.CustomButton;

/**
 * Offered after log-in when the account has no WeChat binding (extras "token" and "fromLogin").
 * One button asks WeChat to authorise, the other goes on to the main screen.
 */
public class BindwxActivity extends BaseActivity {

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindwx);
        mContext = this;
        initViews();
    }

    private void initViews() {
        CustomButton bindButton = findViewById(R.id.bindButton);
        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The third argument turns on signature checking of the WeChat client; the handle
                // is made anew on every click, not kept in a field.
                IWXAPI wxapi = WXAPIFactory.createWXAPI(mContext, Constants.WX_APP_ID, true);
                //判断是否安装微信客户端
                if (!wxapi.isWXAppInstalled()) {
                    // Returns before registering, so no request is sent when there is no client to
                    // receive it.
                    showToast("您还没有安装微信");
                    return;
                }
                wxapi.registerApp(Constants.WX_APP_ID);
                SendAuth.Req req = new SendAuth.Req();
                // snsapi_userinfo asks for the user-profile scope; state comes back unchanged in
                // the authorisation reply, which lets the reply be matched to this bind request.
                req.scope = "snsapi_userinfo";
                req.state = "canread_bind";
                wxapi.sendReq(req);
            }
        });

        CustomButton skipButton = findViewById(R.id.skipButton);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, MainActivity.class);
                // Passes on the token this screen was started with; getStringExtra gives null when
                // the extra is absent.
                intent.putExtra("token", getIntent().getStringExtra("token"));
                startActivity(intent);
                // finish drops the bind screen from the back stack, so back from the main screen
                // does not return here.
                finish();
            }
        });
    }

    /**
     * Long toast, centred on screen rather than at the default bottom position.
     */
    public void showToast(String msg) {
        Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
