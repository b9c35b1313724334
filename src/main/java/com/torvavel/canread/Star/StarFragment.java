/*
 * Fills MainFragment's hooks for the star list: media status 5, a StarListAdapter over the shared
 * rows, and a post-load step that saves every distinct tag of the loaded rows under "tags".
 * Opening a row passes "1" to openDetail, and the note sheet starts from the row's note.
 */
package com.torvavel.canread.Star;

import android.widget.BaseAdapter;

import com.torvavel.canread.Main.MainFragment;
import com.torvavel.canread.Main.Model.ReadModel;
import com.torvavel.canread.Utils.SaveArrayListUtil;

import java.util.ArrayList;

/**
 * The star list (media_status 5): MainFragment's list with tags and notes. Its rows' tags are the
 * ones NoteDialog offers.
 */
public class StarFragment extends MainFragment {

    @Override
    protected int mediaStatus() {
        return 5;
    }

    @Override
    protected BaseAdapter createAdapter() {
        return new StarListAdapter(this, mContext, readListDataBeans);
    }

    @Override
    protected void onListLoaded() {
        // Keeps first-seen order and drops duplicates, so rows tagged [a, b] and [b, c] save [a,
        // b, c].
        ArrayList<String> tags = new ArrayList<>();
        for (ReadModel model : readListDataBeans) {
            for (String tag : model.tags) {
                if (!tags.contains(tag)) {
                    tags.add(tag);
                }
            }
        }
        // Runs after each load, so the saved list follows the rows now shown.
        SaveArrayListUtil.saveArrayList(mContext, tags, "tags");
    }

    //跳转到阅读页面
    public void goToDetail(ReadModel readModel) {
        openDetail(readModel, "1");
    }

    //笔记底部弹窗
    public void showNoteBottomView(ReadModel readModel) {
        showBottomView(readModel, readModel.getNote());
    }
}
