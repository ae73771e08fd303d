/*
 * Asks the user to rate the app, driven by a launch counter kept in the private "apprater"
 * preferences. recordLaunch is meant to run once per launch. It increments the counter and stamps
 * the first launch time. From a count of two on, it opens the dialog built by showRateDialog and
 * hands it the same editor. The rate button writes "dontshowagain" through that editor, after
 * which recordLaunch stops counting and only reports that the user has rated.
 */
package mp3.download.music.musicker.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import mp3.download.music.musicker.R;

public class AppRater {
    /**
     * Builds the dialog in code with no layout file: a message above two stacked buttons, sized in
     * raw pixels. The editor may be null, and then the rate button only opens the store.
     */
    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(context, R.style.Theme_Dialog);
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(8, 50, 8, 5);
        // Both buttons share this one params object, so each fills the parent and keeps a 20 pixel
        // gap below it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.bottomMargin = 20;

        TextView tv = new TextView(context);
        tv.setText("Dear user, if you enjoy this App, please rate 5 or 4 stars.");
        tv.setWidth(240);
        tv.setPadding(30, 20, 30, 20);
        ll.addView(tv);

        Button b1 = new Button(context);
        b1.setBackgroundColor(Color.parseColor("#e05e47"));
        b1.setLayoutParams(params);
        b1.setText("Rate Musicker");
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (editor != null) {
                    // This commit comes after recordLaunch has already committed its counter. It
                    // persists the flag that makes later recordLaunch calls skip counting and the
                    // dialog.
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=mp3.download.music.musicker")));
                dialog.dismiss();
            }
        });
        ll.addView(b1);

        Button b2 = new Button(context);
        b2.setText("Remind me later");
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only dismisses and leaves the counter untouched, so the dialog comes back on the
                // next launch.
                dialog.dismiss();
            }
        });
        b2.setBackgroundColor(Color.parseColor("#e05e47"));
        b2.setLayoutParams(params);
        ll.addView(b2);

        dialog.setContentView(ll);
        dialog.show();
    }

    // Counts launches and asks for a rating from the second launch on; returns true once the user has rated.
    public static boolean recordLaunch(final Context context) {
        boolean hasRated = false;
        final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) {
            hasRated = true;
        }
        else {
        	final SharedPreferences.Editor editor = prefs.edit();
	        long launch_count = prefs.getLong("launch_count", 0);
	        ++launch_count;
	        editor.putLong("launch_count", launch_count);
	        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
	        if (date_firstLaunch == 0) {
	            date_firstLaunch = System.currentTimeMillis();
	            editor.putLong("date_firstlaunch", date_firstLaunch);
	        }
	
	        // The count is read, incremented and then tested. Launch one stores 1 and shows
	        // nothing, and launch two stores 2 and shows the dialog. Every later launch shows it
	        // again until the flag is set.
	        if (launch_count >= 2) {
	            showRateDialog(context, editor);
	        }
	        editor.commit();
        }
        return hasRated;
    }
}
