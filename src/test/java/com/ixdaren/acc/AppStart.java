/*
 * For each launcher activity, the host is installed and the activity started through it. The
 * recycler's laid-out rows and the music control bar are printed as flattened text. The window's
 * decor view is then drawn into a bitmap and saved as a PNG named after the activity's simple
 * class name. Native graphics mode and the fixed xhdpi qualifier make the drawing real pixels at a
 * known density.
 */
package com.ixdaren.acc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start in its host (README: "Start the app"), not one of the tests: asks the package
 * manager for the launcher screens the manifest declares, starts each as Android would, prints its
 * title, rows and controls, and writes a screenshot of it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class AppStart {
    @Test
    @SuppressWarnings("unchecked")
    public void startEveryScreen() throws Exception {
        // setPackage limits the query to this app's own activities; an empty result means nothing
        // is printed or written.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        File dir = new File("target/screens");
        // The path is relative to the working directory of the run; files left from an earlier run
        // are overwritten.
        dir.mkdirs();
        for (ResolveInfo screen : screens) {
            // Installed again before each screen starts.
            ScreenHost.install();
            Activity activity = ScreenHost.start(
                    (Class<? extends Activity>) Class.forName(screen.activityInfo.name));
            System.out.println("== " + activity.getTitle() + " (" + screen.activityInfo.name + ")");
            // Every launcher screen must have R.id.recycler and R.id.music_controls; only rows
            // already laid out as children are printed, not every adapter item.
            RecyclerView recycler = activity.findViewById(R.id.recycler);
            for (int i = 0; i < recycler.getChildCount(); i++) {
                System.out.println("  row " + i + ": " + texts(recycler.getChildAt(i)));
            }
            System.out.println("  controls: " + texts(activity.findViewById(R.id.music_controls)));
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and the whole view tree is drawn
            // onto it.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The file name is the part after the last dot, so com.ixdaren.acc.Audio448241 gives
            // Audio448241.png.
            File png = new File(dir, screen.activityInfo.name.substring(screen.activityInfo.name.lastIndexOf('.') + 1) + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + png.getAbsolutePath());
        }
    }

    /**
     * Flattens a view tree into one string in child order: text views as [text], image views with
     * an id as <entry name>, groups as their children's strings joined, and anything else as
     * empty; e.g. a bar with a play image and a title gives "<play>[Track one]".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        // Image views without an id are skipped, since getResourceEntryName needs a real id.
        if (view instanceof android.widget.ImageView && view.getId() != View.NO_ID) {
            return "<" + view.getResources().getResourceEntryName(view.getId()) + ">";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(texts(group.getChildAt(i)));
            }
        }
        return text.toString();
    }
}
