/*
 * Stores a list of strings in the user preferences as a count under searchNums plus one entry per
 * index under item_0, item_1 and so on, and rebuilds the list from that count.
 */
package com.torvavel.canread.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class SaveArrayListUtil {
    // 将列表数量和各项逐个保存到user文件中，key参数未使用
    public static void saveArrayList(Context activity, ArrayList<String> list, String key){
        SharedPreferences sharedPreferences = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Entries beyond a new, shorter count stay in the file but are never read: saving five
        // items and then three leaves item_3 and item_4 stored, and reading returns three.
        editor.putInt("searchNums", list.size());

        for (int i = 0; i < list.size(); i++)
        {
            // The + "" turns a null element into the text null.
            editor.putString("item_" + i, list.get(i) + "");
        }

        editor.commit();
    }

    public static ArrayList<String> getSearchArrayList(Context activity)
    {
        SharedPreferences sp = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
        ArrayList<String> mArrayList = new ArrayList<>();

        int value = sp.getInt("searchNums", 0);
        for(int i = 0; i < value; i++) {
            // A missing entry gives a null element.
            String json = sp.getString("item_" + i, null);
            mArrayList.add(json);
        }
        return mArrayList;
    }
}
