// Stand-in for Google Mobile Ads (not served here): an empty view for layouts; no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }
}
