/*
 * Records freehand strokes and text boxes drawn by touch, and paints them on every redraw.
 * onTouchEvent routes each gesture by the current ACTION. In pen mode a Curve is built from touch
 * points and committed on release. In text mode a tap places a Text whose content is mirrored from
 * an external EditText and is committed on the IME Done action or on the next tap. Committed items
 * live in mItems and the one being built stays in mCurrentItem. mEditText is set only by
 * setTextProvider, so that call must come before text input, clearSession or setColor.
 */
package com.cf.pos;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class CanvasView extends View
{
    private static final String TAG = CanvasView.class.getSimpleName();
    private static final String EXTRA_ACTION = "EXTRA_ACTION";
    private static final String EXTRA_CURRENT_MODIFICATION = "EXTRA_CURRENT_MODIFICATION";
    private static final String EXTRA_MODIFICATIONS = "EXTRA_MODIFICATIONS";
    private static final String EXTRA_COLOR = "EXTRA_COLOR";
    private static final String EXTRA_SUPER_STATE = "EXTRA_SUPER_STATE";

    /**
     * Item still being built by the current gesture or text entry; it is drawn but is not part of
     * mItems until saveCurrentModification moves it there, and it is null when nothing is in
     * progress.
     */
    private DrawableItem mCurrentItem;
    /**
     * Decides which touch handler onTouchEvent uses; both constructors start it as PEN.
     */
    private ACTION mAction;
    /**
     * Colour given to each new Curve; curves already created keep the colour they were made with.
     */
    private int mColor;

    // Keeps track of all the moves made
    private ArrayList<DrawableItem> mItems;

    /**
     * Its text is copied into the pending Text on every edit, and it is shown or hidden together
     * with the soft keyboard.
     */
    private EditText mEditText;

    /**
     * Display density in pixels per dp, passed to each Text so its dp sizes become pixels; at
     * density 2 the 14 dp font becomes 28 px.
     */
    private float mDensityScale;

    // Interface for classes with overlays
    private interface DrawableItem extends Parcelable
    {
        /**
         * w and h are the view size the item's coordinates were recorded in; each x is scaled by
         * canvas width / w and each y by canvas height / h, so drawing onto a canvas of another
         * size stretches the item to fit.
         */
        void draw(Canvas canvas, float w, float h);
    }

    // A text box anchored at a point, wrapped to the canvas width
    @SuppressLint("ParcelCreator")
    private static class Text implements DrawableItem
    {
        private static final int FONT_SIZE = 14;  // dp value
        private static final int PADDING = 4;  // dp value
        /**
         * Like the font size and padding, this is multiplied by the density scale before use.
         */
        private static final int BORDER_WIDTH = 2;
        private static final int BORDER_COLOR = Color.rgb(0, 0, 0);
        private static final int BOX_COLOR = Color.rgb(255, 255, 255);
        private static final int FONT_COLOR = Color.rgb(0, 0, 0);

        /**
         * Top-left corner of the box, in view pixels as taken from the touch event.
         */
        private PointF mPoint;
        private Paint mTextPaint;
        private Paint mBoxPaint;
        private Paint mBorderPaint;
        private String mTextString;
        private float mDensityScale;

        public Text(PointF point, float densityScale)
        {
            mPoint = point;
            mTextString = "";

            mDensityScale = densityScale;

            mBoxPaint = new Paint();
            mBoxPaint.setStyle(Paint.Style.FILL);
            mBoxPaint.setColor(BOX_COLOR);
            mBorderPaint = new Paint();
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setColor(BORDER_COLOR);
            mBorderPaint.setStrokeWidth(getBorderWidth());
            mTextPaint = new Paint();
            mTextPaint.setTextSize(getFontSize());
            mTextPaint.setAntiAlias(true);
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            mTextPaint.setColor(FONT_COLOR);
        }

        private float getBorderWidth() { return BORDER_WIDTH * mDensityScale; }
        private float getFontSize() { return FONT_SIZE * mDensityScale; }
        private float getPadding() { return PADDING * mDensityScale; }
        /**
         * Measures the tight bounds of the drawn glyphs with mTextPaint at its unscaled font size,
         * so the result is in view units.
         */
        private float getStringWidth(String s) {
            Rect bounds = new Rect();
            mTextPaint.getTextBounds(s, 0, s.length(), bounds);
            return bounds.width();
        }

        /**
         * A null or zero-length string counts as empty; saveCurrentModification uses this to
         * discard boxes with no text.
         */
        public boolean isEmpty() { return mTextString == null || mTextString.isEmpty(); }

        public void setText(String text) { mTextString = text; }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // We aren't saving anything
        }

        @Override
        public void draw(Canvas canvas, float w, float h)
        {
            // Calculate the proper bounds for the text
            ArrayList<String> lines = new ArrayList<String>();
            // Splitting on single spaces turns runs of spaces into empty words, which vanish when
            // the line is joined and trimmed.
            String[] words = mTextString.split(" ");
            // Height starts with border and padding at top and bottom, in canvas units; at density
            // 2 that is 2*4 + 2*8 = 24 px when the canvas matches the view.
            float totalHeight = (2*getBorderWidth() + 2*getPadding()) / h * canvas.getHeight();
            float textWidth = 0;
            String line = "";
            for (int i=0; i<words.length; i++)
            {
                String newLine = (line + " " + words[i]).trim();
                // Both widths add padding and border on each side and are converted from view to
                // canvas units; lineWidth is the line built so far, newWidth the same line with
                // the next word added.
                float lineWidth = getStringWidth(line) + 2*getPadding() + 2*getBorderWidth();
                lineWidth = lineWidth / w * canvas.getWidth();
                float newWidth = getStringWidth(newLine) + 2*getPadding() + 2*getBorderWidth();
                newWidth = newWidth / w * canvas.getWidth();
                // A line breaks only when it already holds a word and adding the next would
                // overrun the space from the anchor to the right edge, with 1 px of slack; a first
                // word wider than that space stays on its line.
                if (!line.isEmpty() && newWidth > canvas.getWidth() - (mPoint.x / w * canvas.getWidth()) + 1f)  // If we go past the maximum width of the canvas
                {
                    lines.add(line);
                    line = words[i];

                    // Each break adds font size plus padding to the height, while the final line
                    // adds only the font size, so two lines at density 2 give 24 + 36 + 28 = 88
                    // px.
                    totalHeight += (getFontSize() + getPadding()) / h * canvas.getHeight();
                    // Box width tracks the widest line committed so far.
                    if (lineWidth >= textWidth)
                    {
                        textWidth = lineWidth;
                    }
                    // If this was the last word, put it on its own line
                    if (i == words.length - 1)
                    {
                        float singleWordWidth = getStringWidth(words[i]) + 2*getPadding() + 2*getBorderWidth();
                        singleWordWidth = singleWordWidth / w * canvas.getWidth();
                        lines.add(words[i]);
                        // If the last word goes larger than the entire line, handle it properly
                        if (singleWordWidth > textWidth)
                        {
                            textWidth = singleWordWidth;
                        }
                        totalHeight += getFontSize() / h * canvas.getHeight();
                    }
                }
                else
                {
                    if (i == words.length - 1) //i.e. this is the last word
                    {
                        lines.add(newLine);
                        if (newWidth > textWidth)
                        {
                            textWidth = newWidth;
                        }
                        totalHeight += getFontSize() / h * canvas.getHeight();
                    }
                    else
                    {
                        line = newLine;
                    }
                }
            }
            float textHeight = totalHeight;

            // Make sure that the text is still within the canvas
            textHeight = Math.min(textHeight, canvas.getHeight() - (mPoint.y / h * canvas.getHeight()));
            textWidth = Math.min(textWidth, canvas.getWidth() - (mPoint.x / w * canvas.getWidth()));

            // If the box will be empty, make it only as wide as its borders and padding
            if (isEmpty())
            {
                textWidth = (2*getBorderWidth() + 2*getPadding()) / w * canvas.getWidth();
            }

            // Draw the box with the text
            canvas.drawRect(
                mPoint.x / w * canvas.getWidth(),
                mPoint.y / h * canvas.getHeight(),
                mPoint.x/w*canvas.getWidth() + textWidth,
                mPoint.y/h*canvas.getHeight() + textHeight,
                mBoxPaint);
            // The outline stroke is scaled to the canvas for this call and restored afterwards,
            // because the same Paint is reused on every draw.
            mBorderPaint.setStrokeWidth(getBorderWidth() / w * canvas.getWidth());
            canvas.drawRect(
                mPoint.x / w * canvas.getWidth(),
                mPoint.y / h * canvas.getHeight(),
                mPoint.x/w*canvas.getWidth() + textWidth,
                mPoint.y/h*canvas.getHeight() + textHeight,
                mBorderPaint);
            mBorderPaint.setStrokeWidth(getBorderWidth());
            // The first baseline sits one border, one padding and one font size below the box top;
            // each following line moves down by font size plus padding.
            float drawY = (getBorderWidth() + getPadding() + getFontSize()) / h * canvas.getHeight();
            mTextPaint.setTextSize(getFontSize() / h * canvas.getHeight());
            for (String s : lines)
            {
                // Lines start one border width in from the left edge of the box; horizontal
                // padding only enters the box width.
                canvas.drawText(
                    s,
                    (mPoint.x + getBorderWidth()) / w * canvas.getWidth(),
                    mPoint.y/h*canvas.getHeight() + drawY,
                    mTextPaint);
                drawY += (getFontSize() + getPadding()) / h * canvas.getHeight();
            }
            // The reset matters because getStringWidth measures with this Paint, and the wrapping
            // maths above expects view units.
            mTextPaint.setTextSize(getFontSize());
        }
    }

    // A freehand line through the touched points
    private static class Curve implements DrawableItem
    {
        /**
         * Rebuilds a Curve from a Parcel, as happens when mItems is read back from the saved
         * Bundle.
         */
        public static final Parcelable.Creator<Curve> CREATOR = new Parcelable.Creator<Curve>()
        {
            @Override
            public Curve createFromParcel(Parcel in) { return new Curve(in); }

            @Override
            public Curve[] newArray(int size) { return new Curve[size]; }
        };

        private Paint mPaint;
        private int mColor;
        /**
         * Touch points in view pixels; ACTION_DOWN adds none, so the first point comes from the
         * first move.
         */
        private ArrayList<PointF> mPoints;

        public Curve(int color)
        {
            mPoints = new ArrayList<PointF>();
            mColor = color;
            mPaint = new Paint();
            mPaint.setColor(mColor);
            mPaint.setStrokeWidth(2);
        }

        /**
         * Reads the colour and then the points, in the order writeToParcel writes them; the paint
         * and its fixed 2 px stroke are rebuilt rather than stored.
         */
        private Curve(Parcel in)
        {
            mColor = in.readInt();
            mPoints = new ArrayList<PointF>();
            in.readList(mPoints, PointF.class.getClassLoader());
            mPaint = new Paint();
            mPaint.setColor(mColor);
            mPaint.setStrokeWidth(2);
        }

        public void addPoint(float x, float y)
        {
            mPoints.add(new PointF(x, y));
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(mColor);
            dest.writeList(mPoints);
        }

        @Override
        public void draw(Canvas canvas, float w, float h)
        {
            // Joins consecutive points with straight segments, so a curve with fewer than two
            // points draws nothing.
            for (int i=1; i<mPoints.size(); i++)
            {
                PointF start = mPoints.get(i-1);
                PointF end = mPoints.get(i);
                canvas.drawLine(
                    start.x / w * canvas.getWidth(),
                    start.y / h * canvas.getHeight(),
                    end.x / w * canvas.getWidth(),
                    end.y / h * canvas.getHeight(),
                    mPaint);
            }
        }
    }

    public enum ACTION
    {
        PEN,
        TEXT;
    }

    public interface OnStartTextInputListener {
        public void onTextInputStarted(CanvasView v);
    }

    public CanvasView(Context context) {
        super(context);
        mItems = new ArrayList<DrawableItem>();
        mAction = ACTION.PEN;

        mDensityScale = getResources().getDisplayMetrics().density;
    }

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mItems = new ArrayList<DrawableItem>();
        mAction = ACTION.PEN;

        mDensityScale = getResources().getDisplayMetrics().density;
    }

    /**
     * Hides both the EditText and the soft keyboard attached to its window.
     */
    private void hideKeyboard() {
        mEditText.setVisibility(View.INVISIBLE);
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    /**
     * A Curve starts on DOWN, grows on each MOVE and is committed on UP or CANCEL; every event
     * triggers a redraw so the stroke shows while it is being drawn.
     */
    private void onTouchPen(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mCurrentItem = new Curve(mColor);
                break;

            case MotionEvent.ACTION_MOVE:
                ((Curve)mCurrentItem).addPoint(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                saveCurrentModification();
        }
        invalidate();
    }

    /**
     * Only DOWN matters: a tap commits any pending item (an empty Text is dropped), places a new
     * Text at the touch point and opens the keyboard.
     */
    private void onTouchText(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (mCurrentItem != null) {
                saveCurrentModification();
            }

            // The Text is created before showKeyboard because clearing the EditText fires the text
            // watcher, which has to reach the new box, not the old one.
            mCurrentItem = new Text(new PointF(event.getX(), event.getY()), mDensityScale);
            showKeyboard();
        }
    }

    /**
     * The EditText is cleared and focused before the keyboard is requested; SHOW_IMPLICIT lets the
     * system decline if the user did not explicitly ask for input.
     */
    private void showKeyboard() {
        mEditText.setVisibility(View.VISIBLE);
        mEditText.setText("");
        mEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Drops all committed and pending items without saving them, and closes text entry.
     */
    public void clearSession() {
        mItems.clear();
        mCurrentItem = null;
        hideKeyboard();
        invalidate();
    }

    public TextView.OnEditorActionListener getEditorActionListener() {
        return mEditorActionListener;
    }

    public TextWatcher getTextWatcher() {
        return mTextWatcher;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Committed items are painted in insertion order and the pending one on top; passing the
        // measured size as w and h makes the scale factor 1 here.
        for (DrawableItem item : mItems) {
            item.draw(canvas, getMeasuredWidth(), getMeasuredHeight());
        }

        if (mCurrentItem != null) {
            mCurrentItem.draw(canvas, getMeasuredWidth(), getMeasuredHeight());
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Restore the current drawing settings
        if (state instanceof Bundle) {
            // Colour and mode go through their setters, so a pending item is committed and the
            // keyboard is hidden before mItems is replaced with the saved list.
            Bundle bundle = (Bundle)state;
            setColor(bundle.getInt(EXTRA_COLOR));
            setAction((ACTION)bundle.getSerializable(EXTRA_ACTION));

            // Load the previous edits
            mItems = bundle.getParcelableArrayList(EXTRA_MODIFICATIONS);

            // Load the view itself
            super.onRestoreInstanceState(bundle.getParcelable(EXTRA_SUPER_STATE));
        }
        else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Save the current draw configurations
        Bundle bundle  = new Bundle();
        // The superclass state is nested under its own key so onRestoreInstanceState can hand it
        // back unchanged.
        bundle.putParcelable(EXTRA_SUPER_STATE, super.onSaveInstanceState());
        bundle.putInt(EXTRA_COLOR, mColor);
        bundle.putSerializable(EXTRA_ACTION, mAction);

        // Save all previous edits
        bundle.putParcelableArrayList(EXTRA_MODIFICATIONS, mItems);

        return bundle;
    }

    /**
     * Consuming every event, ACTION_DOWN included, makes the rest of the gesture arrive here; the
     * mode picks the handler.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (mAction) {
            case PEN:
                onTouchPen(event);
                break;

            case TEXT:
                onTouchText(event);
                break;
        }

        // Return true so that we continue to draw properly
        return true;
    }

    private TextView.OnEditorActionListener mEditorActionListener =
        new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(
                TextView textView,
                int actionId,
                KeyEvent keyEvent)
            {
                // Only the Done action commits the pending Text and closes the keyboard; returning
                // false leaves the EditText's default handling of the action in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveCurrentModification();
                    hideKeyboard();
                }

                return false;
            }
        };

    private TextWatcher mTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Each edit copies the whole EditText content into the pending Text and redraws; edits
            // that arrive while a Curve or nothing is pending are ignored.
            if (mCurrentItem instanceof Text)
            {
                ((Text)mCurrentItem).setText(s.toString());
                invalidate();
            }
        }
    };

    /**
     * Moves mCurrentItem into mItems, except a Text with no text, which is discarded; a Curve is
     * always kept, even one with no points, and nothing is pending afterwards.
     */
    public void saveCurrentModification()
    {
        if (!(mCurrentItem instanceof Curve) && ((Text)mCurrentItem).isEmpty())
        {
            // We don't have to do anything - don't save empty text boxes
        }
        else
        {
            mItems.add(mCurrentItem);
        }
        mCurrentItem = null;
    }

    /**
     * Any pending item is committed first, so it is kept under the mode it was made in.
     */
    public void setAction(ACTION action) {
        // Save the current modification if there is one
        if (mCurrentItem != null) {
            saveCurrentModification();
        }

        mAction = action;
        invalidate();
    }

    /**
     * Affects only curves started after this call.
     */
    public void setColor(int color) {
        mColor = color;

        // Hide the keyboard in case it's there
        hideKeyboard();
    }

    /**
     * Connects the EditText that feeds text boxes: its Done action commits the pending Text, and
     * its edits update it.
     */
    public void setTextProvider(EditText provider) {
        mEditText = provider;
        mEditText.setOnEditorActionListener(getEditorActionListener());
        mEditText.addTextChangedListener(mTextWatcher);
    }
}
