/*
 * Pages implement three createView overloads to build their view and can repaint their background
 * from an image path.
 */
package mp3.download.music.musicker.uimanager;

import android.view.View;

public abstract class BasePage {

    public abstract View createView();

    public abstract View createView(int id);

    public abstract View createView(int id, Object obj);

    protected abstract void updateBackground(String backgroundPath);

}
