/*
 * Wraps one private SharedPreferences file, holding all app data as strings and booleans, behind
 * static helpers. The singleton exists only to call init, which fills the static preferences and
 * editor. Every static method uses them, so init must run before any of them. Each write commits
 * synchronously.
 */
package com.calleria.application.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class StoreUtils {
    private static final String WY_STORE = "wy_store";

    private static StoreUtils mInstance;

    private static SharedPreferences sharedPreferences;
    private static SharedPreferences.Editor editor;

    public static  StoreUtils getInstance(){
        if(mInstance == null){
            synchronized (StoreUtils.class){
                if (mInstance == null) {
                    mInstance = new StoreUtils();
                }
            }
        }
        return mInstance;
    }

    public void init(Context context){
        /**
         * 获取名为 WY_STORE的SharedPreferences，传入 MODE_PRIVATE就代表着
         * 这个文件是私有的，只能被应用本身访问
         */
        sharedPreferences = context.getSharedPreferences(WY_STORE, Context.MODE_PRIVATE);
        // One shared editor is reused for every write. Each helper commits right after its change,
        // so nothing stays pending between calls.
        editor = sharedPreferences.edit();
    }

    /**
     * 存储的方法，数据存储以xml格式保存在data/shared_prefs目录下
     */
    public static void storeStrData(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }
    public static void storeBooleanData(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * 通过key取出保存的数据值
     */
    public static String getStoreStrData(String key) {
        // Absent keys come back as an empty string, not null.
        return sharedPreferences.getString(key, "");
    }
    public static boolean getStoreBooleanData(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    /**
     * 通过key值删除指定的数据
     */
    public static void removeStoreData(String key) {
        editor.remove(key);
        editor.commit();
    }

    /**
     * 清空所有的存储数据
     */
    public static void clearStoreData() {
        editor.clear();
        editor.commit();
    }
}
