/*
 * Stand-in for an outside ESC/POS receipt-printing library (package printer), written for this app.
 * A ReceiptPrinter builds the bytes of one receipt as ESC/POS commands: a begin command, the image
 * commands of a picture, and an end command; the app writes them, in that order, to the printer's
 * Bluetooth stream.
 */
package printer;

import android.content.res.Resources;

import java.util.List;

public interface ReceiptPrinter {
    /** Starts a receipt; call before getBeginCommand. */
    void begin();

    /** The commands that open a receipt (ESC @, printer initialise). */
    byte[] getBeginCommand();

    /**
     * The raster commands (GS v 0) that print the drawable {@code drawableId}, scaled to the
     * printer's dot width and reduced to black and white.
     */
    List<byte[]> getImageCommands(Resources resources, int drawableId);

    /** Ends the receipt; call before getEndCommand. */
    void end();

    /** The commands that close a receipt (line feeds, then a paper cut). */
    byte[] getEndCommand();
}
