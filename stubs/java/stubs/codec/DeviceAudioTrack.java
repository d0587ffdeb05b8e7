/*
 * Stand-in for the device's audio output, written for this project: Robolectric's AudioTrack counts
 * every frame as played the moment it is written, so the player's audio clock, which media3 reads
 * from it, leaps ahead of the display whenever the playback thread writes a burst. A device plays
 * the frames at the track's sample rate: here the playback head moves on with the clock while the
 * track plays, never past the frames written. The launcher and the player tests install it, as the
 * device brings its audio output; the main code never does.
 */
package stubs.codec;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class DeviceAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    /** Clock time played so far, and the clock when the head was last read while playing. */
    private long playedMs;
    private long readAt;

    @Implementation
    @Override
    protected void play() {
        super.play();
        readAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        playedMs = 0;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long now = SystemClock.uptimeMillis();
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) playedMs += now - readAt;
        readAt = now;
        long rate = track.getSampleRate();
        long written = super.getPlaybackHeadPosition();
        // An underrun stops the head at the last frame written, as the device's output would.
        playedMs = Math.min(playedMs, written * 1000 / rate);
        return (int) (playedMs * rate / 1000);
    }
}
