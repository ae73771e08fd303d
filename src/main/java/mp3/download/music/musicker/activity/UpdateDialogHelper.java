/*
 * Counts launches in the private "apprater2" preferences. From the third launch on, shows a
 * non-cancelable dialog whose only button opens the store listing for the package named by
 * appName.
 */
package mp3.download.music.musicker.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class UpdateDialogHelper {
	public static void showServerDownDialog(final Context context, final SharedPreferences.Editor editor, final String appName) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage("Dear user,our server is no more available, please install our new app");
        // With cancel disabled and no other button, the dialog closes only through the download
        // button.
        alert.setCancelable(false);
        alert.setPositiveButton("Download now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which){
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                    dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }
    
    // Shows the dialog from the third launch on.
    public static void recordLaunchAndPrompt(final Context context, final String appName) {
        final SharedPreferences prefs = context.getSharedPreferences("apprater2", Context.MODE_PRIVATE);
        // Counting stops once "dontshowagain" is true here. These preferences are separate from
        // the rate dialog's, even though that dialog uses the same key.
        if (!prefs.getBoolean("dontshowagain", false)) { 
        	final SharedPreferences.Editor editor = prefs.edit();
	        long launch_count = prefs.getLong("launch_count2", 0);
	        ++launch_count;
	        editor.putLong("launch_count2", launch_count);
	        // Launches one and two store 1 and 2 silently. Launch three and every later one show
	        // the dialog.
	        if (launch_count >= 3) {
	            showServerDownDialog(context, editor, appName);
	        }
	        editor.commit();
        }
    }
}
