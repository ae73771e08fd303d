package mp3.download.music.musicker.aidl;

import android.graphics.Bitmap;
import mp3.download.music.musicker.model.Song;

interface IMediaService {
    void pause();
    void showNotification(in Bitmap bitmap, String songName, String artistName);
    void setPlaylist(in List<Song> playlist);
    void getPlaylist(out List<Song> playlist);
    boolean isSongCached(int songId);
    boolean isFavorite(int id);
    int getCurrentPosition();
    void seekTo(int pos);
    void stop();
    Song getCurrentSong();
    int getDuration();
    int getPlayMode();
    void setPlayMode(int mode);
    int getSongCount();
    boolean next();
    boolean previous();
    int getAudioSessionId();
    boolean isPlaying();
    boolean isShuffle();
    void resume();
    void play(int index);
    int getCurrentSongId();
}
