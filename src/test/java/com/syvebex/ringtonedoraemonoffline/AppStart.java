/*
 * The chosen screen is found by clicking each launcher list row in turn and checking which
 * activity the click would start. That recorded intent is then replayed to build the screen. Its
 * visible texts are printed depth first, and the whole window is drawn into a bitmap.
 */
package com.syvebex.ringtonedoraemonoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, with Host running the services it starts and binds:
 * opens the launcher, or with -Dscreen=CLASS the screen that the launcher opens for that class,
 * prints the texts it shows and saves a PNG of it under target/. Run as the README says; it is not
 * one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        // Empty when -Dscreen is not given, which keeps the launcher as the screen.
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            // A bare class name is taken as relative to the app's package, so "Foo" becomes the
            // package name plus ".Foo"; a dotted name is used as it is.
            String name = screen.contains(".") ? screen : activity.getPackageName() + "." + screen;
            ListView list = activity.findViewById(R.id.list);
            for (int i = 0; i < list.getCount(); i++) {
                // Clicks row i with its position as id; Robolectric records the started activity
                // instead of launching it, so getNextStartedActivity reads it back.
                list.performItemClick(null, i, i);
                Intent intent = shadowOf(activity).getNextStartedActivity();
                if (intent.getComponent().getClassName().equals(name)) {
                    // The recorded intent is replayed so the screen gets the same extras the
                    // launcher gave it; setup takes it through create, start and resume.
                    activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                            .setup().get();
                    break;
                }
            }
        }
        host.run();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle());
        printTexts(root);
        // The bitmap is sized to the decor view, and draw paints the whole window into it; NATIVE
        // graphics mode makes the drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Named after the activity class, so each screen gets its own file; target/ must exist,
        // because FileOutputStream does not create folders.
        String file = "target/" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + file);
        host.finish();
    }

    /**
     * Walks the tree depth first in child order, skips invisible or gone views with all their
     * children, and prints each non-empty text.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
