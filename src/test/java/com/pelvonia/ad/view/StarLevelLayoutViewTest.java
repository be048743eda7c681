/*
 * Checks under Robolectric which star drawables StarLevelLayoutView shows for each rating. It
 * builds a fresh view per rating and compares each child's drawable resource id with the selected
 * and normal star.
 */
package com.pelvonia.ad.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.am.crypto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StarLevelLayoutViewTest {

    private static int[] stars(int rating) {
        StarLevelLayoutView view = new StarLevelLayoutView(RuntimeEnvironment.getApplication());
        view.setRating(rating);
        int[] ids = new int[view.getChildCount()];
        for (int i = 0; i < ids.length; i++) {
            // Robolectric's shadow keeps the resource a drawable was made from, so the stars are
            // compared by resource id.
            ids[i] = shadowOf(((ImageView) view.getChildAt(i)).getDrawable()).getCreatedFromResId();
        }
        return ids;
    }

    @Test
    public void theFirstRatingStarsAreSelectedAndZeroShowsFive() {
        int sel = R.drawable.mbridge_demo_star_sel;
        int nor = R.drawable.mbridge_demo_star_nor;
        org.junit.Assert.assertArrayEquals(new int[]{sel, sel, nor, nor, nor}, stars(2));
        // A rating of 0 gives five selected stars, not five unselected ones.
        org.junit.Assert.assertArrayEquals(new int[]{sel, sel, sel, sel, sel}, stars(0));
        assertEquals(5, stars(-1).length);
    }
}
