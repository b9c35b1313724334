/*
 * Runs the phone verification-code screen: it sends a code to the number in the "mobile" intent
 * extra, starts a 60-second resend countdown and collects the code in six single-character fields.
 * Once all six fields hold text, the joined code goes to verifyCode, which logs in or, when the
 * "pushType" extra is "1", binds the number instead. A successful login saves the token in the
 * "user" preferences, and getUserInfo then fetches the profile and opens MainActivity or
 * BindwxActivity. Request callbacks post their toasts and navigation through runOnUiThread, and
 * mDialog is the loading dialog shared by these requests.
 */
package com.torvavel.canread.Login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torvavel.canread.Base.BaseActivity;
import com.torvavel.canread.MainActivity;
import com.torvavel.canread.R;
import com.torvavel.canread.Utils.HttpUtil;
import com.torvavel.canread.Utils.LoadDialogUtils;
import com.torvavel.canread.Utils.TimeCount;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SendCodeActivity extends BaseActivity {

    /**
     * The activity itself, used as the context for requests, dialogs, preferences and intents.
     */
    private Context mContext;
    /**
     * verifyCode and getUserInfo each replace this with a fresh loading dialog, and callbacks
     * close whatever it holds when they run.
     */
    private Dialog mDialog;
    /**
     * Receives the resend button and is restarted on every click of it.
     */
    TimeCount timeCount;
    /**
     * Each field holds one character of the code, in order; every watcher reads all six at once.
     */
    private EditText num_in1_et,num_in2_et,num_in3_et,num_in4_et,num_in5_et,num_in6_et;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendcode);
        // Must be set before initViews, because the performClick inside it sends the first request
        // with mContext.
        mContext = this;
        initViews();
    }

    /**
     * 发送验证码
     */
    private void sendRegCode() {

        // The number is read from the launching intent on each call rather than kept in a field.
        Intent intent=getIntent();
        String mobile=intent.getStringExtra("mobile");

        Map<String, Object> params = new HashMap<>();
        // Without a "mobile" extra the request carries only verify_type "phone" and no
        // verify_identifier.
        if (mobile!=null){
            params.put("verify_identifier", mobile);
        }
        params.put("verify_type", "phone");

        HttpUtil.sendOKHttpRequest(mContext, "/api/user/send_verifycode", null, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoadDialogUtils.closeDialog(mDialog);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("请求失败，请稍后再试");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LoadDialogUtils.closeDialog(mDialog);

                // An OkHttp body can be read only once, so the string is kept in data for parsing.
                String data = response.body().string();
                Log.e("data", "--------->>" + data);

                try {
                    JSONObject json = new JSONObject(data);
                    // getInt throws JSONException when "ret" is missing or not a number, which
                    // sends control to the catch below.
                    int ret = json.getInt("ret");
                    // Only a non-zero ret is reported, as is a reply that is not JSON or has no
                    // ret. Success shows nothing.
                    if (ret != 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadDialogUtils.closeDialog(mDialog);
                                showToast("发送验证码失败，请稍后再试");
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("发送验证码失败，请稍后再试");
                        }
                    });
                }
            }
        });
    }

    private void initViews() {

        // This button sends the first code and later serves as the resend button.
        Button resetCodeBtn = (Button)findViewById(R.id.resetCodeBtn);

        //第一个参数是总时长，第二个参数是间隔时长
        timeCount = new TimeCount(60000, 1000, resetCodeBtn);

        // Each click sends a new code and restarts the 60000 ms countdown, which ticks every 1000
        // ms.
        resetCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRegCode();
                timeCount.start();
            }
        });
        //初始化执行一次
        resetCodeBtn.performClick();

        Intent intent=getIntent();
        String mobile=intent.getStringExtra("mobile");

        //设置提示文字
        TextView twoText = (TextView)findViewById(R.id.twoText);
        // String concatenation turns a missing "mobile" extra into the text "null" after the
        // prefix.
        String num = "验证码已发送至" + mobile;
        twoText.setText(num);


        //验证码输入
        num_in1_et = (EditText) findViewById(R.id.num_in1_et);
        num_in2_et = (EditText) findViewById(R.id.num_in2_et);
        num_in3_et = (EditText) findViewById(R.id.num_in3_et);
        num_in4_et = (EditText) findViewById(R.id.num_in4_et);
        num_in5_et = (EditText) findViewById(R.id.num_in5_et);
        num_in6_et = (EditText) findViewById(R.id.num_in6_et);

        // Field i gets a watcher that moves focus to field i+1, and field i+1 gets a key listener
        // that moves focus back to field i. The first field has no key listener, so backspace on
        // it never moves focus.
        num_in1_et.addTextChangedListener(new TextChangeLister(num_in1_et, num_in2_et));
        num_in2_et.setOnKeyListener(new MyOnKeyListenr(num_in1_et, num_in2_et));
        num_in2_et.addTextChangedListener(new TextChangeLister(num_in2_et, num_in3_et));
        num_in3_et.setOnKeyListener(new MyOnKeyListenr(num_in2_et, num_in3_et));
        num_in3_et.addTextChangedListener(new TextChangeLister(num_in3_et, num_in4_et));
        num_in4_et.setOnKeyListener(new MyOnKeyListenr(num_in3_et, num_in4_et));
        num_in4_et.addTextChangedListener(new TextChangeLister(num_in4_et, num_in5_et));
        num_in5_et.setOnKeyListener(new MyOnKeyListenr(num_in4_et, num_in5_et));
        num_in5_et.addTextChangedListener(new TextChangeLister(num_in5_et, num_in6_et));
        num_in6_et.setOnKeyListener(new MyOnKeyListenr(num_in5_et, num_in6_et));

        // Like every watcher here, this one checks all six fields after a change, so typing the
        // sixth character is what normally submits the code.
        num_in6_et.addTextChangedListener(new TextChangeLister(num_in5_et, num_in6_et));

    }


    //检验验证码
    private void verifyCode(String verify_code) {
        // mobile and pushType are captured by the callbacks below and decide what is stored and
        // which toast is shown.
        Intent intent = getIntent();
        String mobile = intent.getStringExtra("mobile");
        String pushType = intent.getStringExtra("pushType");

        // Every response path and the failure path close this dialog.
        mDialog = LoadDialogUtils.createLoadingDialog(mContext, "加载中...");

        Map<String, Object> params = new HashMap<>();

        // The request nests the number and code, as in
        // {"login_payload":{"mobile":...,"verify_code":...},"login_type":"phone"}.
        Map<String, String> login_payload = new HashMap<>();
        if (mobile!=null){
            login_payload.put("mobile", mobile);
        }
        login_payload.put("verify_code", verify_code);

        params.put("login_payload", login_payload);
        params.put("login_type", "phone");

        String subUrl = "/api/user/login";
        // Only the exact string "1" selects the bind endpoint; an absent or different pushType
        // logs in. The null check keeps equals from being called on null.
        if(pushType != null && pushType.equals("1")){
            //推送绑定手机号
            subUrl = "/api/user/bind";
        }

        HttpUtil.sendOKHttpRequest(mContext, subUrl, null, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoadDialogUtils.closeDialog(mDialog);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("请求失败，请稍后再试");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String data = response.body().string();

                try {
                    JSONObject json = new JSONObject(data);
                    int ret = json.getInt("ret");
                    if (ret == 0) {
                        // Binding reads no token from the reply; it stores the bound number and
                        // goes back to MainActivity.
                        if(pushType != null && pushType.equals("1")){
                            //推送绑定手机号
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadDialogUtils.closeDialog(mDialog);
                                    // commit writes synchronously, so the phone is saved before
                                    // MainActivity starts.
                                    getSharedPreferences("user", MODE_PRIVATE).edit().putString("phone", mobile).commit();
                                    showToast("绑定成功");

                                    Intent intent = new Intent(mContext, MainActivity.class);
                                    // With CLEAR_TOP, an existing MainActivity in the task is
                                    // brought forward and the activities above it, this one
                                    // included, are removed.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            });
                        }else{
                            // A missing "data" or token gives "", so the empty check covers both
                            // cases.
                            JSONObject dataJson = json.optJSONObject("data");
                            String token = dataJson != null ? dataJson.optString("token") : "";

                            //跳转
                            if (!token.isEmpty()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoadDialogUtils.closeDialog(mDialog);

                                        // The token must be committed before getUserInfo runs,
                                        // because getUserInfo reads it back from these
                                        // preferences.
                                        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sp.edit();
                                        editor.putString("phone", mobile);
                                        editor.putString("userToken", token);
                                        editor.commit();

                                        getUserInfo();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoadDialogUtils.closeDialog(mDialog);
                                        if(pushType != null && pushType.equals("1")){
                                            //推送绑定手机号
                                            showToast("绑定失败");
                                        }else{
                                            showToast("登录失败");
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // optString gives "" when "msg" is absent, which shows the failure toast.
                        String msg = new JSONObject(data).optString("msg");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadDialogUtils.closeDialog(mDialog);

                                if(msg != null && !msg.isEmpty()){
                                    showToast(msg);
                                }else{
                                    if(pushType != null && pushType.equals("1")){
                                        //推送绑定手机号
                                        showToast("绑定失败");
                                    }else{
                                        showToast("登录失败");
                                    }
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    // Reached when the reply is not JSON or has no numeric "ret"; it shows the
                    // generic request-failed toast.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtils.closeDialog(mDialog);
                            showToast("请求失败，请稍后再试");
                        }
                    });
                }
            }
        });
    }

    /**
     * 获取用户信息
     */
    private void getUserInfo() {
        // This replaces the dialog that verifyCode closed just before calling here.
        mDialog = LoadDialogUtils.createLoadingDialog(mContext, "加载中...");

        //获取缓存
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("user", Context.MODE_PRIVATE);
        // This is the token verifyCode just committed, or "" if none is stored. The navigation
        // methods pass it on as the "token" extra.
        final String userToken = sharedPreferences.getString("userToken", "");

        // The request is sent with an empty parameter map.
        Map<String, Object> params = new HashMap<>();

        HttpUtil.sendOKHttpRequest(mContext, "/api/user/get_user_info", null, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoadDialogUtils.closeDialog(mDialog);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("请求失败，请稍后再试");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The dialog closes on every response before parsing, so the branches below do not
                // close it again, apart from the catch.
                LoadDialogUtils.closeDialog(mDialog);

                String data = response.body().string();
                Log.e("data", "--------->>" + data);

                try {
                    JSONObject json = new JSONObject(data);
                    int ret = json.getInt("ret");
                    if (ret == 0) {
                        JSONObject dataJson = json.optJSONObject("data");
                        if (dataJson != null) {
                            String avatar = dataJson.optString("avatar");
                            String username = dataJson.optString("name");

                            SharedPreferences.Editor editor = getSharedPreferences("user", MODE_PRIVATE).edit();
                            // Only non-empty values overwrite what is stored, so an empty name or
                            // avatar in the reply keeps the earlier saved value.
                            if (!(username == null || username.isEmpty())) {
                                editor.putString("name", username);
                            }
                            if (!(avatar == null || avatar.isEmpty())) {
                                editor.putString("avatar", avatar);
                            }
                            editor.commit();

                            // The app goes to MainActivity only when
                            // data.account_bindings.wx.identifier is non-empty. Any missing level
                            // falls through to gotoNext. For example
                            // {"ret":0,"data":{"account_bindings":{}}} opens BindwxActivity.
                            JSONObject binds = dataJson.optJSONObject("account_bindings");

                            if (binds != null) {
                                JSONObject bindJson = binds.optJSONObject("wx");
                                if (bindJson != null) {
                                    String unionid = bindJson.optString("identifier");

                                    if (unionid != null && !unionid.isEmpty()) {
                                        //绑定过了，跳转首页
                                        SendCodeActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                gotoMain(userToken);
                                            }
                                        });
                                        // Returning here prevents the gotoNext call below from
                                        // also running.
                                        return;
                                    }
                                }
                            }
                        }

                        //跳转绑定微信
                        SendCodeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gotoNext(userToken);
                            }
                        });
                    } else {
                        // A non-zero ret shows the server's "msg" when present, and the generic
                        // failure toast otherwise.
                        String msg = new JSONObject(data).optString("msg");
                        if (msg != null && !msg.isEmpty()) {
                            SendCodeActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast(msg);
                                }
                            });
                        } else {
                            //错误提示
                            SendCodeActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast("请求失败，请稍后再试");
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    // A reply that cannot be parsed only closes the dialog and prints the trace;
                    // no toast is shown and the screen stays open.
                    LoadDialogUtils.closeDialog(mDialog);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The user token travels as the "token" extra with fromLogin set.
     */
    private void gotoNext (String token) {
        Intent intent = new Intent(mContext, BindwxActivity.class);
        intent.putExtra("token", token);
        intent.putExtra("fromLogin", true);

        // Unlike gotoMain, this does not call finish, so the verification screen stays in the back
        // stack under BindwxActivity.
        startActivity(intent);
    }

    private void gotoMain (String token) {
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra("token", token);
        intent.putExtra("fromLogin", true);

        startActivity(intent);
        // finish removes this screen so Back from MainActivity does not return to code entry.
        finish();
    }

    /**
     * Uses the application context and centers a long toast; callers on background threads post to
     * the UI thread before calling it.
     */
    public void showToast(String msg) {
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    //验证码焦点自动切换监听
    class TextChangeLister implements TextWatcher {
        /**
         * The field this watcher is attached to. Focus is cleared from it when a character is
         * typed.
         */
        private EditText thisEt;
        /**
         * The field that receives focus after a character is typed into thisEt.
         */
        private EditText newxtEt;

        public TextChangeLister(EditText thisEt, EditText newxtEt){
            this.thisEt = thisEt;
            this.newxtEt = newxtEt;
        }


        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // before 0 and count 1 means one character was inserted with nothing replaced, which
            // is a typed digit. A deletion (before 1, count 0) or a multi-character paste leaves
            // focus where it is.
            if (before == 0 && count == 1) {
                //输入
                thisEt.clearFocus();
                newxtEt.requestFocus();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // trim makes a field holding only whitespace count as empty.
            String num1Text = num_in1_et.getText().toString().trim();
            String num2Text = num_in2_et.getText().toString().trim();
            String num3Text = num_in3_et.getText().toString().trim();
            String num4Text = num_in4_et.getText().toString().trim();
            String num5Text = num_in5_et.getText().toString().trim();
            String num6Text = num_in6_et.getText().toString().trim();

            // This runs after any change in any field, so editing a field while all six are filled
            // submits the code again.
            if(!num1Text.isEmpty() && !num2Text.isEmpty() && !num3Text.isEmpty()
            && !num4Text.isEmpty() && !num5Text.isEmpty() && !num6Text.isEmpty()){
                // Fields are joined in order: "1","2","3","4","5","6" gives "123456".
                String code = num1Text +  num2Text + num3Text + num4Text + num5Text + num6Text;

                //提交
                verifyCode(code);
            }
        }
    }

    //验证码删除键监听
    class MyOnKeyListenr implements View.OnKeyListener {

        /**
         * The previous field, which gets focus on backspace; the null check below lets this be
         * absent.
         */
        private EditText upDt;
        /**
         * The field this listener is attached to.
         */
        private EditText thisDt;

        public MyOnKeyListenr(EditText upDt, EditText thisDt) {
            this.upDt = upDt;
            this.thisDt = thisDt;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key-down of DEL counts, so each backspace press is handled once, not also
            // on release.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                // Focus moves back only when this field is already empty. If it holds a digit, the
                // delete removes that digit and focus stays.
                if(upDt != null && thisDt.getText().toString().isEmpty()){
                    thisDt.clearFocus();
                    upDt.requestFocus();
                }
            }
            // Returning false lets the EditText still handle the key itself, so the delete still
            // takes effect.
            return false;

        }
    }

}
