/*
 * Describes one rectangle, ellipse or line given by a start and an end point, draws it on a canvas
 * and tests rectangles and ellipses against a target rectangle. With strokeWidth zero a rectangle
 * or ellipse fills the box between the two points; with a nonzero width it becomes a band
 * strokeWidth squares wide running from start to end, built unrotated and then turned by the angle
 * of the start-to-end vector. Every setStartPoint and setEndPoint rebuilds hitRegion from the
 * current path, and intersects reads only that cached region. The type, fill mode and width
 * setters do not rebuild it, so they need to be set before the points.
 */
package com.midania.designcreator;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public final class DrawnShape {
    public enum ShapeType {RECTANGLE, ELLIPSE, LINE}
    public enum FillMode {BORDER, ALL}
    private ShapeType shapeType = ShapeType.RECTANGLE;
    private FillMode fillMode = FillMode.BORDER;
    private float strokeWidth = 0.0f;
    private PointF startPoint = new PointF();
    private PointF endPoint = new PointF();
    /**
     * Null while start equals end, in which case intersects returns false.
     */
    private Region hitRegion = null;

    /**
     * Approximates the oval inscribed in rectF with 100 points spaced evenly along its length,
     * maps them through the transformation and joins them into a closed polygon.
     */
    private final Path buildEllipsePath(Matrix transformation, RectF rectF) {
        Path ellipsePath = new Path();
        ellipsePath.addOval(rectF, Path.Direction.CW);
        int points_nr = 100;
        PathMeasure measure = new PathMeasure(ellipsePath, false);
        float pathLength = measure.getLength();
        // x, y for each sampled point
        float coordinates[] = new float[points_nr*2];
        for (int i = 0; i < points_nr; i++) {
            float pathPoint[] = new float[2];
            float pathTan[] = new float[2];
            // Distance along the outline for sample i; i stays below 100, so the start point is
            // not sampled a second time at the end.
            measure.getPosTan(i*pathLength/(float)points_nr, pathPoint, pathTan);
            coordinates[i*2] = pathPoint[0];
            coordinates[i*2+1] = pathPoint[1];
        }
        // Transform all points at once.
        transformation.mapPoints(coordinates);
        Path shapePath = new Path();
        shapePath.moveTo(coordinates[0], coordinates[1]);
        for (int i = 1; i < points_nr; i++)
            shapePath.lineTo(coordinates[i*2], coordinates[i*2+1]);
        shapePath.close();
        return shapePath;
    }

    private final Path buildRectPath(Matrix transformation, RectF rectF) {
        Path shapePath = new Path();
        // x, y for each of the four corners
        float coordinates[] = {
            rectF.left, rectF.top,
            rectF.right, rectF.top,
            rectF.right, rectF.bottom,
            rectF.left, rectF.bottom
        };
        // Transform all points at once.
        transformation.mapPoints(coordinates);
        // The path joins the corners after mapping, so the result is the rotated rectangle.
        shapePath.moveTo(coordinates[0], coordinates[1]);
        shapePath.lineTo(coordinates[2], coordinates[3]);
        shapePath.lineTo(coordinates[4], coordinates[5]);
        shapePath.lineTo(coordinates[6], coordinates[7]);
        shapePath.close();
        return shapePath;
    }

    private Path buildPath() {
        Path shapePath = new Path();
        if (shapeType == ShapeType.LINE) {
            // Equal points give an empty path.
            if (startPoint.x != endPoint.x || startPoint.y != endPoint.y) {
                shapePath.moveTo(startPoint.x, startPoint.y);
                shapePath.lineTo(endPoint.x, endPoint.y);
            }
            return shapePath;
        }
        // Without a width the shape is the axis-aligned box between the two points.
        if (strokeWidth == 0.0f) {
            switch (shapeType) {
                case ELLIPSE:
                    shapePath.addOval(getBounds(), Path.Direction.CW);
                    break;
                case RECTANGLE:
                    shapePath.addRect(getBounds(), Path.Direction.CW);
                    break;
            }
            return shapePath;
        }
        float dx = endPoint.x - startPoint.x;
        float dy = endPoint.y - startPoint.y;
        // Length of the band in pixels: a step of (3, 4) gives 5.
        int length = (int)Math.round(Math.sqrt(dx * dx + dy * dy));
        int width = (int)(strokeWidth*DesignView.getSquareSize());
        float angle;
        // atan covers only -90 to 90 degrees, so 180 is added when the vector points left: dx -3,
        // dy 0 gives 180; a vertical vector gets 90 or -90 by the sign of dy.
        if (dx != 0)
            angle = (float)Math.toDegrees(Math.atan(dy/dx)) + ((dx > 0) ? 0 : 180);
        else
            angle = (dy > 0) ? 90 : -90;
        // The band's top sits this far above the start point before rotation.
        int left = (int)(strokeWidth/2f)*DesignView.getSquareSize();
        // Half a square, applied depending on whether the width is even or odd
        float offset = 0.5f*DesignView.getSquareSize();
        // Example with strokeWidth 2 and a 20 pixel square: width 40, left 20, offset 10,
        // leftOffset 10 and topOffset 0, so the band spans y-20 to y+20 and pivots at (x+10,
        // y+10). Odd whole widths such as 1 or 3 get only topOffset 10, and widths whose remainder
        // by 2 is neither 0 nor 1, such as 2.5, get no offset.
        float leftOffset = (strokeWidth % 2f == 0f ? offset : 0f);
        float topOffset = (strokeWidth % 2f == 1f ? offset : 0f);
        RectF unrotated_rectF = new RectF(0, 0, length, width);
        unrotated_rectF.offsetTo(startPoint.x, startPoint.y - left);
        Matrix m = new Matrix();
        // Rotate around the start side of the rectangle.
        m.setRotate(angle,
                    unrotated_rectF.left + leftOffset + topOffset,
                    unrotated_rectF.centerY() + leftOffset);
        switch (shapeType) {
            case ELLIPSE:
                return buildEllipsePath(m, unrotated_rectF);
            case RECTANGLE:
                return buildRectPath(m, unrotated_rectF);
        }
        return shapePath;
    }

    private RectF getBounds() {
        RectF shapeRect = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
        // sort swaps coordinates where needed so left <= right and top <= bottom whichever corner
        // the drag started from.
        shapeRect.sort();
        return shapeRect;
    }

    private Region buildRegion() {
        Region region = null;
        if (!startPoint.equals(endPoint)) {
            RectF rect = new RectF();
            Path shapePath = buildPath();
            shapePath.computeBounds(rect, true);
            // The clip box is the path bounds grown by one square on each side, so the region
            // built from the path fits inside it.
            rect.inset(-DesignView.getSquareSize(), -DesignView.getSquareSize());
            region = new Region(Math.round(rect.left), Math.round(rect.top),
                    Math.round(rect.right), Math.round(rect.bottom));
            // setPath turns the filled path into a pixel region limited to the clip box.
            region.setPath(buildPath(), region);
        }
        return region;
    }

    public boolean intersects(Rect targetRect) {
        if (hitRegion == null)
            return false;
        switch (shapeType) {
            case RECTANGLE:
            case ELLIPSE:
                switch (fillMode) {
                    case BORDER:
                        // A zero width or one thicker than 2 counts as hit when the target
                        // overlaps the shape while the target grown by one pixel is not fully
                        // covered by it, so the outline passes through the target rather than the
                        // target lying wholly inside.
                        if (strokeWidth == 0.0f || strokeWidth > 2.0f) {
                            Region shapeWithin = new Region(targetRect);
                            Region shapeWithout = new Region(targetRect.left - 1,
                                                             targetRect.top - 1,
                                                             targetRect.right + 1,
                                                             targetRect.bottom + 1);
                            // op returns true when the resulting region is not empty.
                            return (shapeWithin.op(hitRegion, Region.Op.INTERSECT)) &&
                                   (shapeWithout.op(hitRegion, Region.Op.DIFFERENCE));
                        }
                        // Thin borders are tested like filled shapes.
                    case ALL:
                        // Shrinks the caller's rectangle in place to its center: a 10 by 10
                        // rectangle is inset by 4 on each side, leaving 2 by 2. The hit holds only
                        // when no part of that core lies outside the shape.
                        targetRect.inset(targetRect.width()/2 - 1, targetRect.height()/2 - 1);
                        Region shapeWithin = new Region(targetRect);
                        return !shapeWithin.op(hitRegion, Region.Op.DIFFERENCE);
                }
                return false;
        }
        return false;
    }

    public void draw(Canvas canvas, int drawColor) {
        if (startPoint.equals(endPoint))
            return;
        Paint paint = new Paint();
        paint.setColor(drawColor);
        switch (shapeType) {
            case ELLIPSE:
            case RECTANGLE:
                // ORs 0xA0 into the alpha byte, so a color given with zero alpha is drawn at alpha
                // 0xA0 while a fully opaque one stays opaque.
                paint.setColor(drawColor | 0xA0000000);
                switch (fillMode) {
                    case BORDER:
                        paint.setStyle(Paint.Style.STROKE);
                        // Border outlines use a fixed 10 pixel stroke, independent of strokeWidth.
                        paint.setStrokeWidth(10.0f);
                        canvas.drawPath(buildPath(), paint);
                        break;
                    case ALL:
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawPath(buildPath(), paint);
                        break;
                    default:
                        canvas.drawPath(buildPath(), paint);
                        break;
                }
                break;
            case LINE:
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                // Falls through to the shared drawPath with round ends and a pixel width of
                // strokeWidth squares.
                paint.setStrokeWidth(strokeWidth*DesignView.getSquareSize());
            default:
                canvas.drawPath(buildPath(), paint);
                break;
        }
    }

    public FillMode getFillMode() {
        return fillMode;
    }

    public PointF getStartPoint() {
        return startPoint;
    }

    public PointF getEndPoint() {
        return endPoint;
    }
    public ShapeType getShapeType() {
        return shapeType;
    }
    public float getStrokeWidth() {
        return strokeWidth;
    }
    /**
     * Both points become (0, 0), so hitRegion turns null and nothing is drawn until new points are
     * set.
     */
    public void reset() {
        setStartPoint(0, 0);
        setEndPoint(0, 0);
    }
    public void setFillMode(FillMode fillMode) {
        this.fillMode = fillMode;
    }
    public void setStartPoint(int x, int y) {
        startPoint.set(x,y);
        hitRegion = buildRegion();
    }
    public void setEndPoint(int x, int y) {
        endPoint.set(x,y);
        hitRegion = buildRegion();
    }
    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
    }
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
