package mp3.download.music.musicker.activity;

// Marker interface implemented by the play queue screen.
public interface PlayQueueListener {
	
}
