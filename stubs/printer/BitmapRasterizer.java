/*
 * Stand-in for an outside ESC/POS receipt-printing library (package printer), written for this app.
 * Turns an Android Bitmap into ESC/POS "GS v 0" raster bit-image commands: the bitmap is scaled to the
 * given dot width (height in proportion), each pixel is laid on white (for transparency), reduced to
 * its luminance and thresholded to one bit (dark = printed dot), and the rows are packed eight dots
 * to a byte, most significant bit first. Tall images are split into bands, one command per band.
 */
package printer;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public final class BitmapRasterizer {
    /** Rows per GS v 0 command when the caller gives no band height. */
    public static final int DEFAULT_BAND_HEIGHT = 256;
    /** Luminance (0-255) below which a pixel is printed. */
    public static final int THRESHOLD = 128;

    private BitmapRasterizer() {
    }

    /** Raster commands for {@code bitmap} at {@code dotWidth} dots wide, in bands of DEFAULT_BAND_HEIGHT rows. */
    public static List<byte[]> rasterize(Bitmap bitmap, int dotWidth) {
        return rasterize(bitmap, dotWidth, DEFAULT_BAND_HEIGHT);
    }

    /** Raster commands for {@code bitmap} at {@code dotWidth} dots wide, in bands of at most {@code bandHeight} rows. */
    public static List<byte[]> rasterize(Bitmap bitmap, int dotWidth, int bandHeight) {
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * dotWidth / bitmap.getWidth()));
        Bitmap scaled = (bitmap.getWidth() == dotWidth && bitmap.getHeight() == height)
                ? bitmap : Bitmap.createScaledBitmap(bitmap, dotWidth, height, true);

        int bytesPerRow = (dotWidth + 7) / 8;
        int[] row = new int[dotWidth];
        List<byte[]> commands = new ArrayList<>();

        for (int top = 0; top < height; top += bandHeight) {
            int rows = Math.min(bandHeight, height - top);
            byte[] cmd = new byte[8 + bytesPerRow * rows];
            cmd[0] = 0x1D;                                   // GS
            cmd[1] = 0x76;                                   // v
            cmd[2] = 0x30;                                   // 0
            cmd[3] = 0x00;                                   // m = normal density
            cmd[4] = (byte) (bytesPerRow & 0xFF);            // xL
            cmd[5] = (byte) ((bytesPerRow >> 8) & 0xFF);     // xH
            cmd[6] = (byte) (rows & 0xFF);                   // yL
            cmd[7] = (byte) ((rows >> 8) & 0xFF);            // yH
            int pos = 8;
            for (int y = top; y < top + rows; y++) {
                scaled.getPixels(row, 0, dotWidth, 0, y, dotWidth, 1);
                for (int x = 0; x < dotWidth; x++) {
                    if (isDark(row[x]))
                        cmd[pos + (x >> 3)] |= (byte) (0x80 >> (x & 7));
                }
                pos += bytesPerRow;
            }
            commands.add(cmd);
        }
        return commands;
    }

    /** Laid on white by its alpha, a pixel is printed when its luminance is below THRESHOLD. */
    static boolean isDark(int argb) {
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        int lum = (299 * r + 587 * g + 114 * b) / 1000;
        int onWhite = (lum * a + 255 * (255 - a)) / 255;
        return onWhite < THRESHOLD;
    }
}
