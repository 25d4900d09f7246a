/*
 * Lets the user drag rectangles from a palette onto a canvas, then select, move and pinch-zoom
 * them. Touching either palette image starts a platform drag. The drop listener on the top-right
 * container turns the drop point into an sWidth by sHeight red Rect, appends it to mShapes and
 * redraws the CView that fills the same container. CView draws mShapes in list order under its
 * zoom factor and uses the same list for hit-testing, so the drop handler, the draw pass and the
 * touch handler share mShapes, mCurrentShape, mode and the zoom factor. The resize button toggles
 * a marker mode that draws handles on the selected shape and stops one-finger moves from dragging
 * it.
 */
package com.cf.pos;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class TableActivity extends AppCompatActivity {

    /**
     * Lower bound that NewTouchListener checks scale against before a touch may start a pan.
     */
    private static final float MIN_ZOOM = 1.0f;
    private static final float MAX_ZOOM = 4.0f;
    ImageView imgResize;
    /**
     * True while resize mode is on; the imgResize button toggles it, and while it is set CView
     * does not move shapes on ACTION_MOVE.
     */
    boolean _resize = false;
    /**
     * Contract CView relies on: shapes draw in unzoomed canvas coordinates, report their bounds
     * through getRect for hit-testing and marker placement, and carry a selection flag that the
     * touch handler sets.
     */
    public interface Shape {
        public void Selected(boolean selected);
        public  void setOrigin(float x, float y);
        public  void setTerminal(float x, float y);
        public  void setRect(RectF rectF);
        public  void draw(Canvas canvas);
        public boolean isSelected();
        public RectF  getRect();
        public float getWidth();
        public float getHeight();
    }
    ArrayList dItems = new ArrayList();
    float sWidth = 100;
    float sHeight = 100;
    /**
     * Shapes in drop order; later entries are drawn on top and also win hit-tests, since the last
     * containing shape becomes mCurrentShape.
     */
    private ArrayList<Shape> mShapes = new ArrayList<Shape>();
    /**
     * Shape the move handler repositions; set on ACTION_DOWN when a touch lands inside a shape and
     * kept when a touch misses, though its flag is then cleared so moves ignore it.
     */
    private Shape mCurrentShape;
    /**
     * Receives the previous mCurrentShape at each ACTION_DOWN, before hit-testing may replace it.
     */
    private Shape oldShape;
    /**
     * Starts a drag on the first touch of a palette image and passes that view as local state so
     * the drop listener can read it; later events of the gesture return false.
     */
    private final class MyTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                ClipData data = ClipData.newPlainText("Table", "TableText");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                view.startDrag(data, shadowBuilder, view, 0);
                return true;
            } else {
                return false;
            }
        }
    }

    RelativeLayout dropContainer;
    class MyDragListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View view, DragEvent event) {
            // Returns true for every event, including ACTION_DRAG_STARTED, which keeps this view
            // registered for the rest of the drag so ACTION_DROP reaches it.
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    break;
                case DragEvent.ACTION_DROP:
                    // get dragged table
                    View v = (View) event.getLocalState();
                    ViewGroup vg = (ViewGroup) v.getParent();
                    RelativeLayout td = (RelativeLayout) view;
                    ImageView table = (ImageView) v;

                    Paint p = new Paint();
                    p.setColor(Color.RED);

                    // The drop point becomes the top-left corner and the size comes from sWidth
                    // and sHeight; a drop at (40,60) gives (40,60)-(140,160). Both palette images
                    // produce the same Rect. The drop point is taken back through the pinch zoom.
                    PointF origin = new PointF(event.getX() / cView.mScaleFactor, event.getY() / cView.mScaleFactor);
                    PointF terminal = new PointF(origin.x + sWidth, origin.y + sHeight);
                    Shape r = new Rect(origin,terminal,p);

                    // The new shape starts unselected, so it only moves after a touch lands on it.
                    mShapes.add(r);

                    // Shapes are painted only by CView, so it must redraw for the drop to appear.
                    cView.invalidate();

                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                case DragEvent.ACTION_DRAG_LOCATION:
                case DragEvent.ACTION_DRAG_EXITED:
                case DragEvent.ACTION_DRAG_ENDED:
                default:
                    break;

            }

            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table);

        Helper.setupActivity(this);

        // Both palette images get the same listener and neither is tied to a shape type.
        ImageView circle = findViewById(R.id.imgCircle);
        circle.setOnTouchListener(new MyTouchListener());

        ImageView rect = findViewById(R.id.imgRect);
        rect.setOnTouchListener(new MyTouchListener());


        imgResize = findViewById(R.id.imgResize);
        imgResize.setColorFilter(Color.WHITE);
        // Each click flips resize mode, tints the button red when on and white when off, and
        // resets the zoom to 1 in both directions.
        imgResize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _resize = !_resize;
                if(_resize) {
                    imgResize.setColorFilter(Color.RED);
                    cView.mScaleFactor = 1.0f;
                    cView.DrawMarker(true);
                    cView.invalidate();
                }
                else {
                    imgResize.setColorFilter(Color.WHITE);
                    cView.mScaleFactor = 1.0f;
                    cView.DrawMarker(false);
                    cView.invalidate();
                    // Clearing the marker choice lets the next ACTION_DOWN hit-test shapes again,
                    // since that test only runs while selectedMarker is empty.
                    cView.selectedMarker = "";
                }
            }
        });

        // The same container receives drops and hosts CView, so drop and touch coordinates share
        // one origin.
        RelativeLayout tr = (RelativeLayout) findViewById(R.id.topright);
        tr.setOnDragListener(new MyDragListener());
        dropContainer = (RelativeLayout) findViewById(R.id.topright);

        // cView must exist before any drop arrives because the drop handler reads its zoom factor.
        cView = new CView(this);

        cView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        dropContainer.addView(cView);

    }
    float dragOffsetX;
    float dragOffsetY;

    /**
     * Axis-aligned shape kept as two corner points; drawing, size and bounds all come from mOrigin
     * and mTerminal, while mRc only records the last rectangle passed in.
     */
    public class Rect implements Shape {

        private PointF mOrigin;
        private PointF mTerminal;
        private RectF mRc;
        private Paint mPaint;
        private boolean _isSelected = false;
        @Override
        public void Selected (boolean selected){
            _isSelected = selected;
        }
        /**
         * Corners are stored as given, not reordered, so a terminal left of or above the origin
         * yields a negative getWidth or getHeight.
         */
        public Rect(PointF origin, PointF terminal, Paint paint) {
            mPaint = paint;

            setOrigin(origin.x, origin.y);
            setTerminal(terminal.x, terminal.y);
            mRc = new RectF(origin.x,origin.y,terminal.x,terminal.y);
        }

        public Rect(RectF rc, Paint paint) {
            mPaint = paint;

            setOrigin(rc.left, rc.top);
            setTerminal(rc.right, rc.bottom);
            mRc = rc;

        }


        @Override
        public void setOrigin(float x, float y) {
            mOrigin = new PointF(x,y);
        }

        @Override
        public void setTerminal(float x, float y) {
            mTerminal = new PointF(x, y);
        }

        /**
         * Replaces both corners at once; the move handler uses this to recentre the shape.
         */
        @Override
        public void setRect(RectF rectF) {
            setOrigin(rectF.left, rectF.top);
            setTerminal(rectF.right, rectF.bottom);
            mRc = rectF;
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawRect(mOrigin.x,mOrigin.y,mTerminal.x,mTerminal.y,mPaint);
        }

        @Override
        public float getWidth() {
            return mTerminal.x - mOrigin.x;
        }

        @Override
        public float getHeight() {
            return mTerminal.y - mOrigin.y;
        }

        @Override
        public RectF getRect() {
            return new RectF(mOrigin.x,mOrigin.y,mTerminal.x,mTerminal.y);
        }

        @Override
        public boolean isSelected(){
            return _isSelected;
        };

    }

    private float scale = 1.0f;
    private float lastScaleFactor = 0f;

    // Where the finger first  touches the screen
    private float startX = 0f;
    private float startY = 0f;

    // How much to translate the view
    private float dx = 0f;
    private float dy = 0f;
    private float prevDx = 0f;
    private float prevDy = 0f;
    /**
     * Gesture state written by both NewTouchListener and CView's touch handler; CView only moves a
     * shape while it reads DRAG.
     */
    private String mode = "NONE";

    /**
     * Pans a view through its translation with one finger and applies scale alongside, keeping the
     * offset between gestures in prevDx and prevDy.
     */
    private final class NewTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (scale >= MIN_ZOOM) {
                        mode = "DRAG";
                        // Subtracting the previous offset makes the pan resume where the last one
                        // ended: with prevDx 50 and a touch at x 200, startX is 150, and a move to
                        // 260 gives dx 110.
                        startX = event.getX() - prevDx;
                        startY = event.getY() - prevDy;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == "DRAG") {
                        dx = event.getX() - startX;
                        dy = event.getY() - startY;
                    }
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    mode = "ZOOM";
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    mode = "DRAG";
                    break;

                case MotionEvent.ACTION_UP:
                // Any unhandled action also ends the gesture and saves the offset for the next
                // ACTION_DOWN.
                default:
                    mode = "NONE";
                    prevDx = dx;
                    prevDy = dy;
                    break;
            }
            Log.d("mode", "" + mode);
            Log.d("scale", "" + scale);

            if ((mode == "DRAG" && scale >= MIN_ZOOM) || mode == "ZOOM") {
                view.getWidth();
                view.getWidth();
                view.getHeight();
                view.getHeight();

                applyScaleAndTranslation(view);
            }
            return true;
        }

        private void applyScaleAndTranslation(View view) {
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setTranslationX(dx);
            view.setTranslationY(dy);
        }


    }

    /**
     * Canvas that paints mShapes under a pinch zoom and turns touches into selection, dragging and
     * marker picks; touch coordinates are divided by mScaleFactor, so shapes keep unzoomed
     * positions.
     */
    public class CView extends View {
        public boolean _drawMarker = false;
        Context context;
        /**
         * Handle bounds of the last selected shape drawn in marker mode; the touch handler
         * hit-tests these, so they keep their last position until the next draw.
         */
        public RectF leftMarker;
        public RectF rightMarker;
        /**
         * Empty, "left" or "right"; while it is not empty the touch handler skips shape selection.
         */
        public String selectedMarker = "";
        private ScaleGestureDetector mScaleDetector;
        /**
         * Pinch zoom applied to the canvas in onDraw and divided out of touch and drop
         * coordinates; ScaleListener keeps it between 0.1 and 5.
         */
        private float mScaleFactor = 1.f;

        public CView(Context context) {
            super(context);
            super.setClickable(true);
            super.setFocusable(true);
            super.setFocusableInTouchMode(true);
            this.context = context;
            mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        }

        public CView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void DrawMarker(boolean b){
            _drawMarker = b;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Scaling between save and restore lets shapes draw in unzoomed coordinates without
            // the zoom reaching later drawing on this canvas.
            canvas.scale(mScaleFactor, mScaleFactor);
            Paint p = new Paint();
            p.setColor(Color.RED);
            for(Shape s : mShapes){
                s.draw(canvas);
                if (_drawMarker) {
                    if (s.isSelected()){
                        Paint px = new Paint();
                        px.setColor(Color.WHITE);
                        PorterDuffColorFilter filter =
                                new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        px.setColorFilter(filter);
                        RectF rect = s.getRect();
                        // Each handle is a 30-unit square centred on the middle of the left or
                        // right edge; for a shape (40,60)-(140,160) the left handle is
                        // (25,95)-(55,125) and the right is (125,95)-(155,125).
                        leftMarker = new RectF(rect.left - 15, rect.top + rect.height() / 2 - 15, rect.left + 15, rect.top + rect.height() / 2 + 15);
                        rightMarker = new RectF(rect.right - 15, rect.top + rect.height() / 2 - 15, rect.right + 15, rect.top + rect.height() / 2 + 15);
                        Bitmap mark = BitmapFactory.decodeResource(getResources(),
                                R.drawable.resize_horizontal24);
                        canvas.drawBitmap(mark, null, leftMarker, px);
                        canvas.drawBitmap(mark, null, rightMarker, px);
                    }
                }
            }
            canvas.restore();
        }

        float xPos;
        float yPos;
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            super.onTouchEvent(ev);
            // The scale detector sees every event, including those the switch ignores, so pinches
            // update mScaleFactor whatever the mode.
            mScaleDetector.onTouchEvent(ev);
            // Shapes are drawn scaled by the pinch, so touches are taken back to their coordinates.
            xPos = ev.getX() / mScaleFactor;
            yPos = ev.getY() / mScaleFactor;
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_UP: {
                    mode = "NONE";
                }
                // ACTION_UP returns before invalidate, so lifting the finger does not redraw.
                return true;
                case MotionEvent.ACTION_DOWN: {
                    mode = "DRAG";
                    if (mCurrentShape != null) {
                        oldShape = mCurrentShape;
                    }
                    // Markers are tested before shapes, and the right one is tested last, so it
                    // wins where both squares overlap.
                    if (_drawMarker) {
                        if (leftMarker!=null && rightMarker!=null) {
                            if (leftMarker.contains(xPos, yPos)) {
                                selectedMarker = "left";
                                Log.d("Selected", "Left Marker");
                            }
                            if (rightMarker.contains(xPos, yPos)) {
                                selectedMarker = "right";
                                Log.d("Selected", "Right Marker");
                            }
                        }
                    }
                    if (selectedMarker == "") {


                        // Every containing shape is flagged selected, but mCurrentShape ends as
                        // the last one in list order, the one drawn on top; a touch on empty space
                        // clears every flag.
                        for (Shape shape : mShapes) {
                            RectF rc = new RectF(shape.getRect());
                            if (rc.contains(xPos, yPos)) {
                                shape.Selected(true);
                                mCurrentShape = shape;
                                Log.d("Selected", shape.toString());
                            } else {
                                shape.Selected(false);
                            }
                        }
                    }
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    Log.d("Mode Resize", mode + " " + _resize + " " + mCurrentShape);
                    if (mode == "DRAG" && !_resize) {
                        if (mCurrentShape != null) {
                            if (mCurrentShape.isSelected()) {
                                RectF rect = mCurrentShape.getRect();
                                // Centres the shape on the finger and keeps its size: a 100 by 100
                                // shape with the finger at (200,300) becomes (150,250)-(250,350).
                                mCurrentShape.setRect(new RectF(xPos - mCurrentShape.getWidth() / 2, yPos - mCurrentShape.getHeight() / 2,
                                        xPos + mCurrentShape.getWidth() / 2, yPos + mCurrentShape.getHeight() / 2));
                            }
                        }
                    }
                    // In resize mode a move changes nothing but a log line.
                    if (mode == "DRAG" && _resize) {
                        Log.d("Shape Resizing",""+mCurrentShape);
                    }
                }
                break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger switches to ZOOM so moves stop dragging the shape during the
                    // pinch; lifting it sets NONE, so dragging resumes only after a fresh
                    // ACTION_DOWN.
                    mode = "ZOOM";
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    mode = "NONE";
                    break;
                default:
                    return true;
            }

            invalidate();
            return true;
        }

        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Factors multiply across callbacks: at 4.5 a step of 1.2 gives 5.4, which is
                // clamped to 5.
                mScaleFactor *= detector.getScaleFactor();

                // Don't let the object get too small or too large.
                mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));
                invalidate();
                return true;
            }
        }
    }


    CView cView;

}
