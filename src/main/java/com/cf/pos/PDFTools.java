/*
 * Gets a report document from a URL onto the screen or a Bluetooth printer. showPDFUrl checks
 * whether any installed app handles PDFs. If one does, downloadAndOpenPDF fetches the file through
 * the system DownloadManager into the app's external Downloads folder and opens it; otherwise the
 * user is offered the Google Drive viewer online. Each download method shows a cancellable
 * progress dialog, registers a completion receiver before enqueueing, and acts on the file only if
 * the dialog is still showing and the download reports success. downloadAndOpenZip unpacks an
 * archive and shows one named entry, and downloadAndPrintPDF decodes the download as a bitmap for
 * printBitmap.
 */
package com.cf.pos;

import printer.BitmapRasterizer;
import printer.PrintJob;
import printer.PrintJobImpl;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PDFTools {
    /**
     * Used both for the capability query in isPDFSupported and for the view intent in openPDF, so
     * the two agree on which apps count as PDF viewers.
     */
    private static final String PDF_MIME_TYPE = "application/pdf";
    /**
     * openMHT asks for viewers of this type, so any app that handles plain text is offered the MHT
     * file.
     */
    private static final String MHT_MIME_TYPE = "text/plain";
    private static final String HTML_MIME_TYPE = "text/html";
    /**
     * openPDFThroughGoogleDrive appends the encoded document URL after this prefix.
     */
    private static final String GOOGLE_DRIVE_PDF_READER_PREFIX = "http://drive.google.com/viewer?url=";

    /**
     * Only Yes goes on to openPDFThroughGoogleDrive with the same URL; No just closes the dialog.
     */
    public  static void askToOpenPDFThroughGoogleDrive(final Context context, final String pdfUrl) {
        new AlertDialog.Builder(context)
                .setTitle("Report Viewer")
                .setMessage("Do you want to open the document via online?")
                .setNegativeButton("No", null)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openPDFThroughGoogleDrive(context, pdfUrl);
                    }
                })
                .show();
    }

    /**
     * Returns right after enqueueing; the file is opened later from the completion receiver, on
     * whatever thread delivers that broadcast to the context.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void downloadAndOpenPDF(Context context, String url) {
        try {
            final String filename = url.substring(url.lastIndexOf("/") + 1);
            final File tempFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
            // An earlier copy is removed so the new download is written under this exact name,
            // which tempFile later points at.
            if (tempFile.exists()) tempFile.delete();
            final ProgressDialog progress = new ProgressDialog(context, R.style.Progress_Dialog_Theme_Custom);
            progress.setMessage("Downloading, Please wait...");
            // Cancelling the dialog does not stop the download; the receiver below sees the dialog
            // gone and then skips opening the file.
            progress.setCancelable(true);
            progress.setIndeterminate(true);
            progress.show();
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, filename);
            final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // A one-element array, because the anonymous receiver can only capture effectively
            // final locals and the ID is known only after enqueue returns.
            final long[] enqueuedId = new long[1];
            // Registered before enqueue so a fast completion broadcast is not missed.
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Completion broadcasts for other downloads return here before unregistering,
                    // so the receiver stays in place until its own download finishes.
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != enqueuedId[0]) {
                        return;
                    }
                    // Removed once its own broadcast arrives, so it acts at most once per call.
                    context.unregisterReceiver(this);
                    if (!progress.isShowing()) {
                        return;
                    }
                    progress.dismiss();
                    final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    // The system's record of this download is queried for its final status; a
                    // download that did not succeed ends here without opening anything or telling
                    // the user.
                    Cursor c = dm.query(new DownloadManager.Query().setFilterById(downloadId));
                    if (c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            // Opened by file URI through openPDF, which shows a toast if no viewer
                            // accepts it.
                            PDFTools.openPDF(context, Uri.fromFile(tempFile));
                        }
                    }
                    c.close();
                }
            }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            enqueuedId[0] = dm.enqueue(request);
        } catch (Exception e) {
            Log.d("Err", e.getMessage());
        }
    }

    /**
     * Same download flow as downloadAndOpenPDF, but on success the archive is unzipped and
     * filenameToExtract, looked up in the archive's folder, is shown: in WebViewActivity with its
     * name as title and its path as extras when format is MHTML, otherwise through openPDF.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void downloadAndOpenZip(Context context, String url, final String format, final String filenameToExtract) {
        String filename = url.substring(url.lastIndexOf("/") + 1);
        final File tempFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
        if (tempFile.exists()) tempFile.delete();
        final ProgressDialog progress = new ProgressDialog(context, R.style.Progress_Dialog_Theme_Custom);
        progress.setMessage("Downloading, Please wait...");
        progress.setCancelable(true);
        progress.setIndeterminate(true);
        progress.show();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, filename);
        final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver removes itself on the first completion broadcast it gets and then
                // reads the download ID from that broadcast.
                context.unregisterReceiver(this);
                if (!progress.isShowing())
                    return;
                progress.dismiss();
                final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                Cursor c = dm.query(new DownloadManager.Query().setFilterById(downloadId));
                if (c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // unzip extracts beside the archive, so the file to show is read from the
                        // archive's folder.
                        Helper.unzip(Uri.fromFile(tempFile).getPath());
                        // format is upper-cased first, so "mhtml" or "Mhtml" also take the WebView
                        // path.
                        if (format.toUpperCase().equals("MHTML")) {
                            Uri myUri = Uri.fromFile(new File(tempFile.getParent(), filenameToExtract));
                            Intent myIntent = new Intent(context, WebViewActivity.class);
                            myIntent.putExtra("title", filenameToExtract);
                            // WebViewActivity receives the plain file path string, not a URI.
                            myIntent.putExtra("filepath", new File(tempFile.getParent(), filenameToExtract).getPath());
                            context.startActivity(myIntent);
                        } else {
                            PDFTools.openPDF(context, Uri.fromFile(new File(tempFile.getParent(), filenameToExtract)));
                        }
                    }
                }
                c.close();
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        dm.enqueue(request);
    }

    /**
     * Same download flow with a "Printing" message; on success the file is decoded by
     * BitmapFactory and the result goes to printBitmap, which also handles the null that decoding
     * returns for an unreadable file.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void downloadAndPrintPDF(Context context, String url) {
        String filename = url.substring(url.lastIndexOf("/") + 1);
        final File tempFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
        if (tempFile.exists())
            tempFile.delete();
        final ProgressDialog progress = new ProgressDialog(context, R.style.Progress_Dialog_Theme_Custom);
        progress.setMessage("Printing, Please wait...");
        progress.setCancelable(true);
        progress.setIndeterminate(true);
        progress.show();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, filename);
        final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                if (!progress.isShowing())
                    return;
                progress.dismiss();
                final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                Cursor c = dm.query(new DownloadManager.Query().setFilterById(downloadId));
                if (c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        // The first pass only fills opt with the image size and allocates no
                        // pixels; the second pass, with the flag cleared, decodes the full bitmap.
                        opt.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(Uri.fromFile(tempFile).getPath(), opt);
                        opt.inJustDecodeBounds = false;
                        printBitmap(BitmapFactory.decodeFile(Uri.fromFile(tempFile).getPath(),
                                opt));
                    }
                }
                c.close();
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        dm.enqueue(request);
    }

    /** Sends bitmap to the Bluetooth receipt printer as ESC/POS commands (downloadAndPrintPDF, receipts). */
    public static void printBitmap(Bitmap bitmap) {
        try {
            // A failure to open Bluetooth is only logged. Writing to
            // Helper.bluetoothStream is still attempted.
            if (Helper.openBluetooth() == false) {
                Log.e("BT", "BLUETOOTH open error");
            }
            // A null bitmap skips printing, but Bluetooth is still closed below.
            if (bitmap != null) {
                try {
                    // Build the printer commands around the rasterized image and send them out
                    ArrayList<byte[]> command = new ArrayList<byte[]>();
                    // 384 - 96 = 288, the same value passed to rasterize below; 500 matches the
                    // size given to resizeBitmap, so the job and the raster data are built from
                    // one set of numbers.
                    PrintJob commandBuilder = new PrintJobImpl(384 - 96, 500);

                    // The list keeps the send order: header chunk, then the raster chunks, then
                    // the footer chunk built after end.
                    commandBuilder.begin();
                    command.add(commandBuilder.buildHeader());
                    Bitmap bmp=Helper.resizeBitmap(bitmap, 500);
                    List<byte[]> cmds = BitmapRasterizer.rasterize(bmp, 288);
                    command.addAll(cmds);
                    commandBuilder.end();
                    command.add(commandBuilder.buildFooter());
                    // Each chunk is written and flushed on its own; an exception on one stops the
                    // rest and is only logged.
                    for (byte[] cmd : command) {
                        Helper.bluetoothStream.write(cmd);
                        Helper.bluetoothStream.flush();
                    }
                }
                catch (Exception ex) {
                    Log.d("Err", ex.getMessage());
                }
            } else {
                Log.e("Print Photo error", "the file isn't exists");
            }
        } catch (Exception e) {
            Log.d("Print Erro", e.getMessage());
        }
        // Bluetooth is closed after every print, whether or not printing
        // worked. Close failures only print a stack trace.
        try {
            Helper.closeBluetooth();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the package manager whether any default-category activity would view a PDF file URI;
     * test.pdf need not exist, since only the URI and MIME type are matched.
     */
    public static boolean isPDFSupported(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "test.pdf");
        intent.setDataAndType(Uri.fromFile(file), PDF_MIME_TYPE);
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size()>0;
    }


    /**
     * startActivity throws when no app handles the intent, and the catch turns that into a toast;
     * openPDF and openPDFThroughGoogleDrive follow the same pattern.
     */
    public static final void openMHT(Context context, Uri mediaUri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(mediaUri, MHT_MIME_TYPE);
            context.startActivity(intent);
        } catch(Exception e) {
            Toast.makeText(context, "Please install MHT VIEWER.", Toast.LENGTH_SHORT).show();
        }
    }

    public static final void openPDF(Context context, Uri mediaUri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(mediaUri, PDF_MIME_TYPE);
            context.startActivity(intent);
        } catch(Exception e) {
            Toast.makeText(context, "Please install PDF VIEWER.", Toast.LENGTH_SHORT).show();
        }
    }

    public static void openPDFThroughGoogleDrive(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The document URL is percent-encoded so its own slashes and query marks stay inside
            // the viewer's url parameter, e.g. "a/b?x=1" becomes "a%2Fb%3Fx%3D1".
            intent.setDataAndType(Uri.parse(GOOGLE_DRIVE_PDF_READER_PREFIX + Uri.encode(url)), HTML_MIME_TYPE);
            context.startActivity(intent);
        } catch(Exception e) {
            Toast.makeText(context, "Please install GOOGLE DRIVE PDF.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The download path is used only when a local PDF app exists; otherwise the online viewer is
     * offered through a confirmation dialog.
     */
    public static void showPDFUrl(Context context, String url) {
        if(isPDFSupported(context)) {
            downloadAndOpenPDF(context, url);
        } else {
            askToOpenPDFThroughGoogleDrive(context, url);
        }
    }

}
