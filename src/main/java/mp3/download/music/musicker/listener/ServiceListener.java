package mp3.download.music.musicker.listener;

import mp3.download.music.musicker.aidl.IMediaService;

/**
 * Told once the playback service is bound and its binder is usable.
 */
public interface ServiceListener {
    void onServiceConnected(IMediaService service);
}
