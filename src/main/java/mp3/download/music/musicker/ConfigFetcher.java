/*
 * Fetches a remote JSON config with one Volley GET and hands five string values to a
 * ConfigListener. The result arrives asynchronously, so callers get nothing back directly and must
 * wait for the listener. If the response lacks the "config" object or any of the five keys, the
 * JSONException is printed and the listener is never called. Network errors reach an empty error
 * listener, so the listener is never called in that case either.
 */
package mp3.download.music.musicker;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigFetcher {
    public static void fetchConfig(Context context, final MusicApp.ConfigListener listener) {
        // Creates a fresh RequestQueue on every call, using the application context so the queue
        // does not hold on to an activity.
        RequestQueue queue = Volley.newRequestQueue(context.getApplicationContext());
        // The URL comes from the system property "config.url" when it is set, else the built-in
        // default.
        Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, System.getProperty("config.url", "https://app-config.example/conf3.php"), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    JSONObject config = response.getJSONObject("config");

                    String rating = config.getString("ratin");
                    String migrateFlag = config.getString("migrate");
                    String packageName = config.getString("pkg");
                    String versionName = config.getString("versionName");
                    String blockFlag = config.getString("block");

                    // The argument order is rating, block, versionName, migrate, pkg, which
                    // differs from the order the keys are read above; keep it in step with
                    // ConfigListener.onConfigLoaded.
                    listener.onConfigLoaded(rating, blockFlag, versionName, migrateFlag, packageName);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        // Sets a 5000 ms initial timeout, keeping Volley's default retry count and backoff
        // multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjectRequest);
    }
}
