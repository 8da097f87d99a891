/*
 * Stores boolean flags in a private preferences file named after the app's package, through one
 * editor made in the constructor and reused by every write.
 */
package com.valmetra.common.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceUtil {
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;

	public SharePreferenceUtil(Context context) {
		sp = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	public void setSelected(String key, boolean isSelect) {
		editor.putBoolean(key, isSelect);
		// 异步提交修改配置，效率高于editor.commit
		editor.apply();
	}

	/**
	 * 删除指定key对应的value
	 * 
	 */
	public void removeKey(String key) {
		editor.remove(key);
		editor.apply();
	}

	/**
	 * A key never set, or already removed, reads as false.
	 */
	public boolean isSelected(String key) {
		return sp.getBoolean(key, false);
	}
}
