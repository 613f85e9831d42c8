package com.pelroto.neu.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置基类：一个配置对应一个SharedPreferences文件
 */
public abstract class BasicConfig {
	private SharedPreferences sp;

	public void loadConfig(Context context, String name) {
		sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		init();
	}

	protected abstract void init();

	protected SharedPreferences getSp() {
		return sp;
	}

	protected SharedPreferences.Editor prepare() {
		return sp.edit();
	}

	public void clear() {
		prepare().clear().commit();
	}
}
