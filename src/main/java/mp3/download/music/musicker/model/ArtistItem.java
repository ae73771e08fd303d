/*
 * Holds one artist row of the artists table.
 */
package mp3.download.music.musicker.model;

public class ArtistItem {
    public String name;
    public int trackCount;
}
