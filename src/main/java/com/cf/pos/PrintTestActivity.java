/*
 * Sends a fixed receipt image to a Bluetooth printer. getPrintData turns the drawable posslip2
 * into a list of printer command byte arrays, with the begin command first and the end command
 * last. btnPrint opens the Bluetooth link through Helper, writes each array in order and then
 * closes the link. Both methods rely on ctx, which onCreate sets.
 */
package com.cf.pos;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import printer.ImageReceiptPrinter;
import printer.ReceiptPrinter;

public class PrintTestActivity extends AppCompatActivity {
    Context ctx;

    public void btnPrint(View view) {
        try {
            List<byte[]> list = this.getPrintData();
            Helper.initBluetooth(this.ctx);
            // A failed open is only logged, and the write loop below still runs.
            if (!Helper.openBluetooth()) {
                Log.e("BT", "BLUETOOTH open error");
            }

            Iterator iterator = list.iterator();

            while (iterator.hasNext()) {
                byte[] data = (byte[]) iterator.next();
                try {
                    // Each chunk is flushed before the next is written; an IOException on one
                    // chunk is logged and the loop moves on.
                    Helper.bluetoothStream.write(data);
                    Helper.bluetoothStream.flush();
                } catch (IOException e) {
                    Log.e("BT", "BLUETOOTH write error", e);
                }
            }

            Helper.closeBluetooth();
        } catch (Exception e) {
            Log.d("Error", e.getMessage());
        }
    }

    /**
     * Any exception while the commands are being built yields an empty list, so btnPrint then
     * opens and closes Bluetooth without writing anything.
     */
    public List<byte[]> getPrintData() {
        ArrayList list = new ArrayList();
        try {
            ReceiptPrinter pdf = new ImageReceiptPrinter(288, 500);
            // begin and end bracket the image commands, and their command bytes are added in the
            // same order so the printer receives them in sequence.
            pdf.begin();
            list.add(pdf.getBeginCommand());
            list.addAll(pdf.getImageCommands(this.ctx.getResources(),R.drawable.posslip2));
            pdf.end();
            list.add(pdf.getEndCommand());
        } catch (Exception e) {
            list=new ArrayList<byte[]>();
        }
        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_print_test);
        this.ctx = this;
    }
}
