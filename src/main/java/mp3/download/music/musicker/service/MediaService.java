/*
 * Runs playback as a bound service, and all of its state lives in the binder. The queue, current
 * index, loaded song and play mode are guarded by the binder's lock. play loads one queue entry
 * into a lazily created MediaPlayer and records it in the play history, and the completion
 * listener chains to the next song or repeats the current one. next and previous apply the play
 * mode to the index, setPlaylist keeps that index on the current song, and stop releases the
 * player and asks the service to stop.
 */
package mp3.download.music.musicker.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mp3.download.music.musicker.aidl.IMediaService;
import mp3.download.music.musicker.model.Song;
import mp3.download.music.musicker.store.FavouriteStore;
import mp3.download.music.musicker.store.PlayHistoryStore;
import mp3.download.music.musicker.utils.MediaQueryHelper;

/**
 * Plays the songs of a queue on a MediaPlayer. Play modes: 0 Repeat All, 1 In order, 2 Shuffle,
 * 3 Repeat One.
 */
public class MediaService extends Service {
    /**
     * Each synchronized method locks this binder object. Calls from the completion listener
     * therefore re-enter the same lock, which is reentrant.
     */
    private final IMediaService.Stub binder = new IMediaService.Stub() {
        private final List<Song> queue = new ArrayList<Song>();
        private final Random random = new Random();
        private MediaPlayer player;
        /** Queue index of the song last asked to play; next and previous move from it. */
        private int currentIndex = -1;
        /** The song loaded in the player, null when none. */
        private Song currentSong;
        // This is 0 (Repeat All) until set, and the value is stored without any check.
        private int playMode;

        @Override
        public synchronized void setPlaylist(List<Song> playlist) {
            queue.clear();
            queue.addAll(playlist);
            // The index is moved to the current song's place in the new queue. If the queue is A,
            // B, C, the song is B and the new list is C, B, the index becomes 1. A song not in the
            // new queue gives -1, so next starts at 0.
            currentIndex = currentSong != null ? MediaQueryHelper.indexOfSongId(queue, currentSong.id) : -1;
        }

        @Override
        public synchronized void getPlaylist(List<Song> playlist) {
            playlist.clear();
            playlist.addAll(queue);
        }

        /** An index out of range does nothing; a file that can't be read leaves nothing loaded. */
        @Override
        public synchronized void play(int index) {
            if (index < 0 || index >= queue.size()) {
                return;
            }
            // The player is created on first play or after stop. The listener set here chooses the
            // follow-up song whenever a track ends.
            if (player == null) {
                player = new MediaPlayer();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // In Repeat One the song reloads. In In order at the last song, next
                        // returns false and playback ends.
                        if (playMode == 3) {
                            play(currentIndex);
                        } else {
                            next();
                        }
                    }
                });
            }
            // reset returns the player to the idle state that setDataSource needs. Clearing
            // currentSong first means a failed load leaves nothing reported as loaded.
            player.reset();
            currentSong = null;
            // The index is set before loading, so after a failure next and previous still move
            // from the failed entry.
            currentIndex = index;
            try {
                player.setDataSource(queue.get(index).path);
                // prepare blocks until the file is ready, and it runs under the binder lock.
                player.prepare();
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
                player.reset();
                return;
            }
            currentSong = queue.get(index);
            // A history row is written only after playback has started.
            new PlayHistoryStore(MediaService.this).add(currentSong);
        }

        @Override
        public synchronized void resume() {
            // A non-null currentSong means the player exists and holds a prepared file.
            if (currentSong != null) {
                player.start();
            }
        }

        @Override
        public synchronized void pause() {
            if (isPlaying()) {
                player.pause();
            }
        }

        @Override
        public synchronized boolean isPlaying() {
            return currentSong != null && player.isPlaying();
        }

        @Override
        public synchronized void seekTo(int pos) {
            if (currentSong != null) {
                player.seekTo(pos);
            }
        }

        @Override
        public synchronized int getCurrentPosition() {
            return currentSong != null ? player.getCurrentPosition() : 0;
        }

        @Override
        public synchronized int getDuration() {
            return currentSong != null ? player.getDuration() : 0;
        }

        @Override
        public synchronized int getAudioSessionId() {
            // Returns 0 until the first play has created the player.
            return player != null ? player.getAudioSessionId() : 0;
        }

        @Override
        public synchronized Song getCurrentSong() {
            return currentSong;
        }

        @Override
        public synchronized int getCurrentSongId() {
            return currentSong != null ? currentSong.id : -1;
        }

        @Override
        public synchronized int getSongCount() {
            return queue.size();
        }

        @Override
        public synchronized int getPlayMode() {
            return playMode;
        }

        @Override
        public synchronized void setPlayMode(int mode) {
            playMode = mode;
        }

        @Override
        public synchronized boolean isShuffle() {
            return playMode == 2;
        }

        /** In order stops after the last song, Shuffle picks at random, the others wrap. */
        @Override
        public synchronized boolean next() {
            // Example with 3 songs at index 2: In order returns false, Repeat All and Repeat One
            // wrap to 0, and Shuffle may pick any index, including the current one.
            if (queue.isEmpty() || (playMode == 1 && currentIndex + 1 >= queue.size())) {
                return false;
            }
            play(playMode == 2 ? random.nextInt(queue.size()) : (currentIndex + 1) % queue.size());
            // Returns false when the chosen file could not be played.
            return currentSong != null;
        }

        /** In order stops at the first song, Shuffle picks at random, the others wrap. */
        @Override
        public synchronized boolean previous() {
            if (queue.isEmpty() || (playMode == 1 && currentIndex <= 0)) {
                return false;
            }
            // Example: at index 0 in Repeat All this plays index 2 of 3. An index of -1 also goes
            // to the last song.
            play(playMode == 2 ? random.nextInt(queue.size()) : (currentIndex <= 0 ? queue.size() : currentIndex) - 1);
            return currentSong != null;
        }

        @Override
        public synchronized boolean isSongCached(int songId) {
            int index = MediaQueryHelper.indexOfSongId(queue, songId);
            // True only when the song is in the current queue and its file exists on disk.
            return index != -1 && new File(queue.get(index).path).exists();
        }

        @Override
        public boolean isFavorite(int id) {
            // Every call reads all rows of the song table to look for the id.
            return MediaQueryHelper.indexOfSongId(new FavouriteStore(MediaService.this).getAll(), id) != -1;
        }

        @Override
        public void showNotification(Bitmap bitmap, String songName, String artistName) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0 and later require a channel. Creating one that already exists with
                // these values has no effect.
                manager.createNotificationChannel(new NotificationChannel("playback", "Playback",
                        NotificationManager.IMPORTANCE_LOW));
                builder = new Notification.Builder(MediaService.this, "playback");
            } else {
                builder = new Notification.Builder(MediaService.this);
            }
            builder.setSmallIcon(android.R.drawable.ic_media_play).setLargeIcon(bitmap)
                    .setContentTitle(songName).setContentText(artistName);
            // The fixed id 1 makes each call replace the previous playback notification.
            manager.notify(1, builder.build());
        }

        /** Releases the player (the next play makes a new one) and stops the service. */
        @Override
        public synchronized void stop() {
            if (player != null) {
                player.release();
                player = null;
            }
            // The queue, index and play mode are kept, so a later play can reuse them.
            currentSong = null;
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
