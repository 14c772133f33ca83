package app.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes a music player from one /b3 blob, as MIDP's Manager.createPlayer does from a stream.
 */
public final class MusicLoader {

    private MusicLoader() {
    }

    /**
     * Reads the whole stream; the returned player is in state 0 until init.
     */
    public static MusicPlayer load(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new MusicPlayer(out.toByteArray());
    }
}
