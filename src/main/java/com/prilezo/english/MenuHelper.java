package com.prilezo.english;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar and the options-menu items that every screen shares. The app has one visual
 * theme, id 0, which the manifest sets; the screens ask for it and apply it by id.
 */
final class MenuHelper {

	static int getThemeId(Context context) {
		return 0;
	}

	static String getAppTitle(Context context, int themeId) {
		return context.getString(R.string.app_name);
	}

	static void setupActionBar(ActionBar actionBar, boolean homeButtonEnabled, boolean homeAsUp) {
		actionBar.setHomeButtonEnabled(homeButtonEnabled);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
		applyActionBarTheme(actionBar, themeId);
	}

	/** Theme 0 is the manifest's theme, so there is nothing to change. */
	static void applyActionBarTheme(ActionBar actionBar, int themeId) {
	}

	static void addCommonItems(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.common_options_menu, menu);
	}

	/**
	 * About shows the screen's dialog 0. Up finishes the screen: no screen above it exists. Any
	 * other item is left to the caller.
	 */
	static boolean handleOptionsItem(Activity activity, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.about:
			activity.showDialog(0);
			return true;
		case android.R.id.home:
			activity.finish();
			return true;
		default:
			return false;
		}
	}

	static View getHomeUpView(Activity activity) {
		return activity.findViewById(android.R.id.home);
	}
}
