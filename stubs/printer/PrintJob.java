/*
 * Stand-in for an outside ESC/POS receipt-printing library (package printer), written for this app.
 * A PrintJob frames one print job: a header built after begin() and a footer built after end(); what
 * goes between them (for example BitmapRasterizer's raster commands) is up to the caller.
 */
package printer;

public interface PrintJob {
    /** Starts the job; buildHeader may be called after it. */
    void begin();

    /** ESC/POS commands that open the job (ESC @, printer initialise). */
    byte[] buildHeader();

    /** Ends the job; buildFooter may be called after it. */
    void end();

    /** ESC/POS commands that close the job (line feeds, then a paper cut). */
    byte[] buildFooter();
}
