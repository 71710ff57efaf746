/*
 * Extends a point with a sub-cell offset and a marked flag. The constructors and move keep the
 * offset as the part beyond the integer coordinates, toString writes "x,y:fx,fy:marked" and parse
 * reads that form back. equals and hashCode both cover all five values, hashCode by hashing the
 * string.
 */
package com.midania.designcreator;

import android.graphics.Point;
import android.graphics.PointF;

/**
 * Grid point that keeps a fractional offset within its cell.
 */
public final class GridCell extends Point {
    private float fractionX = 0;
    private float fractionY = 0;
    public boolean marked = false;

    private void setFractionX(float fractionX) {
        // A negative zero is stored as 0, so equal cells print and hash alike.
        this.fractionX = (fractionX == 0) ? 0 : fractionX;
    }

    private void setFractionY(float fractionY) {
        this.fractionY = (fractionY == 0) ? 0 : fractionY;
    }

    public static PointF fractionOf(float x, float y) {
        // Truncates toward zero, so a negative input gives a negative fraction: (2.75, -1.25)
        // gives (0.75, -0.25).
        return new PointF(x - (int)x, y - (int)y);
    }

    private float getFractionX() {
        return fractionX;
    }

    private float getFractionY() {
        return fractionY;
    }

    public static final GridCell parse(String str) {
        String[] mainSplits = str.split(":");
        // Needs exactly three colon-separated parts, with two comma-separated numbers in each of
        // the first two; any other shape, or text that is not a number, throws
        // NumberFormatException.
        if(mainSplits.length != 3) throw new NumberFormatException();
        String[] xySplits = mainSplits[0].split(",");
        if(xySplits.length != 2)  throw new NumberFormatException();
        int x = Integer.valueOf(xySplits[0]);
        int y = Integer.valueOf(xySplits[1]);
        String[] fractionSplits = mainSplits[1].split(",");
        if(fractionSplits.length != 2)  throw new NumberFormatException();
        float fx = Float.valueOf(fractionSplits[0]);
        float fy = Float.valueOf(fractionSplits[1]);
        GridCell res = new GridCell(x, y, new PointF(fx, fy));
        // Any text other than "true", ignoring case, reads as false.
        res.marked = Boolean.valueOf(mainSplits[2]);
        return res;
    }

    public GridCell(GridCell gridCell) {
        super(gridCell.x, gridCell.y);
        this.marked = gridCell.marked;
        this.fractionX = gridCell.fractionX;
        this.fractionY = gridCell.fractionY;
    }

    public GridCell(int x, int y, PointF fraction) {
        super(x, y);
        setFractionX(fraction.x);
        setFractionY(fraction.y);
    }

    public GridCell(int x, int y) {
        super(x, y);
    }

    public PointF getFraction() {
        return new PointF(getFractionX(), getFractionY());
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof GridCell)) return false;
        if(o == this) return true;
        GridCell fp = (GridCell)o;
        // super.equals compares x and y as Point does.
        return fractionX == fp.fractionX && fractionY == fp.fractionY && marked == fp.marked && super.equals(o);
    }

    public void move(float dx, float dy) {
        float newX = x + getFractionX() + dx;
        float newY = y + getFractionY() + dy;
        // Recombines the whole position and splits it again: at x 2, fraction 0.5 and dx 0.75 the
        // new x is 3.25, so x becomes 3 and the fraction 0.25. The cast truncates toward zero.
        x = (short) newX;
        y = (short) newY;
        setFractionX(newX -x);
        setFractionY(newY -y);
    }

    @Override
    public int hashCode() {
        // Hashing toString keeps hashCode in line with equals, since the string holds every value
        // that equals compares.
        return this.toString().hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(x) + "," +
                String.valueOf(y) + ":" +
                String.valueOf(getFractionX()) + "," +
                String.valueOf(getFractionY()) + ":" +
                String.valueOf(marked);
    }
}
