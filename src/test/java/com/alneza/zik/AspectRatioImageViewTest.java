/*
 * Checks, under Robolectric, how AspectRatioImageView sizes itself around a 2:1 bitmap for each
 * value of its adjust attribute. Each test builds a fresh view through inflate, measures it with
 * one side exact or bounded, and reads back the measured size.
 */
package com.alneza.zik;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private AspectRatioImageView inflate(String adjust) {
        Activity activity = Robolectric.setupActivity(HomeActivity.class);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // A 200 x 100 image, 2:1.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // With zero padding, the measured size equals the image area, so the expected numbers
        // follow from the ratio alone.
        view.setPadding(0, 0, 0, 0);
        return view;
    }

    @Test
    public void heightFollowsTheImageRatio() {
        AspectRatioImageView view = inflate("height");
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        // A width fixed at 300 gives a height of 300 / 2 = 150, well under the 1000 limit.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void widthFollowsTheImageRatio() {
        AspectRatioImageView view = inflate("width");
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        // A height fixed at 100 gives a width of 100 × 2 = 200, within the 1000 bound.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void bothFitTheSmallerScale() {
        AspectRatioImageView view = inflate("height|width");
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        // Both sides are bounded here. Width 300 needs height 150, while height 400 would need
        // width 800, which is over 300, so the width's smaller scale wins.
        assertEquals(150, view.getMeasuredHeight());
    }
}
