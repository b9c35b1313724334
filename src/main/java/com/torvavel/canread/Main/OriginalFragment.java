/*
 * Builds its view from the arguments: modelString is parsed into a ReadModel when it is not empty,
 * and url, when given, is loaded into a WebView with JavaScript and DOM storage on. The note
 * button opens NoteDialog with this fragment as its target and REQUEST_CODE, so the dialog's
 * result comes back through onActivityResult. There the note's hashtags, if any, go to
 * set_user_media_tags, and the note itself to set_user_media_note. Only the note request's success
 * clears the stored draft, dismisses the dialog and posts the event. Both requests go through
 * sendNoteRequest and share the mDialog field.
 */
package com.torvavel.canread.Main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.torvavel.canread.Event.NoteEditEvent;
import com.torvavel.canread.Main.Model.ReadModel;
import com.torvavel.canread.Main.View.NoteDialog;
import com.torvavel.canread.R;
import com.torvavel.canread.Utils.HttpUtil;
import com.torvavel.canread.Utils.LoadDialogUtils;
import com.torvavel.canread.Utils.SaveArrayListUtil;
import com.torvavel.canread.Views.CustomButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 原文: the "url" argument in a WebView, and a button that writes a note on the item in the
 * "modelString" argument. A saved note posts NoteEditEvent with its text.
 */
public class OriginalFragment extends Fragment {
    private Context mContext;
    private Dialog mDialog;
    private NoteDialog noteDialog;
    /**
     * Starts empty, so a missing argument skips parsing and leaves readModel null.
     */
    private String modelString = "";
    private ReadModel readModel;
    /**
     * Marks the dialog result; onActivityResult ignores any other request code.
     */
    private final int REQUEST_CODE = 100;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frame_original, container, false);
        Bundle args = getArguments();
        String url = null;
        if (args != null) {
            // getString with a default returns "" rather than null when the key is missing, which
            // keeps the isEmpty check below from throwing.
            modelString = args.getString("modelString", "");
            url = args.getString("url");
        }
        if (!modelString.isEmpty()) {
            readModel = JSON.parseObject(modelString, ReadModel.class);
        }

        WebView webView = view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // 在当前WebView中处理链接跳转
        webView.setWebViewClient(new WebViewClient());
        // Without a url the WebView is left blank.
        if (url != null) {
            webView.loadUrl(url);
        }

        CustomButton writeNote = view.findViewById(R.id.writeNote);
        writeNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the stored list, the raw model JSON, an empty string and 0; it
                // is kept in noteDialog so a successful save can dismiss it.
                noteDialog = new NoteDialog(SaveArrayListUtil.getSearchArrayList(mContext), modelString, "", 0);
                // Setting the target fragment is what routes the dialog's result to
                // onActivityResult here.
                noteDialog.setTargetFragment(OriginalFragment.this, REQUEST_CODE);
                noteDialog.show(getFragmentManager(), "NoteDialog");
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled dialog or another request code returns before data is read.
        if (resultCode != Activity.RESULT_OK || requestCode != REQUEST_CODE) {
            return;
        }
        final String note = data.getStringExtra("note");

        // 解析标签, as NoteFragment does
        ArrayList<String> tags = new ArrayList<>();
        // Java's \w matches only ASCII letters, digits and underscore unless Unicode classes are
        // enabled, so "see #java and #ai_ml, #阅读" yields java and ai_ml only; replace then strips
        // the hash.
        Matcher matcher = Pattern.compile("#\\w+").matcher(note);
        while (matcher.find()) {
            tags.add(matcher.group().replace("#", ""));
        }
        // Skipped when no tag is found; the tag and note requests are sent one after the other,
        // and their replies can arrive in either order.
        if (tags.size() > 0) {
            Map<String, Object> tagParams = new HashMap<>();
            tagParams.put("media_id", readModel.getMedia_id());
            tagParams.put("tags", tags);
            // With a null success action, a successful tag reply does nothing after logging.
            sendNoteRequest("/api/user/set_user_media_tags", tagParams, null);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("media_id", readModel.getMedia_id());
        params.put("note", note);
        // The loading dialog is created after the tag request is sent and before the note request;
        // either request's failure closes it through the shared field.
        mDialog = LoadDialogUtils.createLoadingDialog(mContext, "加载中...");
        sendNoteRequest("/api/user/set_user_media_note", params, new Runnable() {
            @Override
            public void run() {
                // The draft is used up, as in NoteFragment.
                mContext.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("lastNote", "").commit();
                // Runs only on a ret of 0 and after the draft is cleared, so a failed save leaves
                // the dialog open.
                noteDialog.dismiss();
                // MainFragment reloads its list from page 1 on NoteEditEvent.
                EventBus.getDefault().post(new NoteEditEvent(note));
            }
        });
    }

    // Runs onSuccess on the UI thread when ret is 0; else the server's msg shows.
    private void sendNoteRequest(String subUrl, Map<String, Object> params, final Runnable onSuccess) {
        // Callbacks run on OkHttp's thread, so the success action and toasts are posted to the UI
        // thread.
        HttpUtil.sendOKHttpRequest(mContext, subUrl, null, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoadDialogUtils.closeDialog(mDialog);
                showToastOnUi("请求失败，请稍后再试");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseData = response.body().string();
                Log.e("data", "--------->>" + responseData);
                try {
                    JSONObject jsonObject = new JSONObject(responseData);
                    // getInt throws when ret is absent, which leads to the catch: the dialog
                    // closes but no toast shows.
                    if (jsonObject.getInt("ret") != 0) {
                        LoadDialogUtils.closeDialog(mDialog);
                        String msg = jsonObject.optString("msg");
                        showToastOnUi(msg.isEmpty() ? "请求失败，请稍后再试" : msg);
                    } else if (onSuccess != null && getActivity() != null) {
                        LoadDialogUtils.closeDialog(mDialog);
                        getActivity().runOnUiThread(onSuccess);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LoadDialogUtils.closeDialog(mDialog);
                }
            }
        });
    }

    private void showToastOnUi(final String str) {
        // Toasts from a detached fragment are dropped, since there is no activity to post to.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(mContext, str, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }
}
