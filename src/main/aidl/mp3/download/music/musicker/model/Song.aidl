package mp3.download.music.musicker.model;

parcelable Song;
