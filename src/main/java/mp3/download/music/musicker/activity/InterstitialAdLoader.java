/*
 * Fetches a JSON config with Volley and, if the config enables ads, loads and shows an
 * interstitial, then reports completion through AdCallback.onFinished. A 7.5 second timer posted
 * on a Handler races the request. Every outcome that ends the wait clears the timer: config error,
 * ads disabled, ad loaded, load failed or ad closed. If the timer fires first, it sets the static
 * adTimedOut flag and finishes so the caller is not held up. After that, a late load neither shows
 * the ad nor reports its failure.
 */
package mp3.download.music.musicker.activity;

import android.content.Context;
import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import mp3.download.music.musicker.utils.AdCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialAdLoader {
	/**
	 * Static, so all calls share it. Each call resets it to false before starting.
	 */
	public static boolean adTimedOut;
	public static void loadInterstitial(final Context context,final AdCallback callback){

		// The no-argument constructor binds to the calling thread's Looper, so this method must be
		// called from a thread that has one, such as the main thread.
		final Handler handler = new Handler();
		adTimedOut = false;

		final AdRequest request = new AdRequest.Builder().build();
		
		
        // The URL comes from the "config.url" system property, with the built-in address as
        // fallback. A new request queue is created on each call.
        Volley.newRequestQueue(context).add(new JsonObjectRequest(Request.Method.GET, System.getProperty("config.url", "http://app-config.example/conf3.php"), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            final InterstitialAd interstitial = new InterstitialAd(context);
                            // A missing "config" object, "id1" key or "show" key throws
                            // JSONException and ends in the catch below, which finishes at once.
                            JSONObject jsonConfObj = response.getJSONObject("config");
                            String adId = jsonConfObj.getString("id1");
                            String show = jsonConfObj.getString("show");

                            // Only the exact string "true" enables the ad, and any other value
                            // finishes immediately.
                            if (show != null && show.equals("true")) {

                                interstitial.setAdUnitId(adId);
                                interstitial.loadAd(request);
                                interstitial.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdClosed() {
                                        super.onAdClosed();
                                        handler.removeCallbacksAndMessages(null);
                                        // Completion is reported only once the user closes the ad,
                                        // so the caller keeps waiting while the ad is on screen.
                                        callback.onFinished();
                                    }

                                    @Override
                                    public void onAdFailedToLoad(int errorCode) {
                                        super.onAdFailedToLoad(errorCode);
                                        handler.removeCallbacksAndMessages(null);
                                        // After the timeout the caller has already moved on.
                                        if (!adTimedOut) {
                                            callback.onFinished();
                                        }
                                    }

                                    @Override
                                    public void onAdLoaded() {
                                        // Cancelling the timeout here lets a shown ad stay up past
                                        // 7.5 seconds. If the timer already fired, the ad is
                                        // loaded but never shown.
                                        handler.removeCallbacksAndMessages(null);

                                        if (!adTimedOut) {
                                            interstitial.show();
                                        }
                                    }
                                });
                            }
                            else {
                                handler.removeCallbacksAndMessages(null);
                                callback.onFinished();
                            }
                        } catch (JSONException e) {
                            handler.removeCallbacksAndMessages(null);
                            callback.onFinished();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.removeCallbacksAndMessages(null);
                callback.onFinished();
            }
        }));
		
		// Stop waiting for the ad after 7.5 seconds.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				adTimedOut = true;
				callback.onFinished();
			}
		}, 7500);
	}
}
