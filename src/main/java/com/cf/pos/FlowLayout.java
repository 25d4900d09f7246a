package com.cf.pos;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The flow layout the item form (custom fields) and the sale screen's size/colour picker use by
 * their plain name: org.apmem's FlowLayout. Children added with other LayoutParams (the callers
 * pass LinearLayout.LayoutParams) are converted by the library's generateLayoutParams, keeping
 * width and height.
 */
public class FlowLayout extends org.apmem.tools.layouts.FlowLayout {

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public FlowLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }
}
