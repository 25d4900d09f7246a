/*
 * Stand-in for an outside ESC/POS receipt-printing library (package printer), written for this app.
 * The ESC/POS frame of one print job for a printer whose raster images are dotWidth dots wide and are
 * sent in bands of at most maxBandHeight dot rows (one GS v 0 command each).
 * Header: ESC @ (initialise). Footer: ESC d n (print and feed n lines), then GS V 1 (partial cut).
 */
package printer;

public class PrintJobImpl implements PrintJob {
    /** Lines fed after the last printed row so the receipt clears the cutter. */
    static final int FEED_LINES = 4;

    protected final int dotWidth;
    protected final int maxBandHeight;

    /**
     * @param dotWidth      width of the printed image in dots (e.g. 384 for 58 mm paper at 203 dpi)
     * @param maxBandHeight most dot rows sent in one raster command
     */
    public PrintJobImpl(int dotWidth, int maxBandHeight) {
        this.dotWidth = dotWidth;
        this.maxBandHeight = maxBandHeight;
    }

    /** Nothing to set up: the header is a fixed command. */
    @Override
    public void begin() {
    }

    @Override
    public byte[] buildHeader() {
        return new byte[]{0x1B, 0x40};                       // ESC @
    }

    /** Nothing to close: the footer is a fixed command. */
    @Override
    public void end() {
    }

    @Override
    public byte[] buildFooter() {
        return new byte[]{
                0x1B, 0x64, (byte) FEED_LINES,                   // ESC d n
                0x1D, 0x56, 0x01                                 // GS V 1
        };
    }
}
