/*
 * Confirms account deletion with a three-box code entry. Typing a character moves focus to the
 * next box, and the delete key on an empty box moves it back. Every edit recomputes allCode and
 * enables the delete button only while all three boxes hold text. A press whose allCode matches
 * the fixed code in the click handler posts to /api/user/cancel; on ret 0 the stored user
 * preferences are cleared and the app restarts at the login screen in a new task.
 */
package com.torvavel.canread.My;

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
import android.widget.EditText;
import android.widget.Toast;

import com.torvavel.canread.Base.BaseActivity;
import com.torvavel.canread.Login.LoginFirstActivity;
import com.torvavel.canread.Main.View.CustomActionBar;
import com.torvavel.canread.R;
import com.torvavel.canread.Utils.HttpUtil;
import com.torvavel.canread.Utils.LoadDialogUtils;
import com.torvavel.canread.Views.CustomButton;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class  DeleteAccountActivity extends BaseActivity {

    private Context mContext;
    //获取控件
    private CustomButton deleteButton;
    private EditText num_in1_et;
    private EditText num_in2_et;
    private EditText num_in3_et;
    private Dialog mDialog;
    /**
     * Concatenation of the three trimmed boxes, rebuilt after each edit in any box; null until the
     * first edit.
     */
    private String allCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete);
        mContext = this;

        CustomActionBar actionBar = (CustomActionBar) findViewById(R.id.actionbar_1);
        actionBar.setStyleNoBack("");

        initViews();
    }

    private void initViews() {
        //注销按钮
        deleteButton = (CustomButton) findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                //下一步
                if(allCode != null && allCode.equals("886")){
                    nextStep();
                }else{
                    showToast("请输入正确数字");
                }

            }
        });

        //验证码的控件
        num_in1_et = findViewById(R.id.num_in1_et);
        num_in2_et = findViewById(R.id.num_in2_et);
        num_in3_et = findViewById(R.id.num_in3_et);

        // Typing into box 1 moves focus to box 2, and box 2's delete key on empty returns to box
        // 1. Boxes 2 and 3 are linked the same way below.
        num_in1_et.addTextChangedListener(new TextChangeLister(num_in1_et, num_in2_et));
        num_in2_et.setOnKeyListener(new MyOnKeyListenr(num_in1_et, num_in2_et));

        num_in2_et.addTextChangedListener(new TextChangeLister(num_in2_et, num_in3_et));
        num_in3_et.setOnKeyListener(new MyOnKeyListenr(num_in2_et, num_in3_et));

        // This watcher keeps allCode and the button state current for edits made in box 3.
        num_in3_et.addTextChangedListener(new TextChangeLister(num_in2_et, num_in3_et));
    }



    class TextChangeLister implements TextWatcher {

        private EditText thisEt;
        private EditText newxtEt;

        public TextChangeLister(EditText thisEt, EditText newxtEt) {
            this.thisEt = thisEt;
            this.newxtEt = newxtEt;
        }


        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Focus moves only when one character is inserted without replacing any. Example:
            // typing a digit gives before 0 and count 1, so focus moves on; deleting gives count
            // 0, so focus stays.
            if (before == 0 && count == 1) {
                thisEt.clearFocus();//THIS移除焦点
                newxtEt.requestFocus();//NEXT获取焦点
            }


        }


        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Reads all three boxes, not only this one, so an edit in any box updates the shared
         * button state and allCode. Example: 1, empty and 3 leave the button disabled and allCode
         * set to "13".
         */
        public void afterTextChanged(Editable s) {
            String num1 = num_in1_et.getText().toString().trim();
            String num2 = num_in2_et.getText().toString().trim();
            String num3 = num_in3_et.getText().toString().trim();

            if (!num1.isEmpty() && !num2.isEmpty() && !num3.isEmpty()) {
                deleteButton.setBackground(getResources().getDrawable(R.drawable.radius_btnselected_delete));
                deleteButton.setEnabled(true);
            } else {

                deleteButton.setBackground(getResources().getDrawable(R.drawable.radius_btnunselected_delete));
                deleteButton.setEnabled(false);
            }

            allCode = num1 + num2 + num3;

        }
    }



    class MyOnKeyListenr implements View.OnKeyListener {
        //THIS:当前输入框----UP:上一个输入框
        private EditText thisDt;
        private EditText upDt;

        public MyOnKeyListenr(EditText upDt, EditText thisDt) {
            this.upDt = upDt;
            this.thisDt = thisDt;
        }

        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // Only key-down is handled, so one press of delete moves focus once rather than on
            // both down and up.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {//只监听按键按下时的事件
                //删除键
                if (keyCode == KeyEvent.KEYCODE_DEL) {

                    if (upDt!= null) {

                        // Focus moves back only when this box is already empty; a delete in a
                        // filled box just removes its character.
                        if (thisDt.getText().toString().isEmpty()) {
                            thisDt.clearFocus();//THIS移除焦点
                            upDt.requestFocus();//UP获取焦点
                        }
                    }
                }
            }
            // Returning false lets the delete key still reach the EditText.
            return false;
        }
    }



    //登出
    private void logout(){
        // commit writes the cleared preferences synchronously before the login screen starts.
        SharedPreferences.Editor editor = getSharedPreferences("user", MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
        Intent intent = new Intent(mContext, LoginFirstActivity.class);
        // CLEAR_TASK with NEW_TASK removes all activities in the task, so back cannot return to
        // this account's screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }



    //下一步
    private void nextStep() {
        mDialog = LoadDialogUtils.createLoadingDialog(mContext, "加载中...");

        HashMap<String, Object> params = new HashMap<>();
        HttpUtil.sendOKHttpRequest(mContext, "/api/user/cancel", null, params, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                //数据获取失败
                runOnUiThread(new Runnable() {
                    public void run() {
                        LoadDialogUtils.closeDialog(mDialog);
                        showToast("请求失败，请稍后再试");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closed before parsing, so the ret 0, error and unparsable paths all end without
                // the dialog.
                LoadDialogUtils.closeDialog(mDialog);
                String data = response.body().string();
                Log.e("response", "--------->>"+data);
                try {
                    JSONObject jsonObject;
                    //转换成json数据处理
                    jsonObject = new JSONObject(data);
                    // getInt throws if ret is missing. The catch then shows the failure toast.
                    int ret = jsonObject.getInt("ret");
                    if(ret == 0){
                        //注销成功
                        runOnUiThread(new Runnable() {
                            // logout runs after the toast, still on the UI thread.
                            public void run() {
                                showToast("注销成功");

                                //退出登录
                                logout();

                            }
                        });

                    }else{

                        // The server's msg is shown when present; an empty or absent msg falls
                        // back to 删除失败.
                        String jsonData = new JSONObject(data).optString("msg");
                        //数据获取失败
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LoadDialogUtils.closeDialog(mDialog);
                                if(jsonData != null && !jsonData.isEmpty()){
                                    showToast(jsonData);
                                }else{
                                    showToast("删除失败");
                                }
                            }
                        });

                    }
                } catch (JSONException e) {
                    // An unparsable body, or one without ret, also ends with the 删除失败 toast.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showToast("删除失败");
                        }
                    });
                }

            }
        });

    }

    // 自定义显示
    public void showToast(String toast){
        Toast toast1 = Toast.makeText(mContext, toast, Toast.LENGTH_LONG);
        toast1.setGravity(Gravity.CENTER, 0, 0);
        toast1.show();
    }



}
