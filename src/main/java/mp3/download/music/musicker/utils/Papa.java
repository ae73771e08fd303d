package mp3.download.music.musicker.utils;

/**
 * Keeps the value that the native library hands over, as it is.
 */
public class Papa {
    private final String value;

    public Papa(String value) {
        this.value = value;
    }
}
