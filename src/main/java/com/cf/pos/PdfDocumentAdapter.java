/*
 * Feeds an existing file on disk to the Android print framework as a print document. onLayout
 * reports a document with an unknown page count. onWrite then copies the bytes of the file at
 * pathName unchanged into the descriptor the framework supplies, checking for cancellation between
 * chunks. pathName must name a readable file by the time onWrite runs, and the file is opened
 * again on each write call.
 */
package com.cf.pos;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressLint("NewApi") public class PdfDocumentAdapter extends PrintDocumentAdapter {
    Context context;
    String pathName;

    public PdfDocumentAdapter(Context context, String pathName) {
        this.context = context;
        this.pathName = pathName;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
        // A cancelled layout must be reported through onLayoutCancelled and no other callback, so
        // the method returns before building any document info.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        PrintDocumentInfo.Builder builder = (new PrintDocumentInfo.Builder(" file name"));
        // A page count of -1 is PrintDocumentInfo.PAGE_COUNT_UNKNOWN, which leaves the framework
        // to count the pages from the written output.
        builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(-1).build();
        PrintDocumentInfo info = builder.build();
        // The second argument tells the framework whether the layout changed. It is true whenever
        // the new attributes differ from the old ones, such as after a paper size change, so the
        // framework asks for a fresh write.
        callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
    }

    @SuppressLint("NewApi") @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(new File(pathName));
            output = new FileOutputStream(destination.getFileDescriptor());
            byte[] buf = new byte[16384];
            int bytesRead;
            // The loop ends at end of file, when read returns -1, or as soon as cancellation is
            // seen. A cancelled copy leaves partial data in the destination, which is why
            // cancellation is checked again below before success is reported.
            while ((bytesRead = input.read(buf)) >= 0 && !cancellationSignal.isCanceled()) {
                output.write(buf, 0, bytesRead);
            }
            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
            } else {
                // The requested pages argument is not consulted, so the whole file is written and
                // all pages are reported.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }
        } catch (Exception e) {

            // This covers a missing file and I/O errors on either stream, and the framework
            // receives the exception message.
            callback.onWriteFailed(e.getMessage());
            Log.d("Print error", e.getMessage());
        } finally {
            // Both streams are closed here whatever the outcome, after the result callback has
            // already been called.
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                Log.d("Print error", e.getMessage());
            }
        }
    }
}
