package app.media;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * One music track played through Android's MediaPlayer, with MIDP player states: 0 unrealized,
 * 1 realized, 2 prefetched (stopped), 3 started, -1 closed. A track played once returns to 2 at
 * its end.
 */
public final class MusicPlayer {
    private final byte[] data;
    private MediaPlayer player;
    private int state = 0;
    private boolean looping = false;
    private float volume = 1f;

    MusicPlayer(byte[] data) {
        this.data = data;
    }

    public int getState() {
        return state;
    }

    /** Realize: the player gets the track bytes as its data source. */
    public void init() throws IOException {
        if (state != 0) {
            return;
        }
        player = new MediaPlayer();
        player.setDataSource(new MediaDataSource() {
            @Override
            public int readAt(long position, byte[] buffer, int offset, int size) {
                if (position >= data.length) {
                    return -1;
                }
                int n = (int) Math.min(size, data.length - position);
                System.arraycopy(data, (int) position, buffer, offset, n);
                return n;
            }

            @Override
            public long getSize() {
                return data.length;
            }

            @Override
            public void close() {
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                state = 2;
            }
        });
        state = 1;
    }

    /** Prefetch: prepares the player (again after stop). */
    public void prefetch() throws IOException {
        if (state == 0) {
            init();
        }
        if (state == 1) {
            player.prepare();
            state = 2;
        }
    }

    /** Loop count: -1 loops forever, any other value plays once. */
    public void setLoopCount(int count) {
        looping = count == -1;
        if (player != null) {
            player.setLooping(looping);
        }
    }

    /** Starts playback from where it stopped, prefetching first if needed. */
    public void play() throws IOException {
        prefetch();
        if (state == 2) {
            player.setLooping(looping);
            player.setVolume(volume, volume);
            player.start();
            state = 3;
        }
    }

    /** Stops playback and keeps the position (3 to 2). */
    public void pause() {
        if (state == 3) {
            player.pause();
            state = 2;
        }
    }

    /** Deallocates a stopped player (2 to 1). */
    public void stop() {
        if (state == 2) {
            player.stop();
            state = 1;
        }
    }

    /** level 0..100. */
    public void setVolume(int level) {
        volume = Math.max(0, Math.min(100, level)) / 100f;
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    /** Closes the player; the state becomes -1. */
    public void dispose() {
        if (player != null) {
            player.release();
            player = null;
        }
        state = -1;
    }
}
