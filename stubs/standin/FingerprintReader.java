/*
 * Stand-in for the Bluetooth fingerprint reader (a device, not rebuilt here), in plain java.io.
 * It reads the app's frames (0x46 0x54, two zero bytes, command, 16-bit little-endian length,
 * payload, 16-bit little-endian checksum of all bytes before it) and answers command 48 with its
 * 152 x 200 grey image packed 4 bits a pixel, high nibble first, in several chunks. Frames with a
 * wrong header or checksum get no answer.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FingerprintReader extends Thread {

    public static final int WIDTH = 152;
    public static final int HEIGHT = 200;
    private static final int CHUNK = 1000;

    private final DataInputStream fromApp;
    private final OutputStream toApp;
    private final byte[] grey;

    /**
     * @param fromApp what the app writes
     * @param toApp   what the app reads
     * @param grey    WIDTH x HEIGHT grey values, one byte a pixel, rows top to bottom
     */
    public FingerprintReader(InputStream fromApp, OutputStream toApp, byte[] grey) {
        this.fromApp = new DataInputStream(fromApp);
        this.toApp = toApp;
        this.grey = grey;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (true) {
                byte[] head = new byte[7];
                fromApp.readFully(head);
                int len = (head[5] & 0xFF) | (head[6] & 0xFF) << 8;
                byte[] rest = new byte[len + 2];
                fromApp.readFully(rest);
                int sum = 0;
                for (byte b : head) {
                    sum += b & 0xFF;
                }
                for (int i = 0; i < len; i++) {
                    sum += rest[i] & 0xFF;
                }
                int checksum = (rest[len] & 0xFF) | (rest[len + 1] & 0xFF) << 8;
                if (head[0] == 0x46 && head[1] == 0x54 && (sum & 0xFFFF) == checksum && head[4] == 48) {
                    sendImage();
                }
            }
        } catch (IOException e) {
            // the link is closed
        }
    }

    private void sendImage() throws IOException {
        byte[] packed = new byte[WIDTH * HEIGHT / 2];
        for (int i = 0; i < packed.length; i++) {
            packed[i] = (byte) ((grey[2 * i] & 0xF0) | (grey[2 * i + 1] & 0xF0) >> 4);
        }
        for (int offset = 0; offset < packed.length; offset += CHUNK) {
            toApp.write(packed, offset, Math.min(CHUNK, packed.length - offset));
            toApp.flush();
        }
    }
}
