/*
 * Holds a segment between two points with a radius, and tests whether a point lies near the
 * segment within a fixed tolerance of √2/2.
 */
package com.midania.designcreator;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Pair;

public final class Line extends Pair<PointF, PointF>
{
	private final double tolerance;
	
	private float radius = 0;
	
	public Line(Line other)
	{
		// Copies the endpoints into new PointF objects, so moving one line's points leaves the
		// other's unchanged.
		super(new PointF(other.first.x, other.first.y), new PointF(other.second.x, other.second.y));

		tolerance = Math.sqrt(2) / 2;
		radius = other.getRadius();
	}
	
	public Line(PointF inA, PointF inB, float inRadius)
	{
		super(inA, inB);
		tolerance = Math.sqrt(2) / 2; // Fudge factor to slightly widen the segments
		radius = inRadius;
	}

	public boolean containsPoint(PointF point)
	{
		double segmentLength = Math.sqrt(Math.pow(first.x - second.x, 2) + Math.pow(first.y - second.y, 2));
		double startToPointDistance = Math.sqrt(Math.pow(point.x - first.x, 2) + Math.pow(point.y - first.y, 2));
		double endToPointDistance = Math.sqrt(Math.pow(point.x - second.x, 2) + Math.pow(point.y - second.y, 2));
		
		if(startToPointDistance <= tolerance)
			return true; // Near point A
		
		if(endToPointDistance <= tolerance)
			return true; // Near point B
		
		// Counts a point whose distances to both ends exceed the segment length by less than the
		// tolerance: for (0,0)-(4,0) and the point (2,1), √5 + √5 − 4 ≈ 0.47 < 0.71. The radius
		// plays no part in this test.
		if(Math.abs(segmentLength - startToPointDistance - endToPointDistance) < tolerance)
			return true; // Near segment
		
		return false;
	}

	public float getRadius()
	{
		return radius;
	}
	
	public RectF getRect()
	{
		RectF ret = new RectF(first.x, first.y, second.x, second.y);
		// Orders the corners so that left ≤ right and top ≤ bottom, whatever direction the line
		// runs.
		ret.sort();
		
		return ret;
	}
}
