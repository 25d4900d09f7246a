/*
 * Connects a WebView's JavaScript to app files. getBase64StringFromBlobUrl builds a "javascript:"
 * URL that fetches a blob or PDF URL, reads it as a data URL and passes it back through the page
 * object named android to getBase64FromBlobData. That callback and the static overload both strip
 * the PDF data URL prefix, decode the Base64, write the bytes to a temp folder under the app's
 * private "importexport" directory, and copy the file to a CFPOS folder in public Downloads when
 * Helper.hasStoragePermission allows. The static _filename carries the name prefix from the URL
 * builder to the later callback. getFileContents returns an asset's text.
 */
package com.cf.pos;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.FileUtils;

class JavaScriptInterface {
    public Context context;
    // Need to accept Context in constructor.
    public JavaScriptInterface(Context c) {
        context = c;
        _filename = "";
    }
    /**
     * Shared by all instances. The two static methods set it, and it is read when naming the file;
     * each new instance resets it to empty.
     */
    public static String _filename;

    public static String getBase64StringFromBlobUrl(String blobUrl, String filename) {
        // Matches URLs starting with "blob" or containing "pdf" in any case. Any other URL gets a
        // script that only logs.
        if(blobUrl.startsWith("blob") || blobUrl.toLowerCase().contains("pdf")){
            _filename = filename;
            Log.d("pdfdata", blobUrl);
            return "javascript: var xhr = new XMLHttpRequest();xhr.open('GET', '"+blobUrl+"', true);xhr.setRequestHeader('Content-type','application/pdf');xhr.responseType = 'blob';xhr.onerror = function () {\n" +
                    "  console.log('e1 s1'+xhr.status);console.log('e1 s2'+xhr.statusText);};xhr.onload = function(e) {    if (this.status === 200 || this.status === 304) {        var blobPdf = this.response;        var reader = new FileReader();        reader.readAsDataURL(blobPdf);        reader.onloadend = function() {            base64data = reader.result;            android.getBase64FromBlobData(base64data);        }    } else {console.log('e2 s1'+xhr.status);console.log('e2 s2'+xhr.statusText);}};xhr.send();";
        }
        return "javascript: console.log('It is not a Blob URL');";
    }

    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data)  {
        try {
            convertBase64StringToPdfAndStoreIt(base64Data);
        } catch (Exception e) {
            Log.d("pdfdata error", e.getMessage());
        }
    }

    private void convertBase64StringToPdfAndStoreIt(String AppendProj) {
        // The current time in milliseconds is appended so repeated saves under one prefix get
        // distinct names. Example: prefix "report" at 12345 gives "report12345_.pdf".
        String _fname =  String.valueOf(System.currentTimeMillis());

        // The ^ anchor removes only a leading PDF data URL header. Any other header stays in the
        // string, and Base64.decode then fails.
        final String base64PDF = AppendProj.replaceFirst("^data:application/pdf;base64,", "");
        final byte[] pdfAsBytes = Base64.decode(base64PDF, 0);
        String path = new ContextWrapper(context).getDir("importexport", Context.MODE_PRIVATE).toString();
        File filePath = new File(path);
        try {
            // getDir creates the directory when needed, so this is normally true. If it is false,
            // nothing is written.
            if (filePath.exists()) {
                File tfl = new File(filePath.getAbsolutePath() + "//temp");
                Helper.prepareDirectory(tfl);
                File file = new File(filePath.getAbsolutePath()+"//temp//"+ _filename + _fname + "_.pdf");
                FileUtils.writeByteArrayToFile(file, pdfAsBytes);
                try {
                    // Without storage permission the file stays only in the private temp folder,
                    // and no toast is shown.
                    if (Helper.hasStoragePermission(context)){
                        FileUtils.copyFileToDirectory(file, new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS) +  "//CFPOS"));
                        Toast.makeText(context,"File saved to download/cfpos folder",Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.d("PDF write error", e.getMessage());
            }
            }
        } catch (Exception e) {
            Log.d("PDF write error", e.getMessage());
        }
    }

    /**
     * This static form sets the shared _filename as a side effect and copies with
     * Helper.copyFile. A failed copy is logged after the temp file has already been
     * written.
     */
    public static void convertBase64StringToPdfAndStoreIt(Context context,String AppendProj, String filename) {
        String tempFileName = String.valueOf(System.currentTimeMillis());
        _filename = filename;

        final String base64PDF = AppendProj.replaceFirst("^data:application/pdf;base64,", "");
        // Here decoding sits outside the try, so malformed Base64 throws to the caller instead of
        // being logged.
        final byte[] pdfAsBytes = Base64.decode(base64PDF, 0);
        String path = new ContextWrapper(context).getDir("importexport", Context.MODE_PRIVATE).toString();
        File filePath = new File(path);
        try {
            if (filePath.exists()) {
                File tfl = new File(filePath.getAbsolutePath() + "//temp");
                Helper.prepareDirectory(tfl);
                File file = new File(filePath.getAbsolutePath()+"//temp//"+ _filename + tempFileName + "_.pdf");
                FileUtils.writeByteArrayToFile(file, pdfAsBytes);
                try {
                    if (Helper.hasStoragePermission(context)){
                        Helper.copyFile(file.getPath(), new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS) +  "//CFPOS").getPath());
                        Toast.makeText(context,"File saved to download/cfpos folder",Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.d("PDF write error", e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.d("PDF write error", e.getMessage());
        }
    }

    @JavascriptInterface
    public String getFileContents(String fileName) {

        return readAssetsContent(context, fileName);
    }

    /**
     * Lines are joined with '\n' only between them, so a trailing newline is dropped: "a\nb\n"
     * returns "a\nb". A missing or unreadable asset is logged and gives null. The reader is closed
     * in finally.
     */
    public String readAssetsContent(Context context, String assetName) {

        BufferedReader reader = null;
        try {
            final StringBuilder builder = new StringBuilder();
            final InputStream stream = context.getAssets().open(assetName);
            reader = new BufferedReader(new InputStreamReader(stream));
            String line = "";
            boolean isFirstLine = true;
            while ((line = reader.readLine()) != null) {
                if (isFirstLine) {
                    isFirstLine = false;
                } else {
                    builder.append('\n');
                }
                builder.append(line);
            }
            return builder.toString();
        } catch (final IOException e) {
            Log.e("error", "Error opening asset " + assetName);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    Log.e("error", "Error closing asset " + assetName);
                }
            }
        }
        return null;
    }
}
