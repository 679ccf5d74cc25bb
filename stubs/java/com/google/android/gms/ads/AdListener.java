// Stand-in for Google Mobile Ads (not served here): the callbacks the app overrides.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdClosed() {
    }
}
