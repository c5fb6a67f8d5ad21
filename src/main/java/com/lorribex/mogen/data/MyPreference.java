/*
 * Wraps one private SharedPreferences file named "mogen". Every write commits synchronously on the
 * calling thread. Reading a key with the wrong type, for example readInt on a key saved as a
 * string, throws ClassCastException.
 */
package com.lorribex.mogen.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 设置的读写，全部存在一个SharedPreferences文件里
 */
public class MyPreference {

	private SharedPreferences sp;

	public MyPreference(Context context) {
		sp = context.getSharedPreferences("mogen", Context.MODE_PRIVATE);
	}

	public int readInt(String key, int defValue) {
		return sp.getInt(key, defValue);
	}

	public String readString(String key, String defValue) {
		return sp.getString(key, defValue);
	}

	public void write(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	public void write(String key, String value) {
		sp.edit().putString(key, value).commit();
	}
}
