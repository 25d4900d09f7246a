/*
 * Supplies grid cells that each show one string from the given array as a label. It uses a layout
 * with an image slot when withImage is true and a text-only layout otherwise, and the cell count
 * equals the array length.
 */
package com.cf.pos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ImageAdapter extends BaseAdapter {
    private Context context;
    private final String[] mobileValues;
    private boolean _withImage;

    public ImageAdapter(Context context, String[] mobileValues, boolean withImage) {
        this.context = context;
        _withImage = withImage;
        this.mobileValues = mobileValues;
    }

    /**
     * A new cell is inflated only when convertView is null. A recycled cell keeps the layout it
     * was built with and only gets a new label, so both layouts must contain grid_item_label.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View gridView;

        if (convertView == null) {

            gridView = new View(context);
            RelativeLayout lay_root;

            // use the layout with image, else the one without image
            if(_withImage)
            {
                gridView = layoutInflater.inflate(R.layout.gv_item1, null);
                ImageView imageView = (ImageView) gridView
                        .findViewById(R.id.grid_item_image);
            }
            else
                gridView = layoutInflater.inflate(R.layout.gv_item2, null);

            lay_root = (RelativeLayout) gridView.findViewById(R.id.lay_root);
            TextView textView = (TextView) gridView.findViewById(R.id.grid_item_label);

            // set value into textview
            textView.setText(mobileValues[position]);
        } else {
            gridView = (View) convertView;
            ((TextView) gridView.findViewById(R.id.grid_item_label)).setText(mobileValues[position]);

        }

        return gridView;
    }

    public int getCount() {
        return mobileValues.length;
    }

    /**
     * getItem always returns null and getItemId always returns 0, so callers must look values up
     * in the array by position.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

}
