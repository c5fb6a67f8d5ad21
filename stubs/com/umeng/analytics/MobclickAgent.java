// Stand-in for the Umeng analytics SDK (usage statistics, no registry serves it): the activities
// report resume and pause; nothing is collected or sent.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
