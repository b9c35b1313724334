/*
 * Shows one saved reading item as swipeable pages: the original, an optional summary and an
 * optional note. The pages are built from a JSON ReadModel passed in the launching intent, and a
 * popup menu lets the user share, delete or move the item between lists. initViews reads the
 * intent extras, picks which fragments and header tabs to show, and runs again whenever a
 * non-empty NoteEditEvent arrives; the edited note is kept in lastNoteString so the rebuilt pages
 * carry it. Status changes go to the server through HttpUtil, and on success the activity posts an
 * EventBus event for other subscribers and closes itself. MyPagerChangeListener keeps the header
 * tabs and title in step with the page in view.
 */
package com.torvavel.canread.Main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvavel.canread.Base.BaseActivity;
import com.torvavel.canread.Event.ArchiveEvent;
import com.torvavel.canread.Event.FirstEvent;
import com.torvavel.canread.Event.NoteEditEvent;
import com.torvavel.canread.Event.WriteNoteEvent;
import com.torvavel.canread.Main.Model.MediaModel;
import com.torvavel.canread.Main.Model.ReadModel;
import com.torvavel.canread.Main.View.CustomActionBar;
import com.torvavel.canread.R;
import com.torvavel.canread.Utils.HttpUtil;
import com.torvavel.canread.Utils.LoadDialogUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class ReadDetailActivity extends BaseActivity {

    private CustomActionBar actionBar;
    private ReadModel readModel;
    /**
     * Which list the item was opened from, read from the intent. "1" selects the star menu and the
     * stored-note rule, "2" the archive menu, and any other value or none the to-read menu.
     */
    private String pushType;
    private Context mContext;
    /**
     * Pages in display order, rebuilt by every initViews call. The original page is always index
     * 0, and the note page, when present, is always last.
     */
    private List<Fragment> list;
    private TabFragmentPagerAdapter adapter;
    private ViewPager myViewPager;
    private TextView topTitle;
    /**
     * Loading dialog shared by starAction and deleteRead; each request replaces it, and that
     * request's callbacks close whichever dialog is current.
     */
    private Dialog mDialog;
    /**
     * Edited note text from the latest non-empty NoteEditEvent. Once set, it overrides the note
     * parsed from the intent and forces a note page for every pushType.
     */
    private String lastNoteString;
    /**
     * ReadModel JSON handed to each fragment. It is reread from the intent on every initViews call
     * and serialised again whenever lastNoteString is set.
     */
    private String modelString;

    @Subscribe
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_views);
        mContext = ReadDetailActivity.this;
        actionBar = findViewById(R.id.actionbar_1);
        // Starts with an empty title; MyPagerChangeListener sets the page title later as pages are
        // selected.
        actionBar.setStyle("");
        // Registered before initViews so the two event handlers below receive events for the rest
        // of the activity's life.
        EventBus.getDefault().register(this);

        initViews();
    }
    //接收修改笔记消息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NoteEditEvent messageEvent) {
        // An empty message is ignored. That is also what happens to this screen's own archive
        // success, which posts NoteEditEvent with empty text.
        if (!messageEvent.getStrMsg().isEmpty()) {
            lastNoteString = messageEvent.getStrMsg();

            // Rebuilds every page so the note page exists and shows the edited text.
            initViews();
            Handler mHandler = new Handler();
            // After 600 ms, posts WriteNoteEvent, which the handler below turns into a jump to the
            // last page, the note page just added.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new WriteNoteEvent(""));
                }
            }, 600);

        }
    }

    //写完笔记后翻到笔记页
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WriteNoteEvent messageEvent) {
        // Relies on the note page being last in list. With pages original, summary and note, this
        // selects index 2.
        myViewPager.setCurrentItem(list.size() - 1);
    }

    private void initViews() {

        // Extras are reread on every call, so each rebuild starts again from the intent's JSON and
        // reapplies lastNoteString on top of it.
        Intent intent = getIntent();
        modelString = intent.getStringExtra("readModelString");
        pushType = intent.getStringExtra("pushType");

        myViewPager = (ViewPager) this.findViewById(R.id.myViewPager);
        myViewPager.setOnPageChangeListener(new MyPagerChangeListener());
        list = new ArrayList<Fragment>();
        //原文
        Fragment oriFragment = new OriginalFragment();
        Bundle oriBundle = new Bundle();
        if (modelString != null && !modelString.isEmpty()) {
            // When modelString is null or empty, readModel keeps its earlier value (null on first
            // run), and then only the original page is added below.
            readModel = JSON.parseObject(modelString, ReadModel.class);
            if (readModel != null) {
                // The edited note replaces the parsed one and is written back into modelString, so
                // the bundles built later in this method also carry it.
                if (lastNoteString != null && !lastNoteString.isEmpty()) {//修改了笔记
                    readModel.setNote(lastNoteString);
                    modelString = JSONObject.toJSONString(readModel);
                    oriBundle.putString("modelString", modelString);
                } else {
                    oriBundle.putString("modelString", modelString);
                }
                // media_ext is a JSON string nested inside the model; only its url is passed to
                // the original page, as a separate argument.
                String media_ext = readModel.getMedia_ext();
                if (media_ext != null && !media_ext.isEmpty()) {
                    MediaModel mediaModel = JSON.parseObject(media_ext, MediaModel.class);
                    String url = mediaModel.getUrl();
                    // An empty url is not passed, so the original page then has no url argument at
                    // all.
                    if (!url.isEmpty()){
                        oriBundle.putString("url", url);
                    }
                }

            }
        }

        if (lastNoteString != null && !lastNoteString.isEmpty()) {
            oriBundle.putString("isSave", "1");
        }

        if (pushType != null && !pushType.isEmpty()) {
            oriBundle.putString("pushType", pushType);
        }
        oriFragment.setArguments(oriBundle);
        list.add(oriFragment);

        //摘要
        if (readModel != null && !readModel.getSumary().isEmpty()) {
            Fragment sumaryFragment = new SumaryFragment();
            Bundle sumaryBundle = new Bundle();
            if (modelString != null && !modelString.isEmpty()) {
                sumaryBundle.putString("modelString", modelString);
            }
            sumaryFragment.setArguments(sumaryBundle);
            list.add(sumaryFragment);
        }

        //收藏的笔记
        if (pushType != null && pushType.equals("1")) {
            if (readModel != null && !readModel.getNote().isEmpty()) {
                Fragment noteFragment = new NoteFragment();
                Bundle noteBundle = new Bundle();
                if (lastNoteString != null && !lastNoteString.isEmpty()) {
                    // Serialised again so the note page gets the model with lastNoteString
                    // applied.
                    modelString = JSONObject.toJSONString(readModel);
                    noteBundle.putString("modelString", modelString);
                } else {
                    if (modelString != null && !modelString.isEmpty()) {
                        noteBundle.putString("modelString", modelString);
                    }
                }

                noteFragment.setArguments(noteBundle);
                list.add(noteFragment);

            }
        } else {
            if (lastNoteString != null && !lastNoteString.isEmpty()) {
                Fragment noteFragment = new NoteFragment();
                Bundle noteBundle = new Bundle();
                // The model reaching this line already had lastNoteString applied above, when it
                // was parsed from the intent.
                modelString = JSONObject.toJSONString(readModel);
                noteBundle.putString("modelString", modelString);
                noteFragment.setArguments(noteBundle);
                list.add(noteFragment);
            }
        }


        // Each rebuild creates a new adapter over the fresh list, replacing the one the pager held
        // before.
        adapter = new TabFragmentPagerAdapter(getSupportFragmentManager(), list);

        if (lastNoteString != null && !lastNoteString.isEmpty() && list.size() > 2) {
            adapter.notifyDataSetChanged();
        }

        myViewPager.setAdapter(adapter);
        // Every rebuild returns to the original page; after an edit, WriteNoteEvent later moves
        // the pager to the note.
        myViewPager.setCurrentItem(0);

        // The tab strip is shown by default and hidden further down only when the model has
        // neither a summary nor a stored note.
        LinearLayout change_container = actionBar.findViewById(R.id.change_container);
        change_container.setVisibility(View.VISIBLE);
        final TextView ori_text = (TextView) actionBar.findViewById(R.id.header_ori);
        if (readModel != null && !readModel.getSumary().isEmpty()) {
            ori_text.setVisibility(View.VISIBLE);
        } else {
            // This branch checks the stored note whatever the pushType is. INVISIBLE in the else
            // branch hides the strip but keeps its space in the bar.
            if (readModel != null && !readModel.getNote().isEmpty()){
                ori_text.setVisibility(View.VISIBLE);
            }else {
                ori_text.setVisibility(View.GONE);
                change_container.setVisibility(View.INVISIBLE);
            }
        }

        ori_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myViewPager.setCurrentItem(0);
            }
        });

        final TextView sumary_text = (TextView) actionBar.findViewById(R.id.header_sumary);
        if (readModel != null && !readModel.getSumary().isEmpty()) {
            sumary_text.setVisibility(View.VISIBLE);
        } else {
            sumary_text.setVisibility(View.GONE);
        }
        sumary_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 1 is the summary page. Its tab is hidden whenever the summary page was not
                // added.
                myViewPager.setCurrentItem(1);
            }
        });

        final TextView note_text = (TextView) actionBar.findViewById(R.id.header_note);
        // Note-tab visibility follows the same rules as the note page above. Outside starred
        // items, with no edit, the visibility is left as the layout sets it.
        if (pushType != null && pushType.equals("1")) {
            if (readModel != null && !readModel.getNote().isEmpty()) {
                note_text.setVisibility(View.VISIBLE);
            } else {
                note_text.setVisibility(View.GONE);
            }
        } else {
            if (lastNoteString != null && !lastNoteString.isEmpty()) {
                note_text.setVisibility(View.VISIBLE);
            }
        }

        note_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 2 is the note page only when a summary exists. Without a summary the note
                // sits at index 1, and ViewPager moves an index past the last page to the last
                // page.
                myViewPager.setCurrentItem(2);
            }
        });

        RelativeLayout more_layout = actionBar.findViewById(R.id.header_pot_layout);
        more_layout.setVisibility(View.VISIBLE);
        // The three-dot area opens the popup menu for this item.
        more_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myPopupMenu(v);
            }
        });

    }

    //弹出菜单
    private void myPopupMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(mContext, view);
        // The menu resource is chosen by pushType: "1" star list, "2" archive list, and anything
        // else, including no pushType, the to-read list.
        if (pushType != null && !pushType.isEmpty()) {
            if (pushType.equals("1")) {
                popupMenu.getMenuInflater().inflate(R.menu.menu_more_star, popupMenu.getMenu());
            } else if (pushType.equals("2")) {
                popupMenu.getMenuInflater().inflate(R.menu.menu_more_archive, popupMenu.getMenu());
            } else {
                popupMenu.getMenuInflater().inflate(R.menu.menu_more_read, popupMenu.getMenu());
            }
        } else {
            //待阅读
            popupMenu.getMenuInflater().inflate(R.menu.menu_more_read, popupMenu.getMenu());
        }

        // Colours the delete title; the span from 0 to 2 covers both characters of the text.
        SpannableStringBuilder ss = new SpannableStringBuilder();
        ss.append("删除");
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#EE4343")), 0, 2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // Every menu resource inflated above must contain delete_menu, since the result of
        // findItem is used without a check.
        popupMenu.getMenu().findItem(R.id.delete_menu).setTitle(ss);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Items are matched by their title text, so these strings must stay identical to
                // the titles in the menu resources. The coloured delete title still compares as
                // plain text through toString.
                if (menuItem.toString().equals("分享原文")) {
                    // The share analytics event is recorded before the url lookup, so it is
                    // counted even when no url is found.
                    umArticleShare();

                    if (readModel != null) {
                        String media_ext = readModel.getMedia_ext();
                        if (media_ext != null && !media_ext.isEmpty()) {
                            MediaModel mediaModel = JSON.parseObject(media_ext, MediaModel.class);
                            String url = mediaModel.getUrl();
                            shareText(url);
                        }
                    }



                }else if (menuItem.toString().equals("删除")) {
                    // Deletion asks for confirmation first; the request is sent only from the
                    // dialog.
                    deleteAction();

                } else if (menuItem.toString().equals("设为待阅")) {
                    // Menu action codes map to server status values in starAction: 1 sends 5, 2
                    // sends 4, 3 sends 3.
                    starAction(3);
                } else if (menuItem.toString().equals("设为星标")) {
                    //设为星标
                    starAction(1);
                } else if (menuItem.toString().equals("归档")) {
                    starAction(2);
                }
                // Returns true for every item, marking each click as handled.
                return true;
            }
        });

        popupMenu.show();
    }


    /**
     * Sends a Umeng analytics event named articleShareCount, tagged with share_type android.
     */
    private void umArticleShare() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("share_type", "android");
        MobclickAgent.onEventObject(mContext, "articleShareCount", map);
    }


    //归档
    private void archiveAction() {
        // Confirmation dialog that calls starAction(2) on confirm. Cancelling it or tapping 暂不
        // leaves the item unchanged.
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle("温馨提示");
        dialog.setMessage("内容将自动存入「我的-归档」，您确认要归档吗？");
        dialog.setCancelable(true);

        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                starAction(2);
            }
        });
        dialog.setNegativeButton("暂不", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.create().show();
    }



    //1 星标，2 归档，3 待阅读
    private void starAction(final int action) {
        // Shows a loading dialog and posts the new media_status for the current item. When ret is
        // 0, it posts an event for other subscribers and finishes this activity.
        mDialog = LoadDialogUtils.createLoadingDialog(mContext, "加载中...");


        Map<String, Object> params = new HashMap<String, Object>();

        // With no model, the request goes out without media_id.
        if (readModel != null) {
            params.put("media_id", readModel.getMedia_id());
        }

        // Example: action 2 (archive) sends media_status 4. An action outside 1 to 3 sends no
        // status at all.
        if (action == 1) {
            params.put("media_status", 5);
        } else if (action == 2) {//归档
            params.put("media_status", 4);
        } else if (action == 3) {//待阅读
            params.put("media_status", 3);
        }
        // OkHttp calls these callbacks on a background thread, which is why every toast below is
        // wrapped in runOnUiThread.
        HttpUtil.sendOKHttpRequest(mContext, "/api/user/set_user_media_status", null, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoadDialogUtils.closeDialog(mDialog);
                //异常处理代码
                runOnUiThread(new Runnable() {
                    public void run() {
                        showToast("请求失败，请稍后再试");
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LoadDialogUtils.closeDialog(mDialog);
                // The response body can be read only once, so it is kept in data for parsing.
                String data = response.body().string();
                Log.e("data", "--------->>" + data);
                try {
                    org.json.JSONObject jsonObject = new org.json.JSONObject(data);
                    // getInt throws JSONException when ret is missing or not a number. That lands
                    // in the catch below and shows the generic failure toast.
                    if (jsonObject.getInt("ret") == 0) {
                        if (action == 1) {//星标
                            // Each action posts its own event type for subscribers elsewhere:
                            // FirstEvent for star, NoteEditEvent with empty text for archive, and
                            // ArchiveEvent for to-read.
                            EventBus.getDefault().post(new FirstEvent(""));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast("该内容已存为星标");
                                }
                            });
                            backAction();

                        } else if (action == 2) {//归档
                            // Because the text is empty, this activity's own NoteEditEvent handler
                            // ignores the event and does not rebuild.
                            EventBus.getDefault().post(new NoteEditEvent(""));
                            backAction();
                        } else if (action == 3) {//待阅读
                            EventBus.getDefault().post(new ArchiveEvent(""));
                            backAction();
                        }
                    } else {
                        // Shows the server's msg when there is one, and otherwise the generic
                        // failure text.
                        String msg = jsonObject.optString("msg");
                        if (msg != null && !msg.isEmpty()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast(msg);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast("请求失败，请稍后再试");
                                }
                            });

                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("请求失败，请稍后再试");
                        }
                    });
                }

            }
        });
    }

    //删除
    private void deleteAction() {

        // Confirmation dialog that calls deleteRead on confirm. Cancelling it or tapping 暂不 sends
        // nothing.
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle("删除本文？");
        dialog.setCancelable(true);
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteRead();
            }
        });
        dialog.setNegativeButton("暂不", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.create().show();
    }

    //删除请求
    public void deleteRead() {
        // Uses the readModel current when the user confirmed. Deletion goes through the same
        // status endpoint as starAction, sending media_status 9.
        final ReadModel readModelAction = readModel;
        mDialog = LoadDialogUtils.createLoadingDialog(mContext, "加载中...");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("media_id", readModelAction.getMedia_id());
        params.put("media_status", 9);

        HttpUtil.sendOKHttpRequest(mContext, "/api/user/set_user_media_status", null, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoadDialogUtils.closeDialog(mDialog);
                //异常处理代码
                runOnUiThread(new Runnable() {
                    public void run() {
                        showToast("请求失败，请稍后再试");
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LoadDialogUtils.closeDialog(mDialog);
                String data = response.body().string();
                Log.e("data", "--------->>" + data);
                try {
                    org.json.JSONObject jsonObject = new org.json.JSONObject(data);
                    if (jsonObject.getInt("ret") == 0) {
                        // On success, posts FirstEvent for other subscribers, then finishes the
                        // screen on the UI thread.
                        EventBus.getDefault().post(new FirstEvent(""));

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                backAction();
                            }
                        });

                    } else {
                        // Shows the server's msg when there is one, and otherwise the generic
                        // failure text.
                        String msg = jsonObject.optString("msg");
                        LoadDialogUtils.closeDialog(mDialog);
                        if (msg != null && !msg.isEmpty()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast(msg);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast("请求失败，请稍后再试");
                                }
                            });
                            return;
                        }

                    }

                } catch (JSONException e) {
                    // A body that is not JSON, or has no usable ret, ends here with the generic
                    // failure toast.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("请求失败，请稍后再试");
                        }
                    });
                }

            }
        });
    }


    //调用系统分享
    public void shareText(String text) {
        // Sends a plain-text ACTION_SEND intent with the given text, which from the menu is the
        // article url; the system then offers apps that accept it.
        Intent share_intent = new Intent();
        share_intent.setAction(Intent.ACTION_SEND);//设置分享行为
        share_intent.putExtra(Intent.EXTRA_TEXT, text);//分享内容
        share_intent.setType("text/plain");//设置分享内容的类型
        startActivity(share_intent);
    }

    //返回
    public void backAction() {
        // Called after a successful status change or delete, so the user returns to the previous
        // screen.
        this.finish();
    }


    //弹出toast
    public void showToast(String str) {
        // Long toast centred on the screen. It must run on the UI thread, which is why the network
        // callbacks wrap each call in runOnUiThread.
        final Toast toast = Toast.makeText(mContext, str, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    /**
     * Keeps the header highlight and the action bar title in step with the visible page. Positions
     * 0, 1 and 2 map to original, summary and note (page 1 is the note when there is no summary),
     * and any other position is ignored.
     */
    public class MyPagerChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Page 1 is the note when no summary exists, so it is remapped to 2. Example: with
            // pages original and note, selecting 1 highlights the note tab and sets the title 笔记.
            if (position == 1 && !(list.get(1) instanceof SumaryFragment)) {
                position = 2;
            }
            switch (position) {
                case 0:
                    changeTab(0);
                    // setStyle with a page name replaces the empty title set in onCreate.
                    actionBar.setStyle("原文");
                    break;
                case 1:
                    changeTab(1);
                    actionBar.setStyle("摘要");
                    break;
                case 2:
                    changeTab(2);
                    actionBar.setStyle("笔记");
                    break;

                default:
                    break;
            }
        }

        private void changeTab(final int index) {
            // onPageSelected already runs on the main thread, and runOnUiThread then runs the
            // block at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The tabs are looked up on every change. The selected tab gets the radius_ori
                    // background and the other two get the clear background and grey text.
                    final TextView ori_text = (TextView) actionBar.findViewById(R.id.header_ori);
                    final TextView sumary_text = (TextView) actionBar.findViewById(R.id.header_sumary);
                    final TextView note_text = (TextView) actionBar.findViewById(R.id.header_note);
                    if (index == 0) {//原文
                        sumary_text.setBackground(getResources().getDrawable(R.drawable.radius_clear_bg));
                        sumary_text.setTextColor(Color.parseColor("#666666"));

                        ori_text.setBackground(getResources().getDrawable(R.drawable.radius_ori));
                        ori_text.setTextColor(Color.parseColor("#21B33E"));

                        note_text.setBackground(getResources().getDrawable(R.drawable.radius_clear_bg));
                        note_text.setTextColor(Color.parseColor("#666666"));

                    } else if (index == 1) {//摘要
                        ori_text.setBackground(getResources().getDrawable(R.drawable.radius_clear_bg));
                        ori_text.setTextColor(Color.parseColor("#666666"));

                        sumary_text.setBackground(getResources().getDrawable(R.drawable.radius_ori));
                        sumary_text.setTextColor(Color.parseColor("#21B33E"));

                        note_text.setBackground(getResources().getDrawable(R.drawable.radius_clear_bg));
                        note_text.setTextColor(Color.parseColor("#666666"));

                    } else {//笔记
                        ori_text.setBackground(getResources().getDrawable(R.drawable.radius_clear_bg));
                        ori_text.setTextColor(Color.parseColor("#666666"));

                        sumary_text.setBackground(getResources().getDrawable(R.drawable.radius_clear_bg));
                        sumary_text.setTextColor(Color.parseColor("#666666"));

                        note_text.setBackground(getResources().getDrawable(R.drawable.radius_ori));
                        note_text.setTextColor(Color.parseColor("#21B33E"));
                    }

                }
            });
        }
    }

}
