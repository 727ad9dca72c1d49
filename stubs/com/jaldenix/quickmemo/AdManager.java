// Stand-in for the ad network behind AdManager: ads are not rebuilt. callAds() puts a plain
// placeholder banner (a TextView saying "Ad") into the wrapper and destroy() takes it away.
package com.jaldenix.quickmemo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdManager {
    private final LinearLayout wrapper;
    private final TextView banner;

    public AdManager(Context context, Activity activity, LinearLayout wrapper, String lang, String country) {
        this.wrapper = wrapper;
        banner = new TextView(context);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(Color.LTGRAY);
        banner.setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    public void callAds() {
        if (banner.getParent() == null) {
            wrapper.addView(banner, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    public void destroy() {
        wrapper.removeView(banner);
    }
}
