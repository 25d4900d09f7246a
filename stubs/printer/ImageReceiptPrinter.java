/*
 * Stand-in for an outside ESC/POS receipt-printing library (package printer), written for this app.
 * A receipt that prints a picture: begin command ESC @, the picture as GS v 0 raster bands (scaled to
 * dotWidth dots, thresholded to 1 bit, at most maxBandHeight rows per band), end command line feeds
 * and a partial cut.
 */
package printer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.List;

public class ImageReceiptPrinter extends PrintJobImpl implements ReceiptPrinter {

    /**
     * @param dotWidth      width of the printed image in dots
     * @param maxBandHeight most dot rows sent in one raster command
     */
    public ImageReceiptPrinter(int dotWidth, int maxBandHeight) {
        super(dotWidth, maxBandHeight);
    }

    @Override
    public byte[] getBeginCommand() {
        return buildHeader();
    }

    @Override
    public List<byte[]> getImageCommands(Resources resources, int drawableId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;                                   // the rasterizer does the scaling
        Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableId, opt);
        return BitmapRasterizer.rasterize(bitmap, dotWidth, maxBandHeight);
    }

    @Override
    public byte[] getEndCommand() {
        return buildFooter();
    }
}
