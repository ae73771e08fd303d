/*
 * Wraps the binder interface of the app's media service so other code can drive playback with
 * plain calls. The constructor prepares a ServiceConnection. bind() starts and binds the service;
 * when the system connects, the binder becomes an IMediaService, is stored in mediaService and is
 * handed to the ServiceListener. Every forwarding method first checks mediaService for null. In
 * that case, or when the remote call fails, it yields a neutral default (false, 0, -1 or null)
 * instead of throwing, so callers can use it before binding completes. stop() ends playback,
 * releases the binding and stops the service.
 */
package mp3.download.music.musicker.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

import mp3.download.music.musicker.activity.PlayQueueListener;
import mp3.download.music.musicker.aidl.IMediaService;
import mp3.download.music.musicker.listener.ServiceListener;
import mp3.download.music.musicker.model.Song;

public class MediaServiceClient implements PlayQueueListener {
    private Context context;
    /**
     * Null until onServiceConnected runs; public, so code using it directly skips the null check
     * and RemoteException handling of the wrapper methods.
     */
    public IMediaService mediaService;
    private ServiceConnection connection;
    /**
     * Must be set through setListener before the service connects, since onServiceConnected calls
     * it without a null check.
     */
    private ServiceListener listener;

    public MediaServiceClient(Context context) {
        this.context = context;
        initConnection();
    }

    private void initConnection() {
        this.connection = new ServiceConnection() {

            // Does nothing, so mediaService keeps the last binder after the service goes away;
            // later calls on a dead binder throw a RemoteException and the wrappers return their
            // defaults.
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface returns the local object when the service runs in the same process
                // and a proxy otherwise.
                mediaService = IMediaService.Stub.asInterface(service);
                if (MediaServiceClient.this.mediaService != null) {
                    listener.onServiceConnected(mediaService);
                }
            }
        };
    }

    public void pause() {
        if (mediaService==null) return;
        try {
            mediaService.pause();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void showNotification(Bitmap bitmap, String songName, String artistName) {
        if (mediaService==null) return;
        try {
            mediaService.showNotification(bitmap, songName, artistName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setPlaylist(List<Song> playlist) {
        // A null playlist is dropped here rather than sent across the binder.
        if (playlist==null||mediaService==null) return;
        try {
            mediaService.setPlaylist(playlist);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setListener(ServiceListener listener) {
        this.listener = listener;
    }

    public boolean isSongCached(int songId) {
        try {
            return mediaService!=null?mediaService.isSongCached(songId):false;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void bind() {
        // The action name plus setPackage makes the intent resolve only to a service in this app's
        // own package; BIND_AUTO_CREATE creates the service if it is not already running.
        Intent serviceIntent = new Intent("mp3.download.music.musicker.service.MediaService");
        serviceIntent.setPackage(context.getPackageName());
        context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    public boolean isFavorite(int id) {
        try {
            return mediaService!=null?mediaService.isFavorite(id):false;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public int getCurrentPosition() {
        try {
            return mediaService!=null?mediaService.getCurrentPosition():0;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void seekTo(int pos) {
        try {
            if (mediaService!=null) mediaService.seekTo(pos);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        try {
            if (mediaService!=null) mediaService.stop();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Binding again first makes sure connection is registered, because unbindService throws
        // IllegalArgumentException for a connection that is not bound; stopService then stops the
        // service once the binding is released.
        Intent serviceIntent = new Intent("mp3.download.music.musicker.service.MediaService");
        serviceIntent.setPackage(context.getPackageName());
        context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        context.unbindService(connection);
        context.stopService(serviceIntent);
    }

    public Song getCurrentSong() {
        try {
            return mediaService!=null?mediaService.getCurrentSong():null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getDuration() {
        try {
            // Gives -1 both when there is no service and, through the broad catch, on any failure.
            return mediaService!=null?mediaService.getDuration():-1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int getPlayMode() {
        try {
            return mediaService!=null?mediaService.getPlayMode():0;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getSongCount() {
        try {
            if (mediaService==null) return 0;
            return mediaService.getSongCount();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Callers cannot tell an unbound service or a failed call from a false result; previous()
     * behaves the same way.
     */
    public boolean next() {
        try {
            return mediaService!=null?mediaService.next():false;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean previous() {
        try {
            return mediaService!=null?mediaService.previous():false;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public int getAudioSessionId() {
        try {
            return mediaService!=null?mediaService.getAudioSessionId():0;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public boolean isPlaying() {
        try {
            return mediaService!=null?mediaService.isPlaying():false;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isShuffle() {
        try {
            return mediaService!=null?mediaService.isShuffle():false;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setPlayMode(int mode) {
        try {
            if (mediaService!=null) mediaService.setPlayMode(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void resume() {
        try {
            if (mediaService!=null) mediaService.resume();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
