package mp3.download.music.musicker;

import android.content.Context;

import b.a.a.e;
import b.a.a.n;
import b.a.a.o;
import b.a.a.p;
import b.a.a.u;
import b.a.a.w.k;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigFetcher {
    /**
     * Calls the listener only when every key is present. A missing "config" object or any missing
     * string key throws JSONException, which is only logged.
     */
    public static void fetchConfig(Context context, final MusicApp.ConfigListener listener) {
        o queue = b.a.a.w.o.a(context.getApplicationContext());
        n<JSONObject> jsonObjectRequest = new k(0, "https://app-config.example/conf3.php", null, new p.b_2<JSONObject>() {
            @Override
            public void a(JSONObject response) {

                try {
                    JSONObject config = response.getJSONObject("config");

                    // Key names must match the server response exactly, as written here.
                    String rating = config.getString("ratin");
                    String migrateFlag = config.getString("migrate");
                    String packageName = config.getString("pkg");
                    String versionName = config.getString("versionName");
                    String blockFlag = config.getString("block");

                    listener.onConfigLoaded(rating, blockFlag, versionName, migrateFlag, packageName);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new p.a_2() {
            @Override
            public void a(u error) {

            }
        });

        queue.a(jsonObjectRequest);
        jsonObjectRequest.a(new e(5000, 1, 1));
    }
}
