/*
 * Finds every activity in the app's own package that answers a MAIN intent in the LAUNCHER
 * category, starts each one through Robolectric, prints its title, every playlist row and the
 * control row, and saves a PNG of the whole window under target/screens/. Rows are read by
 * creating and binding a fresh holder from the screen's PlaylistAdapter, not from the
 * RecyclerView's attached children, so every row prints even if the list laid out none. Each
 * screen must show a non-empty title, the no-track caption and at least one row, and exactly three
 * entries must open.
 */
package com.selreria.rivera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way Android does: opens each launcher entry of the manifest, prints what the
 * screen shows and writes a picture of it to target/screens/. Run on its own it is the README's
 * start command; in the suite it checks that every screen comes up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreensTest {
    /**
     * One host per test instance; tearDown closes it after the test, whether the test passes or
     * fails.
     */
    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void opensEachLauncherEntry() throws Exception {
        // Setting the package keeps launcher activities of other packages out of the query result.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<String> opened = new ArrayList<>();
        for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // asSubclass throws ClassCastException right here if a launcher entry names a class
            // that is not an Activity.
            Class<? extends Activity> screenClass = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            // setup() drives the activity through create, start, postCreate, resume and visible;
            // the intent keeps the launcher action and category and adds the entry's explicit
            // class name.
            Activity screen = Robolectric.buildActivity(screenClass, new Intent(launcher).setClassName(host.app, entry.activityInfo.name)).setup().get();
            // Pumped after the launch and before any view or title is read.
            host.pump();
            System.out.println("== " + entry.activityInfo.name);
            System.out.println("title: " + screen.getTitle());
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
            for (int row = 0; row < adapter.getItemCount(); row++) {
                // A new holder for each position, bound directly to that row, so the printout does
                // not depend on which rows the list has attached.
                PlaylistAdapter.RowHolder holder = adapter.createViewHolder(list, 0);
                adapter.bindViewHolder(holder, row);
                System.out.println("row " + row + ": " + text(holder.itemView, R.id.row_title) + " | "
                        + text(holder.itemView, R.id.row_description) + " | " + text(holder.itemView, R.id.row_status));
            }
            System.out.println("controls: " + text(screen.getWindow().getDecorView(), R.id.track_title) + " "
                    + text(screen.getWindow().getDecorView(), R.id.time_current) + " / "
                    + text(screen.getWindow().getDecorView(), R.id.time_total) + ", "
                    + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "Play" : "Pause") + " button");
            System.out.println("picture: " + writePicture(screen));
            assertTrue(screen.getTitle().length() > 0);
            assertEquals(host.app.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
            assertTrue(adapter.getItemCount() > 0);
            opened.add(entry.activityInfo.name);
            // Each screen is finished before the next entry is started.
            screen.finish();
        }
        // The manifest is expected to declare three launcher entries; adding or removing one
        // changes this count.
        assertEquals(3, opened.size());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static File writePicture(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        DisplayMetrics metrics = screen.getResources().getDisplayMetrics();
        // A decor view that has never been laid out has width 0, and createBitmap rejects a zero
        // size; it is then measured and laid out at the full display size first.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Named by the activity's simple class name, so a later run overwrites the same screen's
        // picture.
        File file = new File("target/screens/" + screen.getClass().getSimpleName() + ".png");
        // Creates target/screens on first use; the result is ignored, so an existing directory is
        // fine.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }
}
