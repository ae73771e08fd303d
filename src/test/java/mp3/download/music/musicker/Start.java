/*
 * Seeds three audio entries in two folders and launches the main screen. It waits until the decor
 * view has only one child left, captures main.png, then opens the side menu and captures menu.png.
 * Each capture also prints every visible non-empty text to stdout. Native graphics mode makes draw
 * produce real pixels, and the 400 × 700 dp qualifier at xhdpi (2×) gives an 800 × 1400 px screen.
 */
package mp3.download.music.musicker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import mp3.download.music.musicker.activity.MainContentActivity;

/**
 * Starts the app as its launcher would (README: the start command) and writes what the screen
 * shows to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-xhdpi")
public class Start extends AppFixture {

    @Test
    public void start() throws Exception {
        addAudio("Music/Road Trip.mp3", "Road Trip", "The Drivers", 1, 185000, 3000000);
        addAudio("Music/Night Bus.mp3", "Night Bus", "The Drivers", 1, 200000, 3500000);
        addAudio("Podcasts/Talk.mp3", "Talk", "Radio", 2, 1800000, 20000000);
        final MainContentActivity activity = launch();
        final View decor = activity.getWindow().getDecorView();
        // Past the splash, the start-up scan and the interstitial.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ViewGroup) decor).getChildCount() == 1;
            }
        });
        // A further two seconds on the main looper lets any delayed posts after the splash run
        // before the first capture.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        shoot(decor, "main.png");
        activity.findViewById(R.id.btn_menu2).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        shoot(decor, "menu.png");
    }

    private static void shoot(View view, String name) throws Exception {
        // The bitmap takes the view's laid-out size; an unlaid view has width 0, and createBitmap
        // throws IllegalArgumentException for that.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== " + name);
        printTexts(view);
    }

    private static void printTexts(View view) {
        // Walks the tree depth first; a TextView is printed only when it is shown and has text,
        // and EditText and Button count as TextViews, so their text is printed too.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
