package com.prilezo.english;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Does under Robolectric what Android does for the app, and no more: it binds the two bound
 * services, runs each service that the app starts, and delivers the broadcasts. The device has
 * its external storage mounted, every track plays for a minute on the shadow MediaPlayer, and
 * background tasks run as they are executed. The media host stand-in serves the remote tracks.
 */
final class AndroidHost {

    static final int TRACK_MILLIS = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cacheService;
    final AudioService audioService;

    AndroidHost() throws Exception {
        MediaHostStub.start();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                new ServiceBinder(cacheService));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                new ServiceBinder(audioService));
        shadowOf(app).clearStartedServices();
    }

    /**
     * Robolectric lists each bind among the started services too: the screens bind with START, or
     * with the very PLAY intent that they start.
     */
    private final Set<Intent> run = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

    /** Runs what the app started and delivers what it sent, until nothing is left to do. */
    void settle() throws Exception {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            if (!run.add(started) || "com.prilezo.english.audio.action.START".equals(started.getAction())) {
                continue;
            }
            Class<?> service = Class.forName(started.getComponent().getClassName());
            if (service == AudioService.class) {
                audioService.onStartCommand(started, 0, 1);
            } else if (service == AudioCacheService.class) {
                cacheService.onStartCommand(started, 0, 1);
            } else {
                // An IntentService's work, run on the spot instead of on its worker thread.
                IntentService worker = (IntentService) Robolectric.buildIntentService((Class) service, started).create().get();
                Method onHandleIntent = service.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(worker, started);
            }
        }
    }

    /** Routes a menu's clicks to the screen, as its window does. */
    private static MenuBuilder.Callback clicksTo(final Activity activity, final int featureId) {
        return new MenuBuilder.Callback() {

            @Override
            public boolean onMenuItemSelected(MenuBuilder builder, MenuItem item) {
                return activity.onMenuItemSelected(featureId, item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder builder) {
            }
        };
    }

    /** The screen's options menu as its window makes it; performIdentifierAction clicks an item. */
    static Menu optionsMenu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        menu.setCallback(clicksTo(activity, Window.FEATURE_OPTIONS_PANEL));
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** The context menu of a list row, as a long press makes it. */
    static ContextMenuBuilder contextMenu(Activity activity, ListView list, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        menu.setCallback(clicksTo(activity, Window.FEATURE_CONTEXT_MENU));
        activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position));
        return menu;
    }
}
