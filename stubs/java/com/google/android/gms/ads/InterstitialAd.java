// Stand-in for the Google Mobile Ads SDK, which is not served here: shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        final boolean fail = adUnitId == null || adUnitId.isEmpty();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The caller sets its listener after loadAd, so it is read when the load ends.
                AdListener l = listener;
                if (l == null) {
                    return;
                }
                if (fail) {
                    l.onAdFailedToLoad(0);
                } else {
                    l.onAdLoaded();
                }
            }
        });
    }

    public void show() {
        final AdListener l = listener;
        if (l == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onAdClosed();
            }
        });
    }
}
