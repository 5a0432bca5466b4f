/*
 * Builds an AndroidHost so every bound service and every piece of work a screen starts runs before
 * the screen is read. Rows come from the adapter of android.R.id.list and are cast to AudioItem,
 * so each launcher screen must have that list, and every row in it must be an AudioItem.
 */
package com.prilezo.english;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The start command (see the README): starts the app's screens under Robolectric as a launcher
 * would, each from its MAIN/LAUNCHER entry, prints each screen's title and rows, and draws it to
 * target/screens/&lt;Activity&gt;.png. Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchExample {

    @Test
    public void launchEveryScreen() throws Exception {
        AndroidHost host = new AndroidHost();
        // The query is limited to this app's package, so only its own launcher entries are found.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        File screens = new File("target/screens");
        screens.mkdirs();
        for (ResolveInfo entry : entries) {
            Intent start = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            // setup takes each activity through create, start and resume before it is read.
            Activity screen = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), start)
                    .setup().get();
            // Settling runs the services and broadcasts that the screen started, so the rows are
            // filled in before they are printed.
            host.settle();
            ListView list = (ListView) screen.findViewById(android.R.id.list);
            ListAdapter rows = list.getAdapter();
            System.out.println(screen.getTitle() + " (" + entry.activityInfo.name + ")");
            // The null check lets a list without an adapter print only its title.
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                AudioItem item = (AudioItem) rows.getItem(i);
                System.out.println("  " + (i + 1) + ". " + item.getTitle() + " - " + item.getDescription());
            }

            View window = screen.getWindow().getDecorView();
            // The fixed 480 by 800 size makes each picture independent of the emulated screen
            // configuration.
            window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 480, 800);
            Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            File png = new File(screens, screen.getClass().getSimpleName() + ".png");
            OutputStream out = new FileOutputStream(png);
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("  drawn to " + png.getPath());
        }
    }
}
