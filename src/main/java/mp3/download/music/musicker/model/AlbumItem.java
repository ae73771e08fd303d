/*
 * Holds one album row of the albums table.
 */
package mp3.download.music.musicker.model;

public class AlbumItem {
    public String name;
    public int id;
    public int songCount;
    public String artPath;
}
