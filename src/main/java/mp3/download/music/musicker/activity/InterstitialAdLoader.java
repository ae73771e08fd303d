package mp3.download.music.musicker.activity;

import android.content.Context;
import android.os.Handler;

import b.a.a.p;
import b.a.a.u;
import b.a.a.w.k;
import b.a.a.w.o;

import com.google.android.gms.ads.h;

import mp3.download.music.musicker.utils.AdCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches remote config and loads an interstitial when the config enables it. callback.onFinished
 * tells the caller to move on.
 */
public class InterstitialAdLoader {
	public static boolean adTimedOut;
	public static void loadInterstitial(final Context context,final AdCallback callback){

		// Created on the calling thread's Looper, so that thread must have one, e.g. the main
		// thread. The timeout runs on that thread.
		final Handler handler = new Handler();

		final com.google.android.gms.ads.c_2 request = new com.google.android.gms.ads.c_2.a_2().a();
		
		
        // The response must look like {"config":{"id1":...,"show":...}}. A missing key throws
        // JSONException, which is handled below by finishing.
        o.a(context).a(new k(0, "http://app-config.example/conf3.php", null,
                new p.b_2<JSONObject>() {
                    @Override
                    public void a(JSONObject response) {
                        try {
                            final h interstitial = new h(context);
                            JSONObject jsonConfObj = response.getJSONObject("config");
                            String adId = jsonConfObj.getString("id1");
                            String show = jsonConfObj.getString("show");

                            // Any value other than exactly "true" skips the ad.
                            if (show != null && show.equals("true")) {

                                interstitial.a(adId);
                                interstitial.a(request);
                                interstitial.a(new com.google.android.gms.ads.a_2() {
                                    @Override
                                    public void a() {
                                        super.a();
                                        // Cancels the pending timeout before notifying, so the
                                        // timeout does not also fire later.
                                        handler.removeCallbacksAndMessages(null);
                                        callback.onFinished();
                                    }

                                    @Override
                                    public void a(int i) {
                                        super.a(i);
                                        handler.removeCallbacksAndMessages(null);
                                        callback.onFinished();
                                    }

                                    @Override
                                    public void d() {
                                        handler.removeCallbacksAndMessages(null);

                                        // If the timeout already ran, the caller has moved on, so
                                        // the interstitial call is skipped.
                                        if (!adTimedOut) {
                                            interstitial.a();
                                        }
                                    }
                                });
                            }
                            else {
                                callback.onFinished();
                            }
                        } catch (JSONException e) {
                            // A malformed config still releases the caller.
                            callback.onFinished();
                            e.printStackTrace();
                        }
                    }
                }, new p.a_2() {
            @Override
            public void a(u error) {
                // A network or server error also releases the caller.
                callback.onFinished();
            }
        }));
		
		// Stop waiting for the ad after 7.5 seconds.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Set before notifying, so ad callbacks that arrive later can see the timeout has
				// passed.
				adTimedOut = true;
				callback.onFinished();
			}
		}, 7500);
	}
}
