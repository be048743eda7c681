/*
 * Shows a five-star rating row by rebuilding its ImageView children on each setRating call.
 */
package com.pelvonia.ad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.am.crypto.R;

public class StarLevelLayoutView extends LinearLayout {

    public StarLevelLayoutView(Context context) {
        super(context);
    }

    public StarLevelLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StarLevelLayoutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Clears old stars first, so calls never stack, then adds exactly five. The first rating stars
     * get the selected drawable and the rest the normal one. A rating of 0 is treated as 5, a
     * negative rating selects none, and anything above 5 selects all five. Example: 3 gives three
     * selected and two normal stars.
     */
    public void setRating(int rating) {
        removeAllViews();

        if (rating == 0) {
            rating = 5;
        }

        for (int i = 0; i < 5; ++i){
            ImageView imageView = new ImageView(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            if (i < rating){
                imageView.setImageResource(R.drawable.mbridge_demo_star_sel);
            } else {
                imageView.setImageResource(R.drawable.mbridge_demo_star_nor);
            }

            addView(imageView, layoutParams);
        }
    }
}
