/*
 * Reads and writes single values in the user preferences file, choosing the typed put or get by
 * the simple class name of the value passed in, so the argument's boxed type decides how a key is
 * stored and read.
 */
package com.torvavel.canread.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    private final static String FILE_NAME = "user";

    /**
     * SharedPreferences的通用保存方法
     */
    public static void setParam(Context context, String key, Object defaultValue){
        // A null value throws here; a value of a type other than the five below writes nothing,
        // though commit still runs.
        String simpleName = defaultValue.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);
        //获取SharedPreference的编辑器：SharedPreferences.Editor
        SharedPreferences.Editor editor = sp.edit();
        if ("String".equals(simpleName))
            editor.putString(key, (String)defaultValue);
        else if ("Integer".equals(simpleName))
            editor.putInt(key, (int)defaultValue);
        else if ("Boolean".equals(simpleName))
            editor.putBoolean(key, (boolean)defaultValue);
        else if ("Float".equals(simpleName))
            editor.putFloat(key, (float)defaultValue);
        else if ("Long".equals(simpleName))
            editor.putLong(key, (Long)defaultValue);
        // commit writes to disk synchronously before returning.
        editor.commit();
    }

    /**
     * 快速获取保存的值
     */
    public static Object getParam(Context context, String key, Object defaultObject) {
        String simpleName = defaultObject.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);
        // The default's type must match how the key was stored; reading a key saved as another
        // type throws a ClassCastException, and a default of any other type returns null.
        if ("String".equals(simpleName)) {
            return sp.getString(key, (String) defaultObject);
        } else if("Integer".equals(simpleName)) {
            return sp.getInt(key, (int) defaultObject);
        } else if ("Boolean".equals(simpleName)) {
            return sp.getBoolean(key, (boolean) defaultObject);
        } else if ("Float".equals(simpleName)) {
            return sp.getFloat(key, (float) defaultObject);
        } else if ("Long".equals(simpleName)) {
            return sp.getLong(key, (long) defaultObject);
        }

        return null;
    }

    /**
     * 清除所有数据
     */
    public static void clear (Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);
        // Removes every key in the file, including the saved token and the search list kept by the
        // other helpers.
        sp.edit().clear().commit();
    }

    /**
     * 清除指定数据
     */
    public static void clearAll (Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("定义的键名");
        editor.commit();
    }

}
