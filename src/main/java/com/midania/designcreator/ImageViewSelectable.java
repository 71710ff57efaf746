/*
 * Lets the user drag a rectangle over the displayed image and reports it. Touch events set the
 * start and end corners, onDraw outlines the rectangle clipped to the image's on-screen bounds
 * once the pointer has moved, and on release the clipped rectangle goes to the registered
 * callback. reset clears the corners and also runs on configuration changes.
 */
package com.midania.designcreator;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ImageViewSelectable extends android.support.v7.widget.AppCompatImageView {
    /**
     * Corners of the drag in view pixels; the start may lie right of or below the end.
     */
    private int startX = 0;
    private int startY = 0;
    private int endX = 0;
    private int endY = 0;
    /**
     * Set by the first move of a gesture and cleared by the next press, so the outline stays drawn
     * after release.
     */
    private boolean selecting = false;

    private Paint paint;
    private SelectionCallback callback = null;

    public interface SelectionCallback {
        public void onSelected(Rect rect);
    }

    public ImageViewSelectable(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    /**
     * Locates the drawable from the image matrix scale, assuming the scaled image is centred.
     * Example: a 200x100 drawable at scale 1.5 in a 400x300 view is 300x150, with left (400-300)/2
     * = 50 and top (300-150)/2 = 75, giving Rect(50, 75, 350, 225).
     */
    public static Rect getImageBounds(ImageView imageView) {
        if (imageView == null || imageView.getDrawable() == null) {
            return new Rect();
        }
        float coords[] = new float[9];
        imageView.getImageMatrix().getValues(coords);
        final float scaleX = coords[Matrix.MSCALE_X];
        final float scaleY = coords[Matrix.MSCALE_Y];
        final Drawable d = imageView.getDrawable();
        final int origW = d.getIntrinsicWidth();
        final int origH = d.getIntrinsicHeight();
        final int actW = Math.round(origW * scaleX);
        final int actH = Math.round(origH * scaleY);
        final int imgViewW = imageView.getWidth();
        final int imgViewH = imageView.getHeight();
        final int top = (imgViewH - actH)/2;
        final int left = (imgViewW - actW)/2;
        return new Rect(left, top, left+actW, top+actH);
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(getContext().getResources().getColor(R.color.resize_line));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
    }

    /**
     * Reports an empty rect to the callback; selecting keeps its value.
     */
    public final void reset() {
        startX = 0;
        startY = 0;
        endX = 0;
        endY = 0;
        if (callback != null) {
            callback.onSelected(new Rect());
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        reset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (selecting) {
            Rect selectionRect = new Rect(Math.min(startX, endX), Math.min(startY, endY), Math.max(endX, startX), Math.max(endY, startY));
            // intersect shrinks the rectangle to its overlap with the image and returns false
            // without overlap, so nothing is drawn off the image.
            if (selectionRect.intersect(getImageBounds(this))) {
                canvas.drawRect(selectionRect, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
            if (callback != null) {
                Rect afterSelectionRect = new Rect(Math.min(startX, endX), Math.min(startY, endY), Math.max(endX, startX), Math.max(endY, startY));
                // A drag under 5 px wide or high counts as a tap and clears the selection; a drag
                // wholly off the image reports nothing.
                if (afterSelectionRect.width() < 5 || afterSelectionRect.height() < 5) {
                    reset();
                } else {
                    if (afterSelectionRect.intersect(getImageBounds(this))) {
                        callback.onSelected(afterSelectionRect);
                    }
                }
            }
            invalidate();
            break;
        case MotionEvent.ACTION_DOWN:
            // A new press hides the previous rectangle until the pointer moves, and a press
            // without a move is a tap.
            selecting = false;
            startX = (int)event.getX();
            startY = (int)event.getY();
            endX = startX;
            endY = startY;
            invalidate();
            break;
        case MotionEvent.ACTION_MOVE:
            int x = (int)event.getX();
            int y = (int)event.getY();
            // Redraw only on the first move or when the pointer moved more than 5 px
            if (!selecting ||
                Math.abs(x - endX) > 5 || Math.abs(y - endY) > 5) {
                endX = x;
                endY = y;
                invalidate();
            }
            selecting = true;
            break;
        }
        // Consuming every event, the down included, keeps this gesture's move and up events coming
        // to this view.
        return true;
    }

    public void setOnUpCallback(SelectionCallback cb) {
        callback = cb;
    }
}
