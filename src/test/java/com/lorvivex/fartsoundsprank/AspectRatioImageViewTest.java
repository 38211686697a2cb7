/*
 * Checks how AspectRatioImageView sizes itself from its drawable's intrinsic proportions under the
 * adjust, parentId, widthRatio and heightRatio attributes. Each case builds the view from a
 * Robolectric attribute set and gives it a ShapeDrawable of fixed intrinsic size. It then measures
 * the view with exact specs and asserts the size the view chose, which can be smaller than the
 * size it was offered.
 */
package com.lorvivex.fartsoundsprank;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The adjust argument is raw attribute text such as "width|height". A non-null ratio also
     * names android:id/content as parentId and uses the same fraction for both the width and the
     * height.
     */
    private AspectRatioImageView view(String adjust, String ratio, int drawableWidth, int drawableHeight) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (ratio != null) {
            builder.addAttribute(R.attr.parentId, "@android:id/content")
                    .addAttribute(R.attr.widthRatio, ratio).addAttribute(R.attr.heightRatio, ratio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Test
    public void widthOnlyKeepsTheWidthAndDerivesTheHeight() {
        AspectRatioImageView view = view("width", null, 100, 50);
        // The 100x50 drawable is 2:1, so the 300 width gives a height of 300 * 50 / 100 = 150, and
        // the 1000 offered is not used.
        measure(view, 300, 1000);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void heightOnlyKeepsTheHeightAndDerivesTheWidth() {
        AspectRatioImageView view = view("height", null, 100, 50);
        // A height of 200 at 2:1 gives a width of 200 * 100 / 50 = 400.
        measure(view, 1000, 200);
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void bothFitsTheDrawableInsideTheSpace() {
        AspectRatioImageView view = view("width|height", null, 100, 100);
        // A square drawable in a 300x200 space is bounded by the smaller side, so both sides come
        // out 200.
        measure(view, 300, 200);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void aNamedAncestorsFractionCapsTheSpace() {
        FrameLayout host = new FrameLayout(activity);
        host.setId(android.R.id.content);
        // Half of the host's 240x400 size caps the space at 120x200, which is below the 300x300
        // offered, so the square fits at 120. The inner frame keeps the host from being the view's
        // direct parent.
        host.setLayoutParams(new ViewGroup.LayoutParams(240, 400));
        FrameLayout inner = new FrameLayout(activity);
        host.addView(inner);
        AspectRatioImageView view = view("width|height", "0.5", 100, 100);
        inner.addView(view);
        measure(view, 300, 300);
        assertEquals(120, view.getMeasuredWidth());
        assertEquals(120, view.getMeasuredHeight());
    }

    @Test
    public void anIdThatNamesNoAncestorLeavesTheSpaceUncapped() {
        AspectRatioImageView view = view("width|height", "0.5", 100, 100);
        // Attached straight to the window, the view has no ancestor with the content id, so the
        // full 300x200 space is used and the square fits at 200.
        activity.getWindowManager().addView(view, new WindowManager.LayoutParams(300, 200));
        measure(view, 300, 200);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
