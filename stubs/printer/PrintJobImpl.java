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

    private boolean begun;
    private boolean ended;

    /**
     * @param dotWidth      width of the printed image in dots (e.g. 384 for 58 mm paper at 203 dpi)
     * @param maxBandHeight most dot rows sent in one raster command
     */
    public PrintJobImpl(int dotWidth, int maxBandHeight) {
        if (dotWidth <= 0 || maxBandHeight <= 0)
            throw new IllegalArgumentException("dotWidth and maxBandHeight must be positive");
        this.dotWidth = dotWidth;
        this.maxBandHeight = maxBandHeight;
    }

    @Override
    public void begin() {
        begun = true;
        ended = false;
    }

    @Override
    public byte[] buildHeader() {
        if (!begun)
            throw new IllegalStateException("begin() has not been called");
        return new byte[]{0x1B, 0x40};                       // ESC @
    }

    @Override
    public void end() {
        if (!begun)
            throw new IllegalStateException("begin() has not been called");
        ended = true;
        begun = false;
    }

    @Override
    public byte[] buildFooter() {
        if (!ended)
            throw new IllegalStateException("end() has not been called");
        return new byte[]{
                0x1B, 0x64, (byte) FEED_LINES,                   // ESC d n
                0x1D, 0x56, 0x01                                 // GS V 1
        };
    }
}
