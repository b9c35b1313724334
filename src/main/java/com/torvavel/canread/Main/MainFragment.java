/*
 * Loads one media_status page at a time from get_media_list through sendAction. sendAction shows a
 * loading dialog, posts the request and, on a ret of 0, hands the JSON to a per-call callback on
 * the UI thread. The list reply goes to showPage, which resets the rows and adapter for page 1 and
 * appends later pages; the summary and delete actions reuse sendAction. pageNo, shownPage and
 * isLast are the shared paging state: a bottom scroll asks for shownPage + 1, and any of three
 * EventBus events resets to page 1. The protected hooks let a subclass change the status, the
 * adapter and the after-load step.
 */
package com.torvavel.canread.Main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvavel.canread.Event.ArchiveEvent;
import com.torvavel.canread.Event.FirstEvent;
import com.torvavel.canread.Event.NoteEditEvent;
import com.torvavel.canread.Main.Model.MediaModel;
import com.torvavel.canread.Main.Model.ReadModel;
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

/**
 * The to-read list (media_status 3), 10 a page, the next page loaded at the bottom as in
 * ArchiveActivity. StarFragment is the same list for starred items.
 */
public class MainFragment extends Fragment {

    protected Context mContext;
    private View mainView;
    private Dialog mDialog;
    protected List<ReadModel> readListDataBeans = new ArrayList<>();
    private BaseAdapter listAdapter;
    private CustomListView list_view;
    /**
     * Page number the next initData call sends; refresh sets it to 1 and a bottom scroll sets it
     * to shownPage + 1.
     */
    private int pageNo = 1;
    // The last page shown; a bottom pull asks for the one after it, so a failed page is asked again.
    private int shownPage = 0;
    private int pageSize = 10;
    /**
     * Set once a later page comes back shorter than pageSize; cleared only by refresh. While it is
     * true, bottom scrolls show a toast instead of loading.
     */
    private Boolean isLast = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.frame_main, container, false);
        list_view = mainView.findViewById(R.id.list_view);
        list_view.setOnPullToRefreshListener(new CustomListView.OnPullToRefreshListener() {
            @Override
            public void onBottom() {
                // Example with 25 rows: pages 1 and 2 bring 10 each, and page 3 brings 5, which is
                // under 10 and sets isLast, so the next bottom scroll only shows the toast.
                if (isLast) {
                    showToast("已经到底啦~");
                } else {
                    pageNo = shownPage + 1;
                    initData();
                }
            }

            @Override
            public void onTop() {

            }
        });
        // Registered here and unregistered in onDestroyView, so registration follows the view's
        // life; EventBus throws if the same object is registered twice, which this pairing avoids
        // when the view is recreated.
        EventBus.getDefault().register(this);
        initData();
        return mainView;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mContext is set before onCreateView runs, so initData there can build its loading dialog
        // with it.
        mContext = context;
    }

    //星标、删除
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FirstEvent event) {
        refresh();
    }

    //笔记、归档
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NoteEditEvent event) {
        refresh();
    }

    //设为待阅
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ArchiveEvent event) {
        refresh();
    }

    /**
     * shownPage is left as is here; the page-1 reply sets it back to 1 in showPage.
     */
    private void refresh() {
        isLast = false;
        pageNo = 1;
        initData();
    }

    /**
     * The value is sent as media_status inside a one-element list; a subclass overriding it
     * changes which items the list shows.
     */
    protected int mediaStatus() {
        return 3;
    }

    protected BaseAdapter createAdapter() {
        // Called for each page-1 reply, so every refresh makes a fresh adapter over the same
        // readListDataBeans list.
        return new ListAdapter(this, mContext, readListDataBeans);
    }

    // Called on the UI thread once a page has been added to readListDataBeans.
    protected void onListLoaded() {
    }

    //跳转到阅读页面
    public void goToDetail(ReadModel readModel, int position) {
        // Opens the reader with pushType "0"; subclasses can call openDetail with another value.
        openDetail(readModel, "0");
    }

    protected void openDetail(ReadModel readModel, String pushType) {
        Intent intent = new Intent(mContext, ReadDetailActivity.class);
        // The model travels as a fastjson string, so the receiving screen gets text, not an
        // object.
        intent.putExtra("readModelString", JSONObject.toJSONString(readModel));
        intent.putExtra("pushType", pushType);
        startActivity(intent);
    }

    //摘要底部弹窗
    public void showSumaryBottomView(ReadModel readModel, int position) {
        // An item without a summary shows an empty content area, since sumary defaults to an empty
        // string.
        showBottomView(readModel, readModel.getSumary());
    }

    // A dialog at the bottom of the screen with the item's title and the given text.
    protected void showBottomView(ReadModel readModel, String text) {
        Dialog bottomDialog = new Dialog(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_bottom_view, null);
        TextView title = view.findViewById(R.id.title);
        // media_ext defaults to an empty string in ReadModel, so an item without one keeps the
        // layout's own title instead of being parsed.
        if (!readModel.getMedia_ext().isEmpty()) {
            title.setText(JSON.parseObject(readModel.getMedia_ext(), MediaModel.class).getTitle());
        }
        TextView content = view.findViewById(R.id.content);
        content.setText(text);
        // requestWindowFeature has to come before setContentView; Android throws if a feature is
        // requested after content is added.
        bottomDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bottomDialog.setContentView(view);
        Window window = bottomDialog.getWindow();
        // Gravity and size are set on the window after the content is set, so the dialog sits at
        // the bottom at full width, with its height taken from the content.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomDialog.setCanceledOnTouchOutside(true);
        bottomDialog.show();
    }

    //生成摘要
    public void getSumary(int position) {
        Map<String, Object> params = new HashMap<>();
        // position indexes readListDataBeans as it stands when the row is clicked.
        params.put("media_id", readListDataBeans.get(position).getMedia_id());
        sendAction("/api/user/gen_media_sumary", params, new OnSuccess() {
            @Override
            public void onSuccess(org.json.JSONObject json) {
                // On success the whole list is reloaded from page 1 rather than the one row being
                // updated, so the row's summary is whatever the next get_media_list returns.
                refresh();
            }
        });
    }

    //删除
    public void deleteRead(final int position) {
        Map<String, Object> params = new HashMap<>();
        params.put("media_id", readListDataBeans.get(position).getMedia_id());
        // Status 9 is the value sent for 删除; on success the row is dropped locally without a
        // reload.
        params.put("media_status", 9);
        sendAction("/api/user/set_user_media_status", params, new OnSuccess() {
            @Override
            public void onSuccess(org.json.JSONObject json) {
                // Removes the row at the click-time index and shifts later rows up by one; pageNo
                // and shownPage stay as they were.
                readListDataBeans.remove(position);
                listAdapter.notifyDataSetChanged();
                // When the last row goes, the empty layout replaces the list.
                if (readListDataBeans.isEmpty()) {
                    showList(false);
                }
            }
        });
    }

    // 请求列表
    private void initData() {
        Map<String, Object> params = new HashMap<>();
        List<Object> statuses = new ArrayList<>();
        statuses.add(mediaStatus());
        params.put("page", pageNo);
        params.put("page_size", pageSize);
        params.put("media_status", statuses);
        // The page is captured now so the reply is handled as the page it asked for, even if
        // pageNo changes while the request is in flight, e.g. a refresh setting it to 1 during a
        // page-3 load.
        final int page = pageNo;
        sendAction("/api/user/get_media_list", params, new OnSuccess() {
            @Override
            public void onSuccess(org.json.JSONObject json) {
                org.json.JSONObject dataJson = json.optJSONObject("data");
                // A reply without data or list becomes an empty list: on page 1 that shows the
                // empty layout, and on a later page it marks the end.
                JSONArray cardArray = dataJson == null ? null : dataJson.optJSONArray("list");
                showPage(page, cardArray == null ? new ArrayList<ReadModel>()
                        : JSON.parseArray(cardArray.toString(), ReadModel.class));
            }
        });
    }

    interface OnSuccess {
        void onSuccess(org.json.JSONObject json);
    }

    // Posts params to subUrl and hands the reply to onSuccess on the UI thread when ret is 0;
    // else the server's msg shows.
    private void sendAction(String subUrl, Map<String, Object> params, final OnSuccess onSuccess) {
        // A new loading dialog is made for each request and closed in both callbacks before any
        // parsing.
        mDialog = LoadDialogUtils.createLoadingDialog(mContext, "加载中...");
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
                LoadDialogUtils.closeDialog(mDialog);
                // An OkHttp body can be read only once, so it is kept in data for logging and
                // parsing.
                String data = response.body().string();
                Log.e("data", "--------->>" + data);
                try {
                    final org.json.JSONObject jsonObject = new org.json.JSONObject(data);
                    // getInt throws JSONException when ret is missing or not a number; that case
                    // ends in the catch with no message shown and no callback run.
                    final int ret = jsonObject.getInt("ret");
                    final String msg = jsonObject.optString("msg");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 0) {
                                onSuccess.onSuccess(jsonObject);
                            } else {
                                // An empty msg falls back to the generic failure text.
                                showToast(msg.isEmpty() ? "请求失败，请稍后再试" : msg);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Page 1 replaces the rows; a later page is added to them, and a short one marks the end.
    private void showPage(int page, List<ReadModel> list) {
        // Without an inflated view there is no list to fill, so the reply is dropped.
        if (mainView == null) {
            return;
        }
        shownPage = page;
        // Page 1 clears the rows and installs a new adapter, so a refresh never appends to old
        // rows.
        if (page == 1) {
            readListDataBeans.clear();
            listAdapter = createAdapter();
            list_view.setAdapter(listAdapter);
        }
        // Only later pages can mark the end. A short page 1, e.g. 4 rows, leaves isLast false, so
        // one more bottom scroll asks for page 2, which returns fewer than 10 rows and sets it.
        if (page > 1 && list.size() < pageSize) {
            isLast = true;
        }
        readListDataBeans.addAll(list);
        listAdapter.notifyDataSetChanged();
        // Visibility is decided from all rows held, not just this page's rows.
        showList(!readListDataBeans.isEmpty());
        // The hook runs after the adapter is notified, so overrides see the updated rows.
        onListLoaded();
    }

    private void showList(boolean hasRows) {
        LinearLayout listLayout = mainView.findViewById(R.id.listLayout);
        LinearLayout empty = mainView.findViewById(R.id.emptyLayout);
        // INVISIBLE rather than GONE keeps the hidden layout's space in the parent.
        listLayout.setVisibility(hasRows ? View.VISIBLE : View.INVISIBLE);
        empty.setVisibility(hasRows ? View.INVISIBLE : View.VISIBLE);
    }

    private void runOnUiThread(Runnable runnable) {
        // A detached fragment has no activity, so the runnable is dropped and a late reply changes
        // nothing.
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    public void showToast(String str) {
        Toast toast = Toast.makeText(mContext, str, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
