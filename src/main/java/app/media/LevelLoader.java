package app.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes a music player from one /b3 blob, as MIDP's Manager.createPlayer does from a stream.
 */
public final class LevelLoader {

    private LevelLoader() {
    }

    /**
     * Reads the whole stream; the returned player is in state 0 until init.
     */
    public static LevelState load(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new LevelState(out.toByteArray());
    }
}
