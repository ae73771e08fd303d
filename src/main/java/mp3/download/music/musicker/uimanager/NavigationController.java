package mp3.download.music.musicker.uimanager;

import android.graphics.Bitmap;

/**
 * Implemented by the screen that hosts the pages: switches pages and loads their background.
 */
public interface NavigationController {

    Bitmap getBackgroundBitmap(String path);

    void showPage(int id, Object obj);

    void goBack();
}
