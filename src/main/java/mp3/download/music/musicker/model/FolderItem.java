/*
 * Holds one folder row of the folders table.
 */
package mp3.download.music.musicker.model;

public class FolderItem {
    public String name;
    public String path;
}
