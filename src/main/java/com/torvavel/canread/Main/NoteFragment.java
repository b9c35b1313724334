/*
 * Shows one reading item's note and title, parsed from the JSON string passed in the "modelString"
 * argument, and lets the user replace the note either through NoteDialog, whose result comes back
 * in onActivityResult, or through the inline writeNote editor. Both edit paths store the new text
 * in lastNoteString and then call saveNoteAction, which posts it to the server. The dialog path
 * also extracts #tags and posts them in a separate request. The share button first sends the
 * current note to a sensitive-content check: flagged words are shown in red in the note view, and
 * otherwise ShareActivity opens with the item re-serialized. Server calls go through HttpUtil with
 * OkHttp callbacks that run off the main thread, so toasts and view updates are posted with
 * runOnUiThread and skipped once getActivity returns null.
 */
package com.torvavel.canread.Main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.alibaba.fastjson.JSON;
import com.torvavel.canread.Event.NoteEditEvent;
import com.torvavel.canread.Main.Model.MediaModel;
import com.torvavel.canread.Main.Model.ReadModel;
import com.torvavel.canread.Main.View.NoteDialog;
import com.torvavel.canread.R;
import com.torvavel.canread.Utils.HttpUtil;
import com.torvavel.canread.Utils.LoadDialogUtils;
import com.torvavel.canread.Utils.SaveArrayListUtil;
import com.torvavel.canread.Views.CustomButton;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注  释： 笔记
 */
public class NoteFragment extends Fragment {
    /**
     * Kept as a field only so that a successful saveNoteAction can dismiss the dialog that
     * produced the note; it stays null while only the inline editor has been used.
     */
    private NoteDialog noteDialog;
    /**
     * Shows the plain note after a load or save, or the red-highlighted copy after contentAna
     * finds flagged words.
     */
    private TextView noteView;
    /**
     * Loading dialog shared by the requests: saveNoteAction and contentAna each create a new one
     * and overwrite this field, and the callbacks (including saveTagsAction's) close whatever the
     * field holds at that moment.
     */
    private Dialog mDialog;
    /**
     * Set in onAttach, which runs before onCreateView, and used for preferences, toasts, HttpUtil
     * and analytics.
     */
    private Context mContext;
    private EditText editTextNote;
    private WebView webView;
    private ProgressBar progressbar;
    /**
     * Parsed from modelString in onCreateView; stays null when there are no arguments or the
     * string is null or empty, and every later use checks for that.
     */
    private ReadModel readModel;
    private LinearLayout writeNote;
    /**
     * JSON form of readModel; handed unchanged to NoteDialog, re-parsed by contentAna, and
     * rewritten by gotoShare when a newer note exists, so later calls see the updated note too.
     */
    private String modelString = "";
    private String lastNoteString;
    private View mainView;
    /**
     * Tags NoteDialog's result so onActivityResult can tell it apart from other results delivered
     * to this fragment.
     */
    private final int REQUEST_CODE = 100;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mainView = inflater.inflate(R.layout.frame_note, container, false);
        noteView = mainView.findViewById(R.id.sumary);
        Bundle args = getArguments();
        if (args != null) {
            // getString gives null when the key is absent, and the check below treats that like an
            // empty string, leaving readModel null.
            modelString = args.getString("modelString");
            if (modelString != null && !modelString.isEmpty()) {
                readModel = JSON.parseObject(modelString, ReadModel.class);
                if (readModel != null) {
                    String note =  readModel.getNote();
                    noteView.setText(note);

                    // media_ext holds a second JSON string nested inside ReadModel, so it is
                    // parsed again into MediaModel just to read the title; with no media_ext the
                    // title view keeps its text from the layout.
                    String mediaExtString = readModel.getMedia_ext();
                    if (mediaExtString != null && !mediaExtString.isEmpty()) {
                        MediaModel mediaModel = JSON.parseObject(mediaExtString, MediaModel.class);
                        String titleString = mediaModel.getTitle();
                        TextView titleText = mainView.findViewById(R.id.title);
                        titleText.setText(titleString);
                    }

                }
            }
        }

        CustomButton share = mainView.findViewById(R.id.shareSumary);


        // Sharing does not open the share page directly; contentAna first checks the note and only
        // calls gotoShare when nothing is flagged.
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contentAna();

            }
        });
        // The edit button and the tip strip below both open the same dialog, so a note with
        // highlighted words can be corrected by tapping the tip.
        CustomButton edit = mainView.findViewById(R.id.edit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });
        LinearLayout shape_note_tip = mainView.findViewById(R.id.shape_note_tip);
        shape_note_tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });
        // Runs after readModel is parsed so the inline editor can be prefilled with the note from
        // the arguments.
        noteBottomAction();
        return mainView;
    }

    /**
     * Chooses the dialog's starting text in this order: lastNoteString, then the note from
     * readModel, then "". For example, after one save of "hello" the dialog reopens with "hello"
     * even though readModel still holds the old note.
     */
    private void showDialog() {
        FragmentManager fm = getFragmentManager();
        // The stored search list is loaded each time the dialog opens and passed to it as is.
        ArrayList<String> searchArrayList = SaveArrayListUtil.getSearchArrayList(mContext);
        if (lastNoteString != null) {
            noteDialog = new NoteDialog(searchArrayList, modelString, lastNoteString, 1);
        } else {
            if (readModel != null) {
                noteDialog = new NoteDialog(searchArrayList,modelString,readModel.getNote(),1);
            } else {
                noteDialog = new NoteDialog(searchArrayList,modelString,"",1);
            }
        }


        // The target fragment and request code are what route the dialog's result back into
        // onActivityResult below.
        noteDialog.setTargetFragment(NoteFragment.this, REQUEST_CODE);

        noteDialog.show(fm, "NoteDialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled dialog or any other result code returns here and leaves lastNoteString and
        // the server untouched.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Only REQUEST_CODE results trigger tag extraction and the note upload; other request
        // codes are ignored after the super call.
        if (requestCode == REQUEST_CODE) {
            // From here on lastNoteString takes precedence over the note from the arguments in
            // showDialog, saveNoteAction, contentAna and gotoShare. It stays null until the dialog
            // first returns RESULT_OK or the inline editor saves.
            lastNoteString = data.getStringExtra("note");

            // 解析标签

            ArrayList<String> tagArrayList = getAllSatisfyStr(lastNoteString,"#\\w+");
            // \w keeps its default ASCII meaning here, so a tag runs over letters a–z and A–Z,
            // digits and underscore and stops at any other character; for "read #java and #day_2"
            // the list is ["java", "day_2"]. A null or empty note yields null, and both null and
            // an empty list skip the tags request.
            if (tagArrayList != null) {
                if (tagArrayList.size() > 0) {
                    // The tags request and the note request below are sent one after the other,
                    // and nothing orders how their callbacks complete.
                    saveTagsAction(tagArrayList);
                }
            }
            // The note is saved whether or not any tags were found.
            saveNoteAction();
        }
    }

    /**
     * 注  释： 获取满足正则规则数据
     * reg #\\w+
     * str  #是什么#名字#爱好#
     */
    private ArrayList<String> getAllSatisfyStr(String str, String reg) {
        // Null rather than an empty list signals a null or empty input, which is why the caller
        // checks for null before the size.
        if (str == null || str.isEmpty()) {
            return null;
        }
        ArrayList<String> strReturn = new ArrayList<>();
        // With no pattern the whole input comes back as the only element.
        if (reg == null || reg.isEmpty()) {
            strReturn.add(str);
            return strReturn;
        } else {
            Pattern pattern = Pattern.compile(reg);
            Matcher matcher = pattern.matcher(str);
            // find continues from the end of the previous match, so "#a#b" gives two matches, "#a"
            // and "#b", and yields ["a", "b"].
            while (matcher.find()) {
                String group = matcher.group();
                // Each match is "#" followed by word characters, so removing every "#" drops just
                // the leading marker: "#java" becomes "java".
                strReturn.add(group.replace("#",""));
            }
            return strReturn;

        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView = mainView.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // 设置是否支持缩放
        webSettings.setSupportZoom(true);
        //设置webview放大缩小的控件
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);  //去除原生缩放控件

        webSettings.setUseWideViewPort(true);    //将图片调整到适合webview的大小

        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        //支持内容重新布局   设置布局算法
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSettings.setNeedInitialFocus(true);  // webview加载完后获取焦点
        webSettings.setDefaultTextEncodingName("UTF-8"); // 设置编码格式
        // 设置显示缓存
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowContentAccess(true);  // 允许可以对网页内容进行访问
        webSettings.setDomStorageEnabled(true);   // 设置启用DOM存储API
        webSettings.setJavaScriptEnabled(true);   // 设置启用javascript解析

        /**
         * 此种方法的兼容性更好在4.4以后更换成了谷歌内核  判断加载的图片资源
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {    //判断当前系统信息  判断版本是否大于4.4
            webView.getSettings().setLoadsImagesAutomatically(true);    //加载图片
        } else {
            webView.getSettings().setLoadsImagesAutomatically(false);   //不加载图片
        }
        // 设置是否加载网络图片  图片地址http  https
        webSettings.setBlockNetworkImage(false);
        // 设置是否支持混合模式  部分图片是https 部分是http
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // 允许JS自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 打开一个网页是否允许多窗口
        webSettings.setSupportMultipleWindows(true);
        //安全加固   禁止js访问本地文件
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        //监听页面进度
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }


        });

        // 在当前WebView中处理链接跳转，而不是交给系统浏览器
        webView.setWebViewClient(new WebViewClient() {
            /**
             * 点击网页上的链接，需要从A 页面跳转到B页面，仍然需要在当前webView 显示B 页面，而不是打开系统浏览器
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            // 网页https 证书错误时取消加载
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!webView.getSettings().getLoadsImagesAutomatically()) {
                    webView.getSettings().setLoadsImagesAutomatically(true);
                }
            }
        });
        webView.loadUrl("http://mp.weixin.qq.com/s?__biz=MzI1MTA1NTY1Nw==&mid=2247486260&idx=1&sn=9dcfb8a2a15c0820e1f2310dbc7fdfd0&chksm=e9f99072de8e1964c31ccbdc8ae0423006cfca3eea2fb163a3774db76d85f30f92b77e3f54ee&mpshare=1&scene=1&srcid=0416ukRGMvWru3PiTImzAEe9&sharer_sharetime=1681656493767&sharer_shareid=abfe193a5a21e421cfb7f138558415ce#rd");
    }

    // 处理笔记按钮事件
    private void noteBottomAction() {
        // The inline editor panel is part of this fragment's own layout, so its views are looked
        // up in mainView and stay valid as long as the view does.
        writeNote = mainView.findViewById(R.id.writeNote);
        editTextNote = writeNote.findViewById(R.id.editTextNote);
        // 编辑框可获取焦点
        editTextNote.setFocusable(true);
        // 设置笔记内容
        if (readModel != null) {
            // Prefilled only once, from the note in the arguments; later saves update
            // lastNoteString but not this starting text.
            editTextNote.setText(readModel.getNote());
        }


        // 取消笔记
        TextView cancel = (TextView) writeNote.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Cancel hides the keyboard and the panel but keeps the typed text in the editor
                // for the next time the panel is shown.
                hiddenKeyboard();

            }
        });
        // 保存笔记
        final TextView save = writeNote.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String noteString = editTextNote.getText().toString();
                // Empty input is rejected here. Otherwise this text becomes lastNoteString, which
                // saveNoteAction sends, even after an earlier dialog edit.
                if (noteString.isEmpty()) {
                    showToast("您还没有输入想法哦~");
                    return;
                }
                // saveNoteAction reads the note from lastNoteString, so the field must be set
                // before the call.
                lastNoteString = noteString;

                saveNoteAction();

            }
        });

        // 插入摘要
        LinearLayout insert_sumary = writeNote.findViewById(R.id.insert_sumary);
        insert_sumary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The summary comes from the arguments' ReadModel; with no readModel it counts as
                // missing.
                String sumary = readModel != null ? readModel.getSumary() : null;
                // A missing or empty summary shows a toast and leaves the note unchanged.
                if (sumary == null || sumary.isEmpty()) {
                    showToast("暂无摘要");
                    return;
                }

                String noteString = editTextNote.getText().toString();
                String newString = sumary;
                // Inserting into an empty editor uses the summary alone; otherwise it is appended
                // on a new line, e.g. "my idea" plus summary "S" becomes "my idea\nS". In both
                // cases the cursor moves to the end of the text.
                if (noteString.isEmpty()) {
                    editTextNote.setText(newString);
                    editTextNote.setSelection(newString.length());
                } else {
                    newString = noteString + "\n" + newString;
                    editTextNote.setText(newString);
                    editTextNote.setSelection(newString.length());
                }

            }
        });

    }

    // 隐藏键盘
    private void hiddenKeyboard() {
        // The token comes from this fragment's root view; when it is null the keyboard call is
        // skipped, but focus is still cleared and the panel still hidden.
        HideSoftInput(mainView.getWindowToken());
        mainView.clearFocus();
        // INVISIBLE hides the panel but keeps its space in the layout.
        writeNote.setVisibility(View.INVISIBLE);
    }

    private void HideSoftInput(IBinder token) {
        if (token != null) {
            InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS hides the keyboard only if the user did not explicitly open it.
            manager.hideSoftInputFromWindow(token,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private LinearLayout maskLayout = null;
    private WindowManager windowManager = null;
    private LinearLayout translucenceLayout = null;
    private WindowManager.LayoutParams params = null;

    /**
     * 生成用于展示悬浮框的弹出窗口。在该方法中对弹出窗口的大小、透明度、位置等进行了设定。
     */
    private void initMaskLayout() {
        maskLayout = new LinearLayout(mContext);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        maskLayout.setLayoutParams(param);
        maskLayout.setBackgroundColor(Color.parseColor("#000000"));
        maskLayout.setOrientation(LinearLayout.VERTICAL);
        maskLayout.getBackground().setAlpha(200);//1--255
        maskLayout.setGravity(Gravity.BOTTOM);
    }

    /**
     * 初始化窗口管理器,以添加覆盖在整个屏幕窗口的弹出窗口
     */
    private void initWindowManager() {
        // 获取系统服务，来创建windowManager
        windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        params.format = PixelFormat.RGBA_8888; // 设置图片格式，效果为背景透明
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        // 全屏沉浸 防止状态栏出现
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;

        params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

    }


    /**
     * Removes the overlay only when both the window manager and the overlay exist, then clears
     * maskLayout so a second call does nothing; windowManager itself is kept.
     */
    public void hiddenBottomView() {
        if (windowManager != null && maskLayout != null) {
            windowManager.removeView(maskLayout);
            maskLayout = null;
        }
    }

    // 展示笔记详情页
    private void showNoteBottomView() {
        if (windowManager == null) {
            return;
        }
        if (maskLayout != null) {
            return;
        }
        initMaskLayout();
        windowManager.addView(maskLayout, params);
        View layout = LayoutInflater.from(mContext).inflate(R.layout.layout_writenote, null);

        // 在这里进行canel和确认
        editTextNote = (EditText) layout.findViewById(R.id.editTextNote);


        if (readModel != null) {
            editTextNote.setText(readModel.getNote());
        }
        // 编辑框可获取焦点
        editTextNote.setFocusable(true);
        // 取消笔记
        TextView cancel = (TextView) layout.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hiddenKeyboard();

            }
        });
        // 保存笔记
        final TextView save = layout.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String noteString = editTextNote.getText().toString();
                if (noteString.isEmpty()) {
                    showToast("您还没有输入想法哦~");
                    return;
                }
                lastNoteString = noteString;

                saveNoteAction();

            }
        });

        // 插入摘要
        LinearLayout insert_sumary = layout.findViewById(R.id.insert_sumary);
        insert_sumary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sumary = readModel != null ? readModel.getSumary() : null;
                if (sumary == null || sumary.isEmpty()) {
                    showToast("暂无摘要");
                    return;
                }

                String noteString = editTextNote.getText().toString();
                String newString = sumary;
                if (noteString.isEmpty()) {
                    editTextNote.setText(newString);
                    editTextNote.setSelection(newString.length());
                } else {
                    newString = noteString + "\n" + newString;
                    editTextNote.setText(newString);
                    editTextNote.setSelection(newString.length());
                }

            }
        });

        maskLayout.addView(layout);
        maskLayout.setVisibility(View.VISIBLE);
        maskLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 拦截遮罩层点击，不做处理
            }
        });


    }

    // 添加标签
    private void saveTagsAction(ArrayList<String> tags) {


        // media_id is left out when readModel is null, so the request then carries only the tags.
        Map<String, Object> params = new HashMap<>();
        if (readModel != null) {
            // 文章 标识
            params.put("media_id", readModel.getMedia_id());

        }
        // 标签
        params.put("tags", tags);

        // OkHttp runs these callbacks on a background thread, so each toast is posted to the UI
        // thread and dropped when the fragment is detached and getActivity returns null.
        HttpUtil.sendOKHttpRequest(mContext, "/api/user/set_user_media_tags", null, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoadDialogUtils.closeDialog(mDialog);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("请求失败，请稍后再试");
                        }
                    });
                }

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response body can be read only once, so it is kept as a string and parsed
                // from that.
                String responseData = response.body().string();
                Log.e("data", "--------->>" + responseData);
                try {
                    // A ret of 0 means success, and this request then changes nothing in the UI.
                    // Any other ret shows the server's msg, or a generic message when msg is
                    // empty. A missing msg gives the generic message; a missing ret throws
                    // JSONException, which is only printed.
                    int ret = (new JSONObject(responseData)).getInt("ret");
                    if (ret != 0) {
                        String msg = (new JSONObject(responseData)).optString("msg");
                        LoadDialogUtils.closeDialog(mDialog);
                        if (msg == null || msg.isEmpty()) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToast("请求失败，请稍后再试");
                                    }
                                });
                            }

                            return;
                        } else {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToast(msg);
                                    }
                                });
                            }

                            return;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }


            }
        });

    }

    /**
     * Records the "noteGeneration" analytics event with share_type "android"; saveNoteAction calls
     * it only after the server answers with ret 0.
     */
    private void umshare() { //分享
        Map<String, Object> map = new HashMap<>();
        map.put("share_type", "android");
        MobclickAgent.onEventObject(mContext, "noteGeneration", map);
    }
    // 保存笔记
    private void saveNoteAction() {
        // Shown before the request is sent; the failure path, every ret branch and the JSON error
        // path all close it.
        mDialog = LoadDialogUtils.createLoadingDialog(mContext, "加载中...");


        Map<String, Object> params = new HashMap<>();
        if (readModel != null) {
            // 文章 标识
            params.put("media_id", readModel.getMedia_id());

        }
        //笔记
        if (lastNoteString != null) {
            params.put("note", lastNoteString);
        } else {
            params.put("note", editTextNote.getText().toString());
        }


        // The server replies with a ret code and, on error, a msg, handled the same way as in the
        // tags request; only ret 0 takes the success branch below.
        HttpUtil.sendOKHttpRequest(mContext, "/api/user/set_user_media_note", null, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoadDialogUtils.closeDialog(mDialog);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("请求失败，请稍后再试");
                        }
                    });
                }

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseData = response.body().string();
                Log.e("data", "--------->>" + responseData);
                try {
                    int ret = (new JSONObject(responseData)).getInt("ret");
                    if (ret != 0) {
                        String msg = (new JSONObject(responseData)).optString("msg");
                        LoadDialogUtils.closeDialog(mDialog);
                        if (msg == null || msg.isEmpty()) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToast("请求失败，请稍后再试");
                                    }
                                });
                            }

                            return;
                        } else {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToast(msg);
                                    }
                                });
                            }

                            return;
                        }
                    } else {
                        // A successful save clears the "lastNote" entry in the "user" preferences;
                        // commit writes synchronously, which happens here on the HTTP callback
                        // thread.
                        SharedPreferences.Editor editor = mContext.getSharedPreferences("user", Context.MODE_PRIVATE).edit();
                        editor.putString("lastNote", "");
                        editor.commit();
                        umshare();
                        LoadDialogUtils.closeDialog(mDialog);
                        // Posted from the HTTP callback thread; EventBus then delivers it
                        // according to each subscriber's thread mode.
                        EventBus.getDefault().post(new NoteEditEvent(""));
                           if (getActivity() != null) {
                               getActivity().runOnUiThread(new Runnable() {
                                   @Override
                                   public void run() {
                                       // The tip strip is shown by contentAna when words are
                                       // flagged, so a successful save hides it again along with
                                       // the highlighted text.
                                       LinearLayout shape_note_tip = mainView.findViewById(R.id.shape_note_tip);
                                       shape_note_tip.setVisibility(View.GONE);
                                       // noteView keeps its current text when nothing was saved
                                       // here yet, because lastNoteString is then null.
                                       if (lastNoteString != null) {
                                           noteView.setText(lastNoteString);
                                       }
                                       // The inline editor saves without the dialog ever being
                                       // opened.
                                       if (noteDialog != null) {
                                           noteDialog.dismiss();
                                       }
                                   }
                               });
                           }

                    }

                } catch (JSONException e) {
                    // The loading dialog is closed even when the response is not valid JSON, and
                    // the user is told that the note was not saved.
                    e.printStackTrace();
                    LoadDialogUtils.closeDialog(mDialog);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast("请求失败，请稍后再试");
                            }
                        });
                    }
                }


            }
        });
    }

    // 分析审查是否有敏感内容
    private void contentAna() {
        // Opens the loading dialog, then sends the note to the sensitive-content check; the
        // response either highlights flagged words or continues to gotoShare.
        mDialog = LoadDialogUtils.createLoadingDialog(mContext, "加载中...");


        String noteString = "";
        // The note to check is lastNoteString when it is non-empty, otherwise the note re-parsed
        // from modelString; with neither available an empty string is sent.
        if (lastNoteString != null && !lastNoteString.isEmpty()) {
            noteString = lastNoteString;
        } else {
            if (modelString != null && !modelString.isEmpty()) {
                // This local ReadModel hides the field of the same name; it is re-parsed from
                // modelString, which gotoShare may already have updated.
                ReadModel readModel = JSON.parseObject(modelString, ReadModel.class);
                if (readModel != null) {
                    noteString = readModel.getNote();
                }
            }
        }

        Map<String, Object> params = new HashMap<>();
        params.put("content", noteString);

        HttpUtil.sendOKHttpRequest(mContext, "/api/user/media_sensitive_check", null, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoadDialogUtils.closeDialog(mDialog);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("请求失败，请稍后再试");
                        }
                    });
                }

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseData = response.body().string();
                Log.e("data", "--------->>" + responseData);
                try {

                    JSONObject jsonObject = new JSONObject(responseData);
                    int ret = jsonObject.getInt("ret");
                    // With ret 0 the dialog closes first; if "data" is absent nothing further
                    // happens. A non-empty "strs" array leads to highlighting, an empty one to
                    // sharing.
                    if (ret == 0) {
                        LoadDialogUtils.closeDialog(mDialog);
                       JSONObject dataObj = jsonObject.optJSONObject("data");
                       if (dataObj != null) {
                           JSONArray stringArrayJson = dataObj.optJSONArray("strs");
                           if (stringArrayJson.length() > 0) {
                               // 敏感词 -> 高亮颜色
                               LinkedHashMap<String, Integer> resultSpanAry = new LinkedHashMap<>();

                               for (int i = 0; i < stringArrayJson.length(); i++) {
                                   resultSpanAry.put((String) stringArrayJson.get(i), Color.RED);

                               }
                               // The highlighted text follows the same preference as the request:
                               // a non-empty lastNoteString wins over the argument note, e.g.
                               // saved "abc" with flagged "b" shows "abc" with "b" in red.
                               String noteString = readModel != null ? readModel.getNote() : "";
                               if (lastNoteString != null && !lastNoteString.isEmpty()) {
                                   noteString = lastNoteString;
                               }

                               // Spans are built on the callback thread, and only setting the text
                               // is posted to the UI thread.
                               SpannableString noteSpan = matcherSearchTitle(noteString, resultSpanAry);
                               if (getActivity() != null) {
                                   getActivity().runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                           LinearLayout shape_note_tip = mainView.findViewById(R.id.shape_note_tip);
                                           // Showing the tip strip lets the user tap it to open
                                           // the edit dialog and change the flagged words.
                                           shape_note_tip.setVisibility(View.VISIBLE);
                                           noteView.setText(noteSpan);
                                       }
                                   });
                               }

                           } else {
                                  // No flagged words: sharing starts straight from this callback.
                                  gotoShare();
                           }
                       }

                       return;


                    } else {
                        // The same ret/msg handling as the save requests: the server's msg is
                        // shown when present, the generic failure text otherwise.
                        String msg = (new JSONObject(responseData)).optString("msg");
                        LoadDialogUtils.closeDialog(mDialog);
                        if (msg == null || msg.isEmpty()) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToast("请求失败，请稍后再试");
                                    }
                                });
                            }


                            return;
                        } else {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToast(msg);
                                    }
                                });
                            }

                            return;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    LoadDialogUtils.closeDialog(mDialog);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast("请求失败，请稍后再试");
                            }
                        });
                    }
                }


            }
        });

    }

    // 跳转摘要分享页
    private void gotoShare() {
        // A non-empty lastNoteString is written into readModel and modelString is rebuilt from it,
        // so ShareActivity and later calls all see the newest note; otherwise the argument JSON is
        // passed on unchanged.
        Intent intent = new Intent(mContext, ShareActivity.class);
        if (lastNoteString != null && !lastNoteString.isEmpty()) {
            readModel.setNote(lastNoteString);
            modelString = com.alibaba.fastjson.JSONObject.toJSONString(readModel);
        }
        intent.putExtra("readModelString", modelString);
        // ShareActivity receives the item as the JSON string "readModelString" together with the
        // constant pushType "1".
        intent.putExtra("pushType", "1");
        startActivity(intent);
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Stored here because onCreateView and the request callbacks need a context before or
        // without relying on getActivity.
        mContext = context;
    }

    // 消息提示
    public void showToast(String str) {
        // A long toast centered on the screen; it must run on the UI thread, which is why the HTTP
        // callbacks wrap their calls in runOnUiThread.
        Toast customToast = Toast.makeText(mContext, str, Toast.LENGTH_LONG);
        //设置toast显示位置
        customToast.setGravity(Gravity.CENTER, 0, 0);
        //让toast显示出来
        customToast.show();

    }

    // 关键字（颜色，文字，正则匹配）
    public static SpannableString matcherSearchText(int color, String text, String keyword) {
        // keyword is compiled as a regular expression, not literal text, so "a.c" also colors
        // "abc"; every match gets its own span in the same color.
        SpannableString spannableString = new SpannableString(text);
        Pattern pattern = Pattern.compile(keyword);
        Matcher matcher = pattern.matcher(spannableString);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            spannableString.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * 描  述：high lib颜色、搜索词
     */
    public static SpannableString matcherSearchTitle(String content, LinkedHashMap<String,Integer> hashMap) {
        // Example: content "abcab" with {"ab": RED} gives red spans at 0–2 and 3–5; with {"ab":
        // RED, "bc": BLUE} the "b" at 1 carries both spans.
        SpannableString spannableString = new SpannableString(content);
        // Each key is matched as literal text on its own across the whole content, so overlapping
        // matches get overlapping spans. Colors come from the map values.
        for (String key:hashMap.keySet()) {

            Pattern pattern = Pattern.compile(Pattern.quote(key));
            Matcher matcher = pattern.matcher(spannableString);
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                // The color is looked up again for each match and unboxed to the int that
                // ForegroundColorSpan takes.
                spannableString.setSpan(new ForegroundColorSpan(hashMap.get(key)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        }

        return spannableString;
    }

    // 将某一段文字设置颜色
    public static SpannableString findSearch(int color, String content, String... patterns) {
        // Every pattern is a regular expression colored with the same color; patterns run in the
        // given order, and their matches may overlap and stack spans on the same characters.
        SpannableString spannableString = new SpannableString(content);
        for (int i = 0; i < patterns.length; i++) {
            Pattern pattern = Pattern.compile(patterns[i]);
            Matcher matcher = pattern.matcher(spannableString);
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                spannableString.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableString;
    }


}
