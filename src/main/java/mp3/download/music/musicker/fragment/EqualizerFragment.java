/*
 * Builds a vertical stack of SeekBars, one for each band of an Equalizer on the player service's
 * audio session, and writes each bar's position back as that band's level. The Equalizer is
 * created and enabled when the view is built and released in onDestroy.
 */
package mp3.download.music.musicker.fragment;

import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import mp3.download.music.musicker.MusicApp;
import mp3.download.music.musicker.R;

/**
 * One SeekBar a band of an Equalizer on the player's audio session.
 */
public class EqualizerFragment extends Fragment {
    private Equalizer equalizer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(getResources().getColor(R.color.light_background));
        // The session id is read only here, so the bars control whatever session the service
        // reports at view creation; priority 0 is passed as the effect priority.
        equalizer = new Equalizer(0, MusicApp.playerService.getAudioSessionId());
        equalizer.setEnabled(true);
        // Band levels are in millibels and can be negative, while SeekBar progress starts at 0, so
        // each bar holds the level minus the minimum. For a range of -1500 to 1500 the max is
        // 3000, and a level of 0 shows as progress 1500.
        final short minLevel = equalizer.getBandLevelRange()[0];
        for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
            // The listener needs an effectively final copy, because the loop variable changes on
            // each pass.
            final short thisBand = band;
            SeekBar bar = new SeekBar(getActivity());
            bar.setMax(equalizer.getBandLevelRange()[1] - minLevel);
            bar.setProgress(equalizer.getBandLevel(band) - minLevel);
            // The listener is attached after setProgress, so the starting level is not written
            // back to the equalizer.
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // This reverses the shift: progress 1500 plus a minimum of -1500 sets level 0.
                    // The cast is safe because progress never exceeds max minus min.
                    equalizer.setBandLevel(thisBand, (short) (progress + minLevel));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(bar);
        }
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        equalizer.release();
    }
}
