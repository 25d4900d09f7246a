/*
 * Auto-complete text field for use inside a TextInputLayout: when the input method connects and
 * the editor info carries no hint, it copies the hint from a TextInputLayout parent.
 */
package com.cf.pos;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.google.android.material.textfield.TextInputLayout;

public class TextInputAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    public TextInputAutoCompleteTextView(Context context) {
        super(context);
    }
    public TextInputAutoCompleteTextView(Context context, AttributeSet as) {
        super(context, as);
    }
    public TextInputAutoCompleteTextView(Context context, AttributeSet as, int def) {
        super(context, as, def);
    }
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        // The hint is filled only when a connection exists and no hint is set, so an explicit hint
        // is kept; only the direct parent is checked, not any further ancestor.
        if (inputConnection != null && outAttrs.hintText == null)
        {
            ViewParent p = getParent();
            if (p instanceof TextInputLayout)
            {
                outAttrs.hintText = ((TextInputLayout) p).getHint();
            }
        }
        return inputConnection;
    }
}
