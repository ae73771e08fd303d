/*
 * Holds one track's data as it moves between the service, the UI and the song tables. Parcels
 * carry it across the binder, and the same fields map to columns in the stores.
 */
package mp3.download.music.musicker.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Song implements Parcelable {
    public int id;
    public int albumId;
    public int duration;
    public String title;
    public String artist;
    public String path;
    public String folder;
    public String titlePinyin;
    public String artistPinyin;

    /**
     * Parcelable requires CREATOR. It builds an empty Song and fills it with readFromParcel.
     */
    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            Song song = new Song();
            song.readFromParcel(in);
            return song;
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    /**
     * The no-argument constructor is used by CREATOR and by the stores' row reader before they set
     * the fields.
     */
    public Song() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public void readFromParcel(Parcel in) {
        id = in.readInt();
        albumId = in.readInt();
        duration = in.readInt();
        title = in.readString();
        artist = in.readString();
        path = in.readString();
        folder = in.readString();
        titlePinyin = in.readString();
        artistPinyin = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match readFromParcel exactly, so a new field has to be added at the same
        // place in both methods.
        dest.writeInt(id);
        dest.writeInt(albumId);
        dest.writeInt(duration);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(path);
        dest.writeString(folder);
        dest.writeString(titlePinyin);
        dest.writeString(artistPinyin);
    }
}
