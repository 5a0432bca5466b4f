package com.prilezo.english;

import android.content.Context;

/** Run by each screen's onCreate: gives NetworkUtils the context its checks need. */
final class StartupHelper {

	static void init(Context context) {
		NetworkUtils.context = context.getApplicationContext();
	}
}
