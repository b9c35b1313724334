/*
 * Shows the user's archived items as a paged list, loaded from /api/user/get_media_list with page,
 * page_size and a media_status list holding 4. initData posts the current pageNo, and its callback
 * passes the returned list to jsonStrToJSONArray, which replaces the data and builds a fresh
 * ArchiveListAdapter on page 1 and appends on later pages. Bottom pulls from CustomListView ask
 * for the next page, and an ArchiveEvent from EventBus restarts at page 1. The network callback
 * runs off the UI thread, so toasts and list and layout changes are posted with runOnUiThread.
 * Tapping a row, through the adapter, opens ReadDetailActivity via goToDetail.
 */
package com.torvavel.canread.My;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvavel.canread.Base.BaseActivity;
import com.torvavel.canread.Event.ArchiveEvent;
import com.torvavel.canread.Main.ListDataBean;
import com.torvavel.canread.Main.Model.ReadModel;
import com.torvavel.canread.Main.ReadDetailActivity;
import com.torvavel.canread.Main.View.CustomActionBar;
import com.torvavel.canread.Main.View.CustomListView;
import com.torvavel.canread.R;
import com.torvavel.canread.Utils.HttpUtil;
import com.torvavel.canread.Utils.LoadDialogUtils;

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
import org.json.JSONArray;
import org.json.JSONException;

// 我的归档
public class ArchiveActivity extends BaseActivity {

    private List<ListDataBean> mineListDataBeans = new ArrayList<>();
    /**
     * Backs the adapter. It is replaced by a new list object when page 1 arrives and appended to
     * for later pages; the adapter holds this same object, so notifyDataSetChanged after addAll is
     * enough to show the new rows.
     */
    private List<ReadModel> readListDataBeans = new ArrayList<>();

    private Dialog mDialog;
    private ArchiveListAdapter listAdapter;
    /**
     * 1-based page sent to the server. A refresh event resets it to 1, and each bottom pull raises
     * it by one; a later page that fails lowers it again.
     */
    private int pageNo = 1;
    /**
     * Rows asked for per page, and also the threshold for the end of the list: a later page with
     * fewer rows than this sets isLast.
     */
    private int pageSize = 10;
    /**
     * Set once a short later page has arrived; while true, bottom pulls only show a toast. Only
     * the refresh event clears it.
     */
    private Boolean isLast = false;

    private CustomListView list_view;   //自定义listView

    public Context mContext;
    @Subscribe
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive);
        mContext = this;

        CustomActionBar actionBar = (CustomActionBar) findViewById(R.id.actionbar_1);
        actionBar.setStyle("归档");
        // Registers so that onEventMainThread receives ArchiveEvent posts.
        EventBus.getDefault().register(this);

        initViews();

        // Loads page 1 right away; makeData only wires the pull listener that asks for later
        // pages.
        initData();

        makeData();

    }
    /// 刷新
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ArchiveEvent state) {
        // Both resets are needed. With pageNo at 1, jsonStrToJSONArray replaces the list and
        // adapter instead of appending, and clearing isLast lets bottom pulls load again.
        isLast = false;
        pageNo = 1;
        initData();
    }

    private void initViews() {
        list_view = (CustomListView) findViewById(R.id.list_view);
    }

    //跳转到阅读页面
    public void goToDetail(ReadModel currentReadModel) {
        Intent intent = new Intent(mContext, ReadDetailActivity.class);
        // The model is sent as a fastjson string under readModelString, together with pushType
        // "2".
        String jsonString = JSONObject.toJSONString(currentReadModel);
        intent.putExtra("readModelString", jsonString);
        intent.putExtra("pushType", "2");
        startActivity(intent);
    }

    // 自定义刷新监听
    private void makeData(){
        list_view.setOnPullToRefreshListener(new CustomListView.OnPullToRefreshListener() {

            @Override
            public void onBottom() {

                if(isLast){
                    showToast("已经到底啦~");
                }else{
                    // Raised before the request goes out, so initData sends the next page number.
                    pageNo++;
                    initData();
                }

            }

            @Override
            public void onTop() {


            }
        });
    }



    // 列表
    private void refreshListView(){
        // A new adapter is made each time because page 1 replaces the readListDataBeans object
        // rather than filling the old one.
        listAdapter = new ArchiveListAdapter(this, mContext, readListDataBeans);
        list_view.setAdapter(listAdapter);
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });

    }

    // 请求列表
    private void initData(){
        // A loading dialog is shown for each request and closed on the failure, error and ret 0
        // paths.
        mDialog = LoadDialogUtils.createLoadingDialog(mContext, "加载中...");


        Map<String, Object> params = new HashMap<>();
        List<Object> statuses = new ArrayList<>();
        statuses.add(4);
        params.put("page", pageNo);
        params.put("page_size", pageSize);
        params.put("media_status", statuses);
        HttpUtil.sendOKHttpRequest(mContext, "/api/user/get_media_list", null, params, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                LoadDialogUtils.closeDialog(mDialog);
                // A failed later page is asked for again by the next pull.
                if (pageNo > 1) {
                    pageNo--;
                }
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
                Log.e("data", "--------->>"+data);
                try {
                    org.json.JSONObject jsonObject;
                    //转换成json数据处理
                    jsonObject = new org.json.JSONObject(data);
                    int ret = jsonObject.optInt("ret");
                    // ret 0 means success; any other value takes the msg path below.
                    if(ret == 0){
                        LoadDialogUtils.closeDialog(mDialog);
                        org.json.JSONObject dataJson = jsonObject.optJSONObject("data");
                        if(dataJson != null){
                            JSONArray cardArray = dataJson.optJSONArray("list");
                            // A present, non-empty list is parsed and the list layout shown. The
                            // return skips the empty-page handling below.
                            if(cardArray != null && cardArray.length() > 0){
                                //拿到JSONArray数组
                                String array = dataJson.optString("list");
                                jsonStrToJSONArray(array);
                                //显示
                                final LinearLayout listLayout = (LinearLayout) findViewById(R.id.listLayout);
                                final LinearLayout empty = (LinearLayout) findViewById(R.id.emptyLayout);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listLayout.setVisibility(View.VISIBLE);
                                        empty.setVisibility(View.INVISIBLE);
                                    }
                                });
                                return ;
                            }
                        }

                        // Reached on ret 0 with no data object or an empty list. Only page 1
                        // switches to the empty layout; an empty later page leaves the rows
                        // already shown.
                        if(pageNo == 1){
                            final LinearLayout listLayout = (LinearLayout) findViewById(R.id.listLayout);
                            final LinearLayout empty = (LinearLayout) findViewById(R.id.emptyLayout);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listLayout.setVisibility(View.INVISIBLE);
                                    empty.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                    }else{
                        // optString gives "" when msg is absent, which shows the generic toast.
                        String jsonData = new org.json.JSONObject(data).optString("msg");
                        LoadDialogUtils.closeDialog(mDialog);
                        if (pageNo > 1) {
                            pageNo--;
                        }

                        if(jsonData != null && !jsonData.isEmpty()){
                            //数据获取失败
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showToast(jsonData);
                                }
                            });
                        }else{
                            //数据获取失败
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showToast("请求失败，请稍后再试");
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LoadDialogUtils.closeDialog(mDialog);
                    if (pageNo > 1) {
                        pageNo--;
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showToast("请求失败，请稍后再试");
                        }
                    });
                }

            }
        });
    }

    /**
     * 解释返回数据
     * @param readArrString
     */
    public void jsonStrToJSONArray(String readArrString) {
        // JSON.toJSON leaves a String as it is, so parseArray reads the raw list JSON into
        // ReadModel objects.
        String jsonWithList = JSON.toJSON(readArrString).toString();

        List<ReadModel> list = JSON.parseArray(jsonWithList, ReadModel.class);
        if(list != null){
            // Page 1 never sets isLast, so even a first page shorter than pageSize lets a bottom
            // pull ask for page 2.
            if(pageNo == 1){
                readListDataBeans = list;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshListView();
                    }
                });
            }else{
                // Example: with pageSize 10, page 3 returning 4 rows sets isLast to true, and the
                // next bottom pull only shows 已经到底啦~.
                if(list.size()<pageSize){
                    isLast = true;
                }
                // The adapter's list changes on the UI thread, together with the notify call.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        readListDataBeans.addAll(list);
                        listAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

    }

    // 自定义显示
    public void showToast(String toast){
        Toast toast1 = Toast.makeText(mContext, toast, Toast.LENGTH_LONG);
        // Toasts are centred on screen and use the long duration.
        toast1.setGravity(Gravity.CENTER, 0, 0);
        toast1.show();
    }

}
