/*
 * Measures AspectRatioImageView under Robolectric with a 2:1 drawable made by the view helper,
 * checking the size it picks under exact and at-most measure specs. The flags string goes in as
 * the controlFlags attribute. The parentId and heightRatio attributes are added only when a parent
 * id is given, and the asserts show flags "3" then bounding the view by that ancestor.
 */
package com.syvebex.ringtonedoraemonoffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A view showing a 200 x 100 image. */
    private AspectRatioImageView view(String flags, String parentId, String heightRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.controlFlags, flags);
        if (parentId != null) {
            attrs.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.heightRatio, heightRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        // ShapeDrawable has no intrinsic size of its own, so setting 200 and 100 gives the 2:1
        // ratio that every assert depends on.
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        return view;
    }

    private static int exactly(int size) {
        // An EXACTLY spec fixes that dimension, unlike the AT_MOST specs used for the free side.
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void heightFollowsWidthAndWidthFollowsHeight() {
        AspectRatioImageView fromWidth = view("1", null, null);
        // Width fixed at 300 and height free up to 1000: with flags "1" the height is 300 × 100 /
        // 200 = 150.
        fromWidth.measure(exactly(300), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, fromWidth.getMeasuredWidth());
        assertEquals(150, fromWidth.getMeasuredHeight());

        AspectRatioImageView fromHeight = view("2", null, null);
        // Mirrored case: flags "2" with height fixed at 150 gives width 150 × 200 / 100 = 300.
        fromHeight.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), exactly(150));
        assertEquals(300, fromHeight.getMeasuredWidth());
        assertEquals(150, fromHeight.getMeasuredHeight());
    }

    @Test
    public void anAncestorLimitsTheSpaceAndAMissingOneLeavesItAlone() {
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.header);
        // The ancestor's layout params make it 400 × 200; the asserts expect the view, though
        // offered 400 × 400, to shrink to 200 × 100, keeping the image's 2:1 ratio.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 200));
        // The parent id is given as the "@id/header" reference text, which matches the id set on
        // the ancestor.
        AspectRatioImageView limited = view("3", "@id/header", "0.5");
        ancestor.addView(limited);
        limited.measure(exactly(400), exactly(400));
        assertEquals(200, limited.getMeasuredWidth());
        assertEquals(100, limited.getMeasuredHeight());

        // No ancestor has the id: the walk ends at the window's root instead of failing.
        AspectRatioImageView unlimited = view("3", "@id/header", "0.5");
        // setContentView puts the view inside an activity's window, so it has ancestors but none
        // with the header id.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(unlimited);
        unlimited.measure(exactly(400), exactly(400));
        // With no limit the view keeps the full 400 width, and the 2:1 image sets its height to
        // 200.
        assertEquals(400, unlimited.getMeasuredWidth());
        assertEquals(200, unlimited.getMeasuredHeight());
    }
}
