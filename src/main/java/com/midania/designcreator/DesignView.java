package com.midania.designcreator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class DesignView extends View
{
	/**
	 * Lower bound applied in ScaleListener.onScale; at 0.125 a cell is 0.125 * 32 = 4 pixels wide.
	 */
	static public float minZoom     = 0.125f;
	static public float defaultZoom = 1.0f;
	/**
	 * Kept in step with squareSize by setZoom and resetZoom; isGridShown and drawCells read it to
	 * hide the grid and icons at small scales.
	 */
	private static float zoom       = 1.0f;

	/**
	 * Clipboard contents shared by all instances; an origin of (-1, -1) means nothing usable is
	 * copied, which pasteSelection reports as an error.
	 */
	private static DesignState selection = new DesignState();
	
	/**
	 * Cell size in pixels at zoom 1.
	 */
	private static final int baseSquareSize = 32;
	/**
	 * Current cell size in pixels, always (int)(zoom * 32); at zoom 0.5 it is 16.
	 */
	private static int squareSize           = baseSquareSize;
	
	/**
	 * One paint per entry of getColorIds, in the same order, so ColorGroup and MiniMapTask can
	 * look a layer's paint up by its index.
	 */
	private static List<Paint> paintList = new ArrayList<>();
	
	private static Paint strokePaint = new Paint();
	private static Paint gridPaint   = new Paint();
	/**
	 * Draws the check mark that replaces the fill of marked cells.
	 */
	private static Paint crossPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private static Paint blankPaint;
	private static Paint textPaint;
	private static Paint borderPaint;
	private static Paint linePaint;
	private static Paint labelTextPaint;
	private static Paint labelBackgroundPaint;
	private static Paint labelBorderPaint;
	
	/**
	 * Text bounds of the widest expected label, measured in initPaints; labelRect sizes every
	 * label box from it.
	 */
	private static RectF labelBounds;
	
	/**
	 * Set on a single-finger ACTION_DOWN and cleared by any multi-pointer event, so single-finger
	 * events left over after a pinch are ignored until the next ACTION_DOWN.
	 */
	private static boolean touching;
	
	/**
	 * Scroll origin (0, 0) used at start-up, by resetZoom and as the first scrollOffset.
	 */
	private static final Pair<Integer, Integer> defaultScroll;
	
	/**
	 * Last pixel scroll position, kept static so that onAttachedToWindow can restore it when a new
	 * view is attached.
	 */
	private static Pair<Integer, Integer> scrollPosition;
	
	private Tool tool                    = Tool.MOVE;
	/**
	 * Line or shape being drawn in the selected color; the line and shape option fragments receive
	 * this object in setTool.
	 */
	private DrawnShape drawState          = new DrawnShape();
	/**
	 * Rectangle of the copy, cut or paste area, drawn in black.
	 */
	private DrawnShape selectState        = new DrawnShape();
	/**
	 * Collects every cell moved during one FILL_CELL gesture so that the gesture is undone as one
	 * action.
	 */
	private BatchAction fillHistory                = new BatchAction();
	/**
	 * Collects every completion toggle of one EDIT_COMPLETENESS gesture; like fillHistory it is
	 * replaced on each ACTION_DOWN.
	 */
	private DesignActionList completenessHistory = new DesignActionList();
	private       Boolean gridVisible   = true;
	private       Boolean colorsVisible = true;
	private       Boolean iconsVisible  = false;

	/**
	 * Set by edits and visibility changes and cleared only after a mini map reaches the screen;
	 * scheduleMiniMap starts a new render only while it is set.
	 */
	private boolean dirty        = true;
	/**
	 * Black or white chosen by contrastColor against the background, used for the ruler numbers.
	 */
	private int canvasColor      = Color.BLACK;
	
	private       DesignCreatorApplication app = null;
	private       ScaleGestureDetector scaleDetector = null;
	
	/**
	 * Grid column and row of the top-left visible cell, used by the corner labels and the mini-map
	 * viewport.
	 */
	private       Pair<Integer, Integer> scrollOffset = defaultScroll;
	/**
	 * A task that is never executed, so its status is not RUNNING and the first scheduleMiniMap
	 * call starts a fresh task.
	 */
	private      MiniMapTask miniMapTask = new MiniMapTask();
	
	static
	{
		blankPaint    = new Paint(0);
		textPaint     = new Paint(0);
		borderPaint   = new Paint(0);
		linePaint     = new Paint(0);
		labelTextPaint = new Paint();
		labelBackgroundPaint = new Paint();
		labelBorderPaint = new Paint();
		labelBounds = new RectF();
		
		touching = false;
		
		defaultScroll = Pair.create(0, 0);
		
		scrollPosition = defaultScroll;
	}
	
	/**
	 * The application context must be a DesignCreatorApplication, since the cast fails for any
	 * other type.
	 */
	public DesignView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		app = (DesignCreatorApplication) this.getContext().getApplicationContext();
		scaleDetector = new ScaleGestureDetector(this.getContext(), new ScaleListener());
	}
	
	/**
	 * Runs on ACTION_UP of DRAW_SHAPE: every visible unmarked cell whose pixel square intersects
	 * the drawn shape moves to the selected layer, and the moves are recorded as one BatchAction
	 * with an entry per source layer.
	 */
	private void moveSelection()
	{
		ArrayList<ColorGroup> pointList = getVisiblePoints();
		Iterator<ColorGroup> groups = pointList.iterator();
		PageStore designData = app.getDesignData();
		BatchAction history = new BatchAction();
		
		while (groups.hasNext())
		{
			ColorGroup group = groups.next();
			ArrayList<GridCell> movedPoints = new ArrayList<>();
			Iterator<GridCell> points = group.cells.iterator();
			
			while (points.hasNext())
			{
				try
				{
					GridCell point = points.next();
					// Cells marked as completed stay in their layer.
					if (point.marked) continue;
					
					Point fp = cellToPixel(point);
					// Pixel square of the cell, fractional offset included, tested against the
					// drawn shape.
					Rect bounds = new Rect(fp.x, fp.y, fp.x + squareSize, fp.y + squareSize);
					
					if (drawState.intersects(bounds))
					{
						// Layer lists are edited under the PageStore lock, the same lock that
						// drawCells and MiniMapTask hold while they read them.
						synchronized (designData)
						{
							designData.cellsByColor.get(group.layer).remove(point);
							designData.cellsByColor.get(DesignCreatorApplication.getSelectedColorId()).add(point);
						}
						
						movedPoints.add(point);
					}
				}
				catch (ConcurrentModificationException ignored) { }
			}
			
			// Layers that lost no cells add no entry.
			if (movedPoints.isEmpty() == false)
				history.add(DesignCreatorApplication.getSelectedColorId(), group.layer, movedPoints);
		}
		
		// An action is added only when something moved, so an empty shape leaves the undo history
		// unchanged.
		if (history.getItems().isEmpty() == false) app.addAction(history);
		
		drawState.reset();
		markDirty();
	}
	
	/**
	 * Linear scan over all layers that returns the first key whose list contains an equal cell; it
	 * returns 0, the empty layer, when none matches or the scan throws.
	 */
	private Integer layerOf(GridCell point) {
		try {
			for (Integer key : app.getDesignData().cellsByColor.keySet()) {
				if (app.getDesignData().cellsByColor.get(key).contains(point)) return key;
			}
		} catch (Exception e) {  }
		
		return 0;
	}
	
	private enum LabelCorner
	{
		TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT
	}
	
	/**
	 * Grows the measured label bounds outward by twice the border stroke plus 2 pixels on each
	 * side, which is 6 pixels with the 2-pixel stroke, then places the box 2 pixels inside the
	 * given corner.
	 */
	final private static RectF labelRect(Rect canvas, LabelCorner corner)
	{
		RectF rect = new RectF(labelBounds);
		
		rect.inset(-(labelBorderPaint.getStrokeWidth() * 2.0f + 2.0f), -(labelBorderPaint.getStrokeWidth() * 2.0f + 2.0f));
		
		switch (corner)
		{
			case TOP_LEFT:
				rect.offsetTo(canvas.left + 2, canvas.top + 2);
				break;
			case TOP_RIGHT:
				// The right and bottom labels show a single coordinate, so their width is half the
				// measured text width: 100 pixels of text gives a 50-pixel box.
				rect.set(0, 0, labelBounds.width() / 2, rect.height());
				rect.offsetTo(canvas.right - rect.width() - 2,
				              canvas.top + 2);
				break;
			case BOTTOM_LEFT:
				rect.set(0, 0, labelBounds.width() / 2, rect.height());
				rect.offsetTo(canvas.left + 2,
				              canvas.bottom - rect.height() - 2);
				break;
			default:
				break;
		}
		
		return rect;
	}
	
	// Draws a coordinate label in a corner of the visible area
	private static final void drawLabel(Canvas canvas, String text, Rect visible, LabelCorner corner)
	{
		// The background and border are both drawn as rounded rectangles with a 6-pixel radius,
		// border last so it stays on top.
		RectF box = labelRect(visible, corner);
		canvas.drawRoundRect(box, 6.0f, 6.0f, labelBackgroundPaint);
		canvas.drawRoundRect(box, 6.0f, 6.0f, labelBorderPaint);
		
		Rect textBounds = new Rect();
		labelTextPaint.getTextBounds(text, 0, text.length(), textBounds);
		// Subtracting the text-bounds centre from the box centre centres the glyphs themselves,
		// since drawText positions the baseline rather than the middle.
		canvas.drawText(text, (int) box.centerX() - textBounds.centerX(),
		                (int) box.centerY() - textBounds.centerY(), labelTextPaint);
	}
	
	/**
	 * fp is a grid position from snapPoint; its integer part selects column and row, and its
	 * fraction must equal the cell's fraction, so (3.5, 2.0) matches the cell x 3, y 2 with
	 * fraction (0.5, 0). It returns the first match in any layer, or null.
	 */
	private GridCell findPointAt(PointF fp)
	{
		int gx = (int) fp.x;
		int gy = (int) fp.y;
		PointF fract = GridCell.fractionOf(fp.x, fp.y);
		
		try {
			Iterator<Map.Entry<Integer, ArrayList<GridCell>>> entries = app.getDesignData().cellsByColor.entrySet().iterator();
			
			while (entries.hasNext()) {
				for (GridCell cell : entries.next().getValue()) {
					if (cell.x == gx && cell.y == gy && fract.equals(cell.getFraction()))
						return cell;
				}
			}
		} catch (Exception e) { }

		// No point found at specified location.
		return null;
	}
	
	/**
	 * Converts a whole column and row to the pixel top-left; at 32 pixels and no padding, (3, 2)
	 * becomes (96, 64).
	 */
	private final Point gridToPixel(int x, int y)
	{
		return new Point(x * squareSize + this.getPaddingLeft(),
		                 y * squareSize + this.getPaddingTop());
	}
	
	/**
	 * Scales before truncating, so half positions survive: 2.5 at 32 pixels becomes 80.
	 */
	private final Point gridToPixelFloat(float x, float y)
	{
		return new Point((int) (x * squareSize) + this.getPaddingLeft(),
		                 (int) (y * squareSize) + this.getPaddingTop());
	}
	
	/**
	 * Same as gridToPixelFloat for a cell, with the cell's fractional offset added to its column
	 * and row.
	 */
	private final Point cellToPixel(GridCell cell)
	{
		return new Point((int) (squareSize * (cell.x + cell.getFraction().x) + this.getPaddingLeft()),
		                 (int) (squareSize * (cell.y + cell.getFraction().y) + this.getPaddingTop()));
	}
	
	/**
	 * The grid is hidden below zoom 0.25, a cell of 8 pixels, even when the grid switch is on.
	 */
	private final boolean isGridShown()
	{
		return (gridVisible && (zoom >= 0.25));
	}
	
	/**
	 * In any clip mode other than COPY or CUT this pastes the stored selection at the top-left of
	 * selectState; in COPY or CUT it captures the cells and lines under selectState into the
	 * static selection, and CUT also empties them. Changes to the page are recorded as one
	 * DataAction holding snapshots before and after.
	 */
	private void pasteSelection()
	{
		PointF startPoint = selectState.getStartPoint();
		boolean needUndo          = false;
		DataAction action         = null;
		
		if ((ClipboardFragment.getClipMode() != ClipboardFragment.ClipMode.COPY)
			&& (ClipboardFragment.getClipMode() != ClipboardFragment.ClipMode.CUT))
		{
			// clearSelectionOrigin sets the origin to (-1, -1), which marks the clipboard as
			// empty.
			if (selection.getOriginX() == -1.0f && selection.getOriginY() == -1.0f)
			{
				DesignCreatorApplication.showToast(Gravity.CENTER, this.getContext().getString(R.string.error_copy));
				selection.clear();
			}
			else if (selection.getTool() != DesignCreatorApplication.getShape())
			{
				// A selection copied under another cell shape is refused, since cell positions and
				// fractions differ between shapes.
				DesignCreatorApplication.showToast(Gravity.CENTER, this.getContext().getString(R.string.error_copy_shape));
			}
			else
			{
				// The start point is in pixels; toGridPointF rounds it to the nearest half cell.
				PointF shapeOffset = toGridPointF(startPoint.x, startPoint.y);
				selection.moveTo(shapeOffset.x, shapeOffset.y);
				
				// Snapshot of the whole page before any change, used as the undo state.
				PageStore dataBackup = new PageStore(app.getDesignData());
				
				// Remove lines inside the paste area
				RectF boundingBox = new RectF(shapeOffset.x, shapeOffset.y,
				                              shapeOffset.x + selection.getColumns(), shapeOffset.y + selection.getRows());
				
				// Lines lying wholly inside the paste area are removed so that the pasted lines
				// take their place.
				for (Map.Entry<Integer, ArrayList<Line>> entry : app.getDesignData().linesByColor.entrySet())
				{
					Iterator<Line> itr = entry.getValue().iterator();
					while (itr.hasNext())
						if (boundingBox.contains(itr.next().getRect()))
						{
							itr.remove();
							needUndo = true;
						}
				}

				// Read brushes
				Map<Integer, Bitmap> bitmaps = DesignCreatorApplication.getColorBitmaps();
				Map<Integer, Bitmap> oldBitmaps = new HashMap<>();
				Map<Integer, ArrayList<GridCell>> shapes = new HashMap<>();
				
				// Each key larger than the running offset sets it to key + 1, so with keys visited
				// in the order 5, 3, 9 the offset goes 0 → 6 → 6 → 10.
				Integer keyOffset = 0;
				for (Integer key : bitmaps.keySet())
					if (key.intValue() > keyOffset.intValue())
						keyOffset = key.intValue() + 1;
				
				// Append shapes
				for (Map.Entry<Integer, ArrayList<GridCell>> entry : selection.getShapes().entrySet())
				{
					Integer key = entry.getKey();
					
					// Layers that carry their own brush bitmap are moved to a shifted key, keeping
					// them apart from existing palette keys; plain-color layers keep their key,
					// which is also their color.
					if (selection.getBitmaps().containsKey(key))
					{
						Integer newKey = key.intValue() + keyOffset.intValue();
						oldBitmaps.put(newKey, selection.getBitmaps().get(key));
						shapes.put(newKey, entry.getValue());
					}
					else
					{
						shapes.put(key, entry.getValue());
					}
				}
				
				// Does the brush already exist?
				for (Map.Entry<Integer, Bitmap> existing : bitmaps.entrySet())
				{
					// When a pasted bitmap equals an existing palette bitmap under sameAs, the
					// pasted layer takes over the existing key instead of adding a duplicate
					// brush; break stops after the first match for each existing brush.
					Bitmap oldBitmap = existing.getValue();
					Iterator<Map.Entry<Integer, Bitmap>> itr = oldBitmaps.entrySet().iterator();
					
					while (itr.hasNext())
					{
						Map.Entry<Integer, Bitmap> e = itr.next();
						Bitmap newBitmap = e.getValue();
						
						if (oldBitmap.sameAs(newBitmap))
						{
							// Exchange keys
							Integer key = existing.getKey();
							Integer newKey = e.getKey();
							
							oldBitmaps.put(key, oldBitmaps.remove(newKey));
							shapes.put(key, shapes.remove(newKey));

							break;
						}
					}
				}
		
				// Add new brushes
				Set<Integer> allKeys = new HashSet<>();
				// Keys used by pasted cells or lines that are not yet in the palette become new
				// colors; bitmaps are saved only for the keys that have one.
				allKeys.addAll(shapes.keySet());
				allKeys.addAll(selection.getPairs().keySet());
				allKeys.removeAll(DesignCreatorApplication.getColorIds());
				
				if (allKeys.isEmpty() == false)
				{
					for (Integer key : allKeys)
					{
						if (oldBitmaps.containsKey(key))
							PaletteColor.saveBitmap(key, oldBitmaps.get(key));
					}
					
					// paintList must be rebuilt after new colors arrive so its indices match
					// getColorIds again.
					app.addColors(new ArrayList<>(allKeys));
					rebuildPaints();
				}
				
				// Paste shapes
				for (Integer key : shapes.keySet())
				{
					for (GridCell cell : shapes.get(key))
					{
						// A pasted cell lands only where a cell already exists at that grid
						// position: that cell is taken out of its layer and a copy of the
						// clipboard cell is added, so the clipboard stays reusable.
						GridCell replaced = moveCellTarget(new PointF(cell.x + cell.getFraction().x, cell.y + cell.getFraction().y));
						
						if (replaced != null)
						{
							if (app.getDesignData().cellsByColor.containsKey(key) == false) app.getDesignData().cellsByColor.put(key, new ArrayList<GridCell>());
							app.getDesignData().cellsByColor.get(key).add(new GridCell(cell));
							
							needUndo = true;
						}
					}
				}

				// Paste pairs
				RectF border = new RectF(0, 0,
			                             DesignCreatorApplication.getGridWidthValue(), DesignCreatorApplication.getGridHeight());
						
				Map<Integer, ArrayList<Line>> pairs = selection.getPairs();
				for (Integer key : pairs.keySet())
				{
					for (Line line : pairs.get(key))
					{
						// Pasted lines are kept only when their bounds lie wholly inside the grid,
						// from 0 up to its width and height.
						if (border.contains(line.getRect()))
						{
							if (app.getDesignData().linesByColor.containsKey(key) == false) app.getDesignData().linesByColor.put(key, new ArrayList<Line>());
							
							app.getDesignData().linesByColor.get(key).add(new Line(line));
							needUndo = true;
						}
					}
				}
				
				if (needUndo)
				{
					// The keys of newly added colors go into the action together with both
					// snapshots.
					action = new DataAction(dataBackup, new PageStore(app.getDesignData()), new ArrayList<Integer>(allKeys));
					app.addAction(action);
				}
			}
		}
		else
		{
			// Starting at the grid size lets the minimum over the selected cells give the top-left
			// corner: cells at x 4 and 7 leave offsets.x at 4.
			PointF offsets = new PointF(DesignCreatorApplication.getGridWidthValue(), DesignCreatorApplication.getGridHeight());
			PointF copiedPoint = toGridPointF(startPoint.x, startPoint.y);
			
			// The selection rectangle is switched to full fill before its end point is read.
			selectState.setFillMode(DrawnShape.FillMode.ALL);
			PointF endPoint = selectState.getEndPoint();
			PointF dragPoint = toGridPointF(endPoint.x, endPoint.y);
			
			selection.clear();
			
			RectF copyArea = new RectF(copiedPoint.x, copiedPoint.y,
			                           dragPoint.x, dragPoint.y);
			// Sorting makes width and height positive whichever way the finger was dragged.
			copyArea.sort();
			
			PageStore dataBackup = null;
			// Only CUT changes the page, so only CUT needs an undo snapshot; needUndo stays false
			// in COPY.
			if (ClipboardFragment.getClipMode() == ClipboardFragment.ClipMode.CUT)
				dataBackup = new PageStore(app.getDesignData());
			
			// Cut cells go to the empty layer
			Integer emptyLayer = 0;
			
			ArrayList<ColorGroup> pointList = getVisiblePoints();
			for (ColorGroup group : pointList)
			{
				for (GridCell cell : group.cells)
				{
					Point fp = cellToPixel(cell);
					Rect bounds = new Rect(fp.x, fp.y, fp.x + squareSize, fp.y + squareSize);
					
					// Cells are selected by the intersection of their pixel square with the
					// selection rectangle.
					if (selectState.intersects(bounds))
					{
						selection.addShape(group.layer, cell);
						offsets.x = Math.min(offsets.x, cell.x);
						offsets.y = Math.min(offsets.y, cell.y);
						
						if (ClipboardFragment.getClipMode() == ClipboardFragment.ClipMode.CUT)
						{
							// A cut cell is taken out of its layer and appended to layer 0, so the
							// position remains as an empty cell.
							GridCell removed = moveCellTarget(new PointF(cell.x + cell.getFraction().x,
							                                             cell.y + cell.getFraction().y));
							
							if (removed != null)
							{
								app.getDesignData().cellsByColor.get(emptyLayer).add(removed);
								needUndo = true;
							}
						}
					}
				}
			}
			
			// Откорректировать смещение для гексагонов, если оно нечетное
			float shapeShift = 0.0f;
			// With offsets.x 5, 5 % 2 is 1, so a hexagon selection starts half a row lower at y +
			// 0.5.
			if ((DesignCreatorApplication.getShape() == DesignCreatorApplication.Shape.HEXAGON)
			    && ((offsets.x % 2) == 1.0f))
				shapeShift = 0.5f;
			 
			// Columns and rows are truncated from the sorted copy area.
			selection.start(offsets.x, offsets.y + shapeShift,
			                (int) copyArea.width(), (int) copyArea.height(),
			                DesignCreatorApplication.getShape());
					
			for (Integer key : app.getDesignData().linesByColor.keySet())
			{
				Iterator<Line> itr = app.getDesignData().linesByColor.get(key).iterator();
				while (itr.hasNext())
				{
					Line pair = itr.next();
					// Only lines lying wholly inside the copy area are copied; CUT also removes
					// them through the iterator, which is the only way to delete from this list
					// during the loop.
					if (copyArea.contains(pair.getRect()))
					{
						selection.addPair(key, pair);
						if (ClipboardFragment.getClipMode() == ClipboardFragment.ClipMode.CUT)
						{
							itr.remove();
							needUndo = true;
						}
					}
				}
			}
			
			if (needUndo)
			{
				action = new DataAction(dataBackup, new PageStore(app.getDesignData()), null);
				app.addAction(action);
			}
		}
		
		// The rectangle is cleared after every release, whatever the mode did.
		selectState.reset();
		invalidate();
	}
	
	/*! Завершить рисование линии */
	private void finishLine()
	{
		// Only acts when the in-progress shape is a line; ERASE_LINE removes the first line
		// containing the snapped start point, other modes add a new line in the selected layer.
		if (drawState.getShapeType() != DrawnShape.ShapeType.LINE) return;
		
		if (LineOptionsFragment.getLineMode() == LineOptionsFragment.LineMode.ERASE_LINE)
		{
			// Only the start point counts when erasing, so a tap on a line is enough.
			PointF point = snapPoint(drawState.getStartPoint().x, drawState.getStartPoint().y);
			
			Map<Integer, ArrayList<Line>> data = app.getDesignData().linesByColor;
			
			for (Integer key : data.keySet())
			{
				for (Line pair : data.get(key))
				{
					if (pair.containsPoint(point))
					{
						// The method returns right after removing, so the for-each loop never
						// advances over the list it just changed.
						data.get(key).remove(pair);
						
						app.addAction(new DesignAction(key, pair, DesignAction.ActionKind.REMOVE));
						
						drawState.reset();
						markDirty();
						return;
					}
				}
			}
		}
		else if (DesignCreatorApplication.getSelectedColorId().intValue() != 0)
		{
			// Layer 0 is the empty layer, so nothing is drawn while it is selected.
			PointF start = snapPoint(drawState.getStartPoint().x, drawState.getStartPoint().y);
			PointF end = snapPoint(drawState.getEndPoint().x, drawState.getEndPoint().y);
			Integer layer = DesignCreatorApplication.getSelectedColorId();
			
			// Snapped endpoints get 0.5 added so that the line runs between cell centres: snapped
			// (2, 3) becomes (2.5, 3.5).
			Line p = new Line(new PointF(start.x + 0.5f, start.y + 0.5f), new PointF(end.x + 0.5f, end.y + 0.5f), drawState.getStrokeWidth());
			
			// Expects the selected layer's line list to exist already.
			app.getDesignData().linesByColor.get(layer).add(p);
			app.addAction(new DesignAction(layer, p, DesignAction.ActionKind.ADD));
			
			drawState.reset();
			markDirty();
		}
	}
	
	/**
	 * Visible cells of one layer together with the paint to draw them with; getVisiblePoints
	 * builds them.
	 */
	public final class ColorGroup
	{
		public Integer layer;
		public Paint paint;
		public ArrayList<GridCell> cells;

		/**
		 * index is the layer's position in getColorIds, used to pick its paint from paintList.
		 */
		public ColorGroup(Integer layer, int index)
		{
			this.paint = blankPaint;
			this.cells = new ArrayList<>();
			
			this.layer = layer;

			boolean isVisible = DesignView.this.app.isEntryLocked(layer);
			boolean isNotEmptyLayer = (layer.intValue() != 0);
			
			// The layer's own paint is used only with colors shown, isEntryLocked true and a
			// non-zero layer; otherwise, or when the index is past paintList, the white blank
			// paint stays.
			if (colorsVisible && isVisible && isNotEmptyLayer)
			{
				try { this.paint = paintList.get(index); }
				catch (IndexOutOfBoundsException e) {  }
			}
		}
	}

	/**
	 * Static setup of the shared paints; it has to run before the first draw, since drawCells,
	 * drawLines and drawLabel use these paints as configured here.
	 */
	public static void initPaints(Context context)
	{
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeWidth(1.0f);
		
		crossPaint.setAntiAlias(true);
		crossPaint.setStyle(Paint.Style.STROKE);
		crossPaint.setStrokeCap(Paint.Cap.ROUND);
		
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		
		borderPaint.setColor(Color.YELLOW);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2.0f);
		
		blankPaint.setStyle(Paint.Style.FILL);
		blankPaint.setColor(Color.WHITE);
		
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(22.0f);
		textPaint.setAntiAlias(true);
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Label text is 12 density-independent pixels, converted for the screen density.
		float fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, dm);
		labelTextPaint.setColor(Color.RED);
		labelTextPaint.setTextSize(fontSize);
		labelTextPaint.setAntiAlias(true);
		
		Rect bounds = new Rect();
		// The 13-character sample is the widest label expected, four digits per coordinate, so
		// every label box is sized from it.
		labelTextPaint.getTextBounds("x:9999 y:9999", 0, 13, bounds);
		labelBounds.set(bounds);
		
		labelBackgroundPaint.setStyle(Paint.Style.FILL);
		labelBackgroundPaint.setColor(Color.WHITE);
		
		labelBorderPaint.setStyle(Paint.Style.STROKE);
		labelBorderPaint.setStrokeWidth(2.0f);
		labelBorderPaint.setColor(Color.RED);
		labelBorderPaint.setAntiAlias(true);
	}
	
	/**
	 * Rebuilds paintList with one paint per color id; it has to run again whenever squareSize or
	 * the palette changes, as in setZoom, pasteSelection and onAttachedToWindow.
	 */
	private final void rebuildPaints()
	{
		paintList.clear();
		
		final List<Integer> colors = Collections.unmodifiableList(DesignCreatorApplication.getColorIds());
		// Brush textures are drawn at base size, so they scale with the cell: at squareSize 16 the
		// multiplier is 16 / 32 = 0.5.
		float multiplier = (float) squareSize / (float) baseSquareSize;
		Matrix matrix = new Matrix();
		matrix.setScale(multiplier, multiplier);
		
		// Shifting by the padding aligns texture tiles with the cells, which start after the
		// padding.
		matrix.postTranslate(this.getPaddingLeft(), this.getPaddingTop());
		
		for (int i = 0; i < colors.size(); i++)
		{
			Paint p = new Paint(0);

			// The bitmap is fetched by palette index, matching the order of the color ids.
			Bitmap bitmap = DesignCreatorApplication.getPaletteBitmap(i);
			
			if (bitmap != null)
			{
				BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
						
				shader.setLocalMatrix(matrix);
				p.setShader(shader);
				
				// The centre pixel stands in as the paint's plain color, which the check mark and
				// the mini map read through getColor.
				p.setColor(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
			}
			else
			{
				// Layer keys are themselves ARGB colors, so a key doubles as its fill color.
				p.setStyle(Paint.Style.FILL);
				p.setColor(colors.get(i).intValue());
			}
			
			paintList.add(p);
		}
	}
		
	/**
	 * onScaleBegin fixes the grid cell under the pinch focus; onScale then multiplies the zoom by
	 * the gesture's factor with minZoom as the only bound, and setZoom keeps the focus cell at the
	 * same spot on screen.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		private Point focus = null;
		
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			float scale = Math.max(DesignView.minZoom, DesignView.zoom * detector.getScaleFactor());
			
			setZoom(scale, focus);
			return true;
		}
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			// Get focus at canvas in grid position
			PointF fl = snapPoint(detector.getFocusX(), detector.getFocusY());
			// The half-cell snapped focus is truncated to a whole cell.
			focus = new Point((int) fl.x, (int) fl.y);
			return true;
		}
	}
	
	/**
	 * Makes the tapped layer the selected color and tells a DesignToolsFragment shown in the
	 * container, if any.
	 */
	private void pickColor(Integer layer)
	{
		DesignCreatorApplication.setSelectedColorId(layer);
		
		FragmentManager fm = ((FragmentActivity) this.getContext()).getSupportFragmentManager();
		try
		{
			Fragment fragment = fm.findFragmentById(R.id.container);
			if (fragment instanceof DesignToolsFragment)
				((DesignToolsFragment)fragment).onColorPicked(DesignCreatorApplication.getSelectedColorId());
		}
		catch (NullPointerException e) { }
	}
	
	/**
	 * Truncates the half-cell result, so 1.5 becomes 1.
	 */
	private final Point toGridPoint(float x, float y)
	{
		PointF pf = toGridPointF(x, y);
		return new Point((int)pf.x, (int)pf.y);
	}
	
	private final PointF toGridPointF(float x, float y)
	{
		// Rounds to the nearest half cell: x 50, no padding, 32-pixel cells gives 2 * 50 / 32 =
		// 3.125, rounded to 3, halved to 1.5.
		float gridX = (float) Math.round(2 * (x - this.getPaddingLeft()) / (float) squareSize) / 2.0f;
		float gridY = (float) Math.round(2 * (y - this.getPaddingTop()) / (float) squareSize) / 2.0f;
		
		return new PointF(gridX, gridY);
	}
	
	/**
	 * Maps a pixel position to a grid position for the current cell shape. It starts from
	 * toGridPoint and measures the offset inside that cell in cell units, which can be negative
	 * since toGridPoint rounds; each shape then applies half-plane tests on that offset to move to
	 * a neighbouring half or whole position.
	 */
	private final PointF snapPoint(float x, float y)
	{
		Point p = toGridPoint(x, y);
		float gridX = p.x;
		float gridY = p.y;
		// x 60 with 32-pixel cells gives 1.875 cells; toGridPoint returned 2, so shiftX is -0.125.
		float shiftX = (x - this.getPaddingLeft()) / squareSize - gridX;
		float shiftY = (y - this.getPaddingTop()) / squareSize - gridY;
		
		// Squares and circles keep the position from toGridPoint unchanged.
		switch (DesignCreatorApplication.getShape())
		{
			case HEXAGON:
				if ((gridX % 2) == 0.0f)
				{
					if ((shiftX < 0.16666666666666666) && (shiftY < 0.25) &&
						shiftX * -0.25 - shiftY * 0.16666666666666666 + 0.041666666666666664 > 0.0)
					{ gridX -= 1.0f; gridY -= 0.5f; }
					if ((shiftX > 0.8333333333333334) && (shiftY < 0.25) &&
						shiftX * 0.25 - shiftY * 0.16666666666666663 - 0.20833333333333334 > 0.0)
					{ gridX += 1.0f; gridY -= 0.5f; }
					if ((shiftX > 0.8333333333333334) && (shiftY > 0.75) &&
						0.25 * shiftX + shiftY * 0.16666666666666663 + 0.625 - 1.0 > 0.0)
					{ gridX += 1.0f; gridY += 0.5f; }
					if ((shiftX < 0.16666666666666666) && (shiftY > 0.75) &&
						shiftX * -0.25 + shiftY * 0.16666666666666666 - 0.125 > 0.0)
					{ gridX -= 1.0f; gridY += 0.5f; }
				}
				else
				{
					if (shiftY >= 0.5) gridY += 0.5f;
					else gridY -= 0.5f;
					
					if (shiftX < 0.16666666666666666 && shiftY < 0.5)
					{
						if ((shiftX - 0.16666666666666666) * -0.25 + (shiftY - 0.5) * 0.16666666666666666 > 0.0)
						{ gridX -= 1.0f; gridY += 0.5f; }
					}
					if (shiftX > 0.8333333333333334 && shiftY < 0.5)
					{
						if ((shiftX - 1.0f) * 0.25 - (shiftY - 0.25) * -0.16666666666666663 > 0.0)
						{ gridX += 1.0f; gridY += 0.5f; }
					}
					if (shiftX > 0.8333333333333334 && shiftY > 0.5)
					{
						if ((shiftX - 0.8333333333333334) * 0.25 - (shiftY - 0.5) * 0.16666666666666663 > 0.0)
						{ gridX += 1.0f; gridY -= 0.5f; }
					}
					if (shiftX < 0.16666666666666666 && shiftY > 0.5)
					{
						if (shiftX * -0.25 - (shiftY - 0.75) * 0.16666666666666666 > 0.0)
						{ gridX -= 1.0f; gridY -= 0.5f; }
					}
				}
				break;
			case RHOMBUS:
				// With offset (0.1, 0.1) the first test gives -0.05 - 0.05 + 0.25 = 0.15 > 0, so
				// the position moves by -0.5 in both axes.
				if (shiftX < 0.5
				    && shiftY < 0.5
				    && shiftX * -0.5 - shiftY * 0.5 + 0.25 > 0.0)
				{ gridX -= 0.5f; gridY -= 0.5f; }
				if (shiftX > 0.5
				    && shiftY < 0.5
				    && shiftX * 0.5 - shiftY * 0.5 - 0.25 > 0.0)
				{ gridX += 0.5f; gridY -= 0.5f; }
				if (shiftX > 0.5
				    && shiftY > 0.5
				    && shiftX * 0.5 + shiftY * 0.5 - 0.75 > 0.0)
				{ gridX += 0.5f; gridY += 0.5f; }
				if (shiftX < 0.5
				    && shiftY > 0.5
				    && shiftX * -0.5 + shiftY * 0.5 - 0.25 > 0.0)
				{ gridX -= 0.5f; gridY += 0.5f; }
				break;
			case TRIANGLE:
				if ((gridY % 2) == 0.0f)
				{
					if (shiftX < 0.5)
					{
						if ((-shiftX + shiftY * 0.5) > 0.0)
							gridX -= 0.5f;
					}
					else if ((shiftX + shiftY * 0.5 - 1.0) > 0.0)
						gridX += 0.5f;
				}
				else
				{
					if (shiftX < 0.5)
					{
						if ((-shiftX - shiftY * 0.5 + 0.5) > 0.0)
							gridX -= 0.5f;
					}
					else if ((shiftX - shiftY * 0.5 - 0.5) > 0.0)
						gridX += 0.5f;
				}
				break;
			default:
				break;
		}
		
		int maxW = DesignCreatorApplication.getGridWidthValue() - 1;
		int maxH = DesignCreatorApplication.getGridHeight() - 1;
		
		// When an adjustment leaves the grid, the unadjusted position is used instead, and the
		// clamp keeps it within 0 to width - 1 and 0 to height - 1.
		if (gridX < 0.0f || gridY < 0.0f || gridX > maxW || gridY > maxH)
		{
			gridX = p.x;
			gridY = p.y;
		}
		
		return new PointF(clamp(gridX, 0.0f, maxW), clamp(gridY, 0.0f, maxH));
	}
	
	// Finds the cell at the given grid position and removes it from its layer
	private GridCell moveCellTarget(PointF pf)
	{
		// Returns the removed cell, or null when no cell matches the whole and fractional parts of
		// pf.
		int x = (int) pf.x;
		int y = (int) pf.y;
		PointF dt = GridCell.fractionOf(pf.x, pf.y);

		try {
			for (Map.Entry<Integer, ArrayList<GridCell>> e : app.getDesignData().cellsByColor.entrySet()) {
				for (GridCell cell : e.getValue()) {
					if (cell.x == x && cell.y == y &&
					    dt.equals(cell.getFraction())) {
						// The method returns straight after the removal, so the for-each never
						// advances over the changed list.
						e.getValue().remove(cell);
						return cell;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// No point found at specified location.
		return null;
	}
	
	/**
	 * Only resets the static values; paints and layout keep their old size until rebuildPaints and
	 * a new layout run.
	 */
	public static void resetZoom()
	{
		squareSize = baseSquareSize;
		scrollPosition = defaultScroll;
		zoom = defaultZoom;
	}
	
	public static Paint getLinePaint()
	{
		return linePaint;
	}
	
	public static List<Paint> getPaintList()
	{
		return paintList;
	}
	
	/**
	 * Returns a new Pair built from the stored values.
	 */
	public static Pair<Integer, Integer> getScrollPosition()
	{
		return new Pair<>(scrollPosition.first, scrollPosition.second);
	}
	
	public static int getSquareSize()
	{
		return squareSize;
	}
	
	public static Paint getStrokePaint()
	{
		return strokePaint;
	}
	
	public static int getSquareSizeBase()
	{
		return baseSquareSize;
	}
	
	/**
	 * Groups cells by layer in getColorIds order, keeping only cells whose whole-cell square meets
	 * the visible rectangle, which is widened by one cell on each side and by the action bar
	 * height at the bottom; layers with no visible cells are left out.
	 */
	private ArrayList<ColorGroup> getVisiblePoints()
	{
		ArrayList<ColorGroup> result = new ArrayList<>();
		Iterator<Integer> colors = Collections.unmodifiableList(DesignCreatorApplication.getColorIds()).iterator();
		
		Rect visible = new Rect();
		this.getLocalVisibleRect(visible);
		// A negative inset widens the rectangle, so cells partly off screen are drawn too.
		visible.inset(-squareSize, -squareSize);
		
		try
		{
			// Without an action bar the NullPointerException is caught and the rectangle is left
			// as it is.
			int barHeight = ((AppCompatActivity) this.getContext()).getSupportActionBar().getHeight();
			visible.bottom += barHeight;
		}
		catch (NullPointerException e) { }
		
		// Cells are read from a PageStore built from the current data rather than from the live
		// page.
		PageStore designData = new PageStore(app.getDesignData());
		int index = 0;
		
		while (colors.hasNext())
		{
			Integer key = colors.next();
			
			try
			{
				List<GridCell> cells = Collections.unmodifiableList(designData.cellsByColor.get(key));
				ArrayList<GridCell> visibleCells = new ArrayList<>();
				
				for (GridCell cell : cells)
				{
					int left = this.getPaddingLeft() + squareSize * cell.x;
					int top = this.getPaddingTop() + squareSize * cell.y;
					
					if (visible.intersects(left, top, squareSize + left, squareSize + top))
						visibleCells.add(cell);
				}
				
				if (!visibleCells.isEmpty())
				{
					ColorGroup group = new ColorGroup(key, index);
					group.cells = visibleCells;
					result.add(group);
				}
				
				// The index advances for every listed layer, including layers without visible
				// cells, so it stays aligned with paintList.
				index++;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Appends the outline of one cell in the current shape to path; rect is the cell's pixel
	 * square, and left, top and cellSize describe the grid, which the triangle case needs to find
	 * the row parity and whether the cell sits on a whole column.
	 */
	public static final void addShape(Rect rect, Path path, int left, int top, int cellSize)
	{
		switch (DesignCreatorApplication.getShape())
		{
			case SQUARE:
				path.addRect(rect.left, rect.top, rect.right, rect.bottom, Path.Direction.CW);
				break;
			case CIRCLE:
				path.addCircle(rect.centerX(), rect.centerY(), rect.width() / 2, Path.Direction.CW);
				break;
			case TRIANGLE:
			{
				// Row index of the cell, for the parity test below.
				int row = (rect.top - top) / cellSize;
				// A whole-column cell has its left edge on a multiple of the cell size.
				boolean aligned = ((rect.left - left) % cellSize) == 0;
				
				// Base and apex rows of the triangle
				Pair<Integer, Integer> edges;
				// In even rows the base starts at the bottom; whole-column cells then flip this,
				// so row 0 with fraction x 0 gets its base at the top, pointing down.
				if (row % 2 == 0)
					edges = new Pair<>(rect.bottom, rect.top);
				else
					edges = new Pair<>(rect.top, rect.bottom);
				
				if (aligned)
					edges = new Pair<>(edges.second, edges.first);
				
				path.moveTo(rect.left, edges.first.intValue());
				path.lineTo(rect.right, edges.first.intValue());
				path.lineTo(rect.centerX(), edges.second.intValue());
				path.close();
				break;
			}
			case RHOMBUS:
				path.moveTo(rect.left, rect.centerY());
				path.lineTo(rect.centerX(), rect.top);
				path.lineTo(rect.right, rect.centerY());
				path.lineTo(rect.centerX(), rect.bottom);
				path.close();
				break;
			case HEXAGON:
			{
				// The hexagon reaches a sixth of the width past each side: at width 32 the step is
				// 5, so the points sit 5 pixels outside the square and the top edge runs from left
				// + 5 to right - 5.
				int step = rect.width() / 6;
				int hexLeft = rect.left - step;
				int hexRight = rect.right + step;
				path.moveTo(hexLeft, rect.centerY());
				
				int edge = step * 2;
				float topLeft = hexLeft + edge;
				path.lineTo(topLeft, rect.top);
				float topRight = hexRight - edge;
				path.lineTo(topRight, rect.top);
				path.lineTo(hexRight, rect.centerY());
				path.lineTo(topRight, rect.bottom);
				path.lineTo(topLeft, rect.bottom);
				path.close();
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Keeps size and tool but sets the origin to (-1, -1), so the next paste reports that nothing
	 * is copied.
	 */
	public static void clearSelectionOrigin()
	{
		selection.start(-1.0f, -1.0f, selection.getColumns(), selection.getRows(), selection.getTool());
	}
	
	public static final float clamp(float value, float min, float max)
	{
		return Math.min(Math.max(value, min), max);
	}

	public static final int clampInt(int value, int min, int max)
	{
		return Math.min(Math.max(value, min), max);
	}

	/**
	 * Moves one cell from layer tag into the selected layer and records it in fillHistory.
	 */
	private void moveCell(GridCell target, Integer tag)
	{
		// A cell already in the selected layer, or one marked completed, is left alone.
		if (DesignCreatorApplication.getSelectedColorId().equals(tag) || target.marked) return;
		
		PageStore designData = app.getDesignData();
		
		try
		{
			synchronized (designData)
			{
				designData.cellsByColor.get(tag).remove(target);
				designData.cellsByColor.get(DesignCreatorApplication.getSelectedColorId()).add(target);
			}
	
			fillHistory.add(DesignCreatorApplication.getSelectedColorId(), tag, Collections.singletonList(target));
			markDirty();
		} catch (NullPointerException e) {
			
		}
	}

	/**
	 * Invalidating triggers onDraw, which in turn schedules the mini map that dirty now lets
	 * start.
	 */
	public final void markDirty()
	{
		dirty = true;
		this.invalidate();
	}
	
	public final void onSettingChanged(Uri e) {
		// The scheme is the switch's view id in decimal and the scheme-specific part is "true" or
		// "false"; a scheme that is not a number throws NumberFormatException.
		switch (Integer.parseInt(e.getScheme()))
		{
			case R.id.gridSwitch:
			{
				gridVisible = Boolean.parseBoolean(e.getSchemeSpecificPart());
				this.invalidate();
			}
				break;
				
			case R.id.colorsSwitch:
			{
				colorsVisible = Boolean.parseBoolean(e.getSchemeSpecificPart());
				this.invalidate();
			}
				break;
				
			case R.id.iconsSwitch:
			{
				iconsVisible = Boolean.parseBoolean(e.getSchemeSpecificPart());
				this.invalidate();
			}
				break;
				
			case R.id.iconsInvertSwitch:
			{
				boolean inverted = Boolean.parseBoolean(e.getSchemeSpecificPart());
				app.setIconsInverted(inverted);
				this.invalidate();
			}
				break;
				
			case R.id.currentLinesSwitch:
			{
				// This switch changes no field here; it is only forwarded to the
				// DesignToolsFragment in the container.
				boolean flipped = Boolean.parseBoolean(e.getSchemeSpecificPart());
				
				FragmentManager fm = ((FragmentActivity) this.getContext()).getSupportFragmentManager();
				try
				{
					Fragment fragment = fm.findFragmentById(R.id.container);
					if (fragment instanceof DesignToolsFragment)
						((DesignToolsFragment)fragment).applyActionSwitch(flipped);
				}
				catch (NullPointerException ignored) { }
			}
				break;
				
			default:
				break;
		}
	}

	/**
	 * Draws w + 1 vertical and h + 1 horizontal grid lines; every tenth line is 3 pixels wide,
	 * runs into the padding, and is numbered offset + i, with 0 never labeled. It sets the stroke
	 * width on the shared static gridPaint.
	 */
	public static void drawRulerLines(Canvas canvas, int color, int w, int h, Pair<Integer, Integer> offset, int cellSize,
	                                  int padTop, int padBottom, int padLeft, int padRight)
	{
		final int pad = 3;
		
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setAntiAlias(true);
		
		int labelX = pad;
		
		// Text size comes from the first non-zero padding; top and bottom use padding - 3, left
		// and right half the padding - 3, so padTop 30 gives 27.
		if (padTop != 0) paint.setTextSize(padTop - pad);
		else
			if (padBottom != 0) paint.setTextSize(padBottom - pad);
			else
				if (padLeft != 0) paint.setTextSize(padLeft / 2 - pad);
				else
					if (padRight != 0) paint.setTextSize(padRight / 2 - pad);
					else paint.setTextSize(0);
		
		// Y position of the column numbers
		int labelY;
		// labelY -1 means there is neither top nor bottom padding, so column numbers are skipped.
		if (padTop != 0) labelY = padTop - pad;
		else
			if (padBottom != 0) labelY = h * cellSize + padBottom - pad;
			else labelY = -1;
		
		// Line i = 10 is thick and, with offset 0, labeled "10" at its left.
		for (int i = 0; i < w + 1; i++)
		{
			int mod = i % 10;
			if (mod == 0)
			{
				gridPaint.setStrokeWidth(3);
				
				if (((offset.first.intValue() + i) != 0) && labelY != -1)
					canvas.drawText(Integer.toString(offset.first.intValue() + i), i * cellSize + padLeft + pad, labelY, paint);
			}
			else
				gridPaint.setStrokeWidth(1);

			float lineX = i * cellSize + padLeft;
			// Thick lines also cross the bottom padding, and start at 0 instead of padTop,
			// reaching into the top padding.
			float lineBottom = h * cellSize + padTop + ((mod == 0) ? padBottom : 0);
			canvas.drawLine(lineX,
			                (mod == 0) ? 0.0f : padTop,
			                lineX,
			                lineBottom,
			                gridPaint);
		}

		// X position of the row numbers
		if (padLeft == 0)
		{
			// Row numbers go in the left padding at x 3, else in the right padding, else nowhere.
			if (padRight != 0) labelX = pad + w * cellSize;
			else labelX = -1;
		}
		
		for (int i = 0; i < h + 1; i++)
		{
			int mod = i % 10;
			if (mod == 0)
			{
				gridPaint.setStrokeWidth(3);
				if (((offset.second.intValue() + i) != 0) && labelX != -1)
					canvas.drawText(Integer.toString(offset.second.intValue() + i), labelX, i * cellSize + padTop + paint.getTextSize(), paint);
			}
			else gridPaint.setStrokeWidth(1);

			float lineY = i * cellSize + padTop;
			float lineRight = w * cellSize + padLeft + ((mod == 0) ? padRight : 0);
			canvas.drawLine((mod == 0) ? 0.0f : padLeft,
			                lineY,
			                lineRight,
			                lineY,
			                gridPaint);
		}
		
		// Frames the corner where the right and bottom paddings meet.
		if (padRight != 0 && padBottom != 0)
		{
			// Empty corner
			int l = w * cellSize + padLeft, t = h * cellSize + padTop;
			
			canvas.drawRect(l, t, l + padRight, t + padBottom, gridPaint);
		}
	}
	
	/**
	 * With a zero offset the numbers count from the first grid line.
	 */
	private void drawRulers(Canvas canvas)
	{
		final int w = DesignCreatorApplication.getGridWidthValue();
		final int h = DesignCreatorApplication.getGridHeight();
		Pair<Integer, Integer> empty = Pair.create(0, 0);
		drawRulerLines(canvas, canvasColor, w, h, empty, squareSize, this.getPaddingTop(), this.getPaddingBottom(), this.getPaddingLeft(), this.getPaddingRight());
	}
	
	private void drawLines(Canvas canvas)
	{
		// Skipped while the app is busy, for example during an area fill.
		if (!DesignCreatorApplication.isIdle()) return;
		
		for (Integer key : Collections.unmodifiableList(DesignCreatorApplication.getColorIds()))
		{
			try {
				List<Line> data = Collections.unmodifiableList(app.getDesignData().linesByColor.get(key));
				
				// The layer key is itself the ARGB color of its lines.
				linePaint.setColor(key.intValue());
				for (Line pair : data)
				{
					// Width is in cell units, so a line keeps its look when zooming: radius 0.25
					// at 32 pixels is 8 pixels.
					linePaint.setStrokeWidth(DesignView.squareSize * pair.getRadius());
					
					final Point a = gridToPixelFloat(pair.first.x, pair.first.y),
					b = gridToPixelFloat(pair.second.x, pair.second.y);
					
					canvas.drawLine(a.x, a.y, b.x, b.y, linePaint);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Draws every visible layer: unmarked cells are collected into one Path per fractional offset
	 * and filled at once, marked cells get a check mark in the layer color instead, and icons are
	 * drawn over unmarked cells when enabled.
	 */
	private void drawCells(Canvas canvas)
	{
		if (!DesignCreatorApplication.isIdle()) return;

		// Badges are half a cell, 0.4 for triangles, centred: a 32-pixel cell gives a 16-pixel
		// badge with 8 pixels of padding.
		double factor = (DesignCreatorApplication.getShape() == DesignCreatorApplication.Shape.TRIANGLE) ? 0.4 : 0.5;
		int badgeSize = (int) (squareSize * factor);
		int pad       = (squareSize - badgeSize) / 2;
		
		final DesignCreatorApplication.Shape shape = DesignCreatorApplication.getShape();

		// The check mark is a third of the badge thick.
		crossPaint.setStrokeWidth(badgeSize / 3);
		textPaint.setTextSize(badgeSize);
		
		Rect ovarRect   = new Rect(0, 0, badgeSize, badgeSize);
		Rect cellBounds = new Rect(0, 0, squareSize, squareSize);

		ArrayList<ColorGroup> pointList = getVisiblePoints();
		for (ColorGroup group : pointList)
		{
			// Uses the layer paint's plain color, which for a brush is its centre pixel.
			crossPaint.setColor(group.paint.getColor());
			
			app.isEntryLocked(group.layer);
			// Icons need the switch on and a zoom of at least 0.5, a 16-pixel cell.
			Drawable badge = (iconsVisible && (zoom >= 0.5)) ? app.getIconFor(group.layer) : null;
			
			PageStore designData = app.getDesignData();
			
			// Holds the PageStore lock while the cells are read and drawn, the same lock edits
			// take.
			synchronized (designData)
			{
				Iterator<GridCell> points = group.cells.iterator();
				// Paths grouped by cell fraction
				Map<PointF, Path> pieces = new HashMap<>();
				// Positions for the icons
				ArrayList<Point> badgePoints = new ArrayList<>();
				
				while (points.hasNext())
				{
					PointF cp = null;
					int nx, ny;
					boolean isMarked;
					
					try {
						GridCell point = points.next();
						
						// For hexagons the key is the column minus one sixth together with the row
						// fraction, so each column gets its own texture shift.
						if (shape == DesignCreatorApplication.Shape.HEXAGON) {
							cp = new PointF(point.x - 1.0f / 6.0f, point.getFraction().y);
						} else {
							cp = point.getFraction();
						}
						
						if (pieces.containsKey(cp) == false) pieces.put(cp, new Path());
						
						nx = (int) (squareSize * (point.x + point.getFraction().x)) + this.getPaddingLeft();
						ny = (int) (squareSize * (point.y + point.getFraction().y)) + this.getPaddingTop();
						isMarked = point.marked;
					} catch (ConcurrentModificationException e) {
						continue;
					}
					
					// A marked cell is drawn as a V-shaped check inside the badge square and adds
					// no fill.
					if (isMarked)
					{
						int px = nx + pad;
						int py = ny + pad;
						
						try {
							ovarRect.offsetTo(px, py);
						} catch (ConcurrentModificationException e) {
							continue;
						}
						
						try {
							canvas.drawLine(ovarRect.left, ovarRect.top,
							                ovarRect.centerX(), ovarRect.bottom, crossPaint);
							canvas.drawLine(ovarRect.centerX(), ovarRect.bottom,
							                ovarRect.right, ovarRect.top, crossPaint);
						} catch (ConcurrentModificationException e) { }
					}
					else
					{
						try {
							badgePoints.add(new Point(nx, ny));
							cellBounds.offsetTo(nx, ny);
							
							addShape(cellBounds, pieces.get(cp), getPaddingLeft(), getPaddingTop(), squareSize);
						} catch (ConcurrentModificationException e) { }
					}
				}
				
				// Нарисовать ячейки
				final Shader shader = group.paint.getShader();
				// The shader's matrix is saved once per layer so that each path's shift can be
				// undone.
				final Matrix matrix;
				// Сохранить настройки для сдвига текстуры
				if (shader != null)
				{
					matrix = new Matrix();
					shader.getLocalMatrix(matrix);
				}
				else matrix = null;
				
				for (PointF key : pieces.keySet())
				{
					Path path = pieces.get(key);
					
					if (path == null) continue;
					
					if (shader != null)
					{
						// Moving the texture by the key's offset in pixels keeps its tiles aligned
						// with half-offset cells.
						float x = key.x * DesignView.squareSize;
						float y = key.y * DesignView.squareSize;

						Matrix m = new Matrix();
						shader.getLocalMatrix(m);
						m.postTranslate(x, y);
						
						shader.setLocalMatrix(m);
						
						canvas.drawPath(path, group.paint);
						
						// Восстановить параметры шейдера
						shader.setLocalMatrix(matrix);
					}
					else
					{
						canvas.drawPath(path, group.paint);
					}
					
					// Squares and circles get their grid from the ruler lines; the other shapes
					// are outlined here.
					if (isGridShown() && (shape != DesignCreatorApplication.Shape.SQUARE)
					    && (shape != DesignCreatorApplication.Shape.CIRCLE))
						canvas.drawPath(path, strokePaint);
				}
				
				// Рисовать иконки
				for (Point p : badgePoints)
				{
					// Icon boxes are placed over every unmarked cell even when no icon is shown.
					ovarRect.offsetTo(p.x + pad, p.y + pad);
					if (badge != null)
					{
						badge.setBounds(ovarRect);
						badge.draw(canvas);
					}
				}
			}
		}
	}

	/**
	 * Flips the completion mark of one cell and records before and after copies in
	 * completenessHistory, which is committed on ACTION_UP or ACTION_CANCEL.
	 */
	private void toggleCompleted(GridCell cell, Integer layer)
	{
		// Skip cells already toggled during this gesture
		for (DesignLayerGroup batch : completenessHistory.getEntries())
		{
			// ACTION_MOVE fires many times over the same cell; without this check the cell would
			// flip back and forth while the finger rests on it.
			if (layer.equals(batch.colorId) == false) continue;
			
			for (GridCell point : batch.getNewCells())
				if (point.equals(cell)) return;
		}
		
		// Запомнить предыдущее состояние ячейки
		GridCell oldCell = new GridCell(cell);
		
		// Отметить/снять отметку с текущей ячейки
		cell.marked ^= true;
		// Получить новое состояние ячейки
		GridCell newCell = new GridCell(cell);
		
		// Добавить состояния в историю
		completenessHistory.addEntry(layer, oldCell, newCell);
		
		// Redraws and marks the mini map for rebuilding.
		markDirty();
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		// Each attach reloads the view options and resets the gesture state, since the static and
		// saved values may have changed while detached.
		super.onAttachedToWindow();
		
		textPaint.setTextAlign(Paint.Align.CENTER);
		
		// Switch states are read from the app's preferences under the same names that
		// onSettingChanged updates.
		SharedPreferences prefs = ((DesignCreatorApplication) this.getContext().getApplicationContext()).getPrefs();
		gridVisible = prefs.getBoolean("gridSwitch", true);
		colorsVisible = prefs.getBoolean("colorsSwitch", true);
		iconsVisible = prefs.getBoolean("iconsSwitch", false);
		
		// A fresh shape and the MOVE tool, without going through setTool, so no options fragment
		// is added here.
		drawState = new DrawnShape();
		tool = Tool.MOVE;
		
		// Restores the static scroll position, which also sets scrollOffset and schedules the mini
		// map.
		setScrollPosition(scrollPosition);
		// Paints depend on padding and square size, so they are built once the view is attached.
		rebuildPaints();
		
		// Reloads the banner on every attach.
		new AdsLoaderTask().execute();
	}
	
	@Override
	protected void onConfigurationChanged(Configuration configuration)
	{
		super.onConfigurationChanged(configuration);
		
		// Reloads the banner after a configuration change.
		new AdsLoaderTask().execute();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Draw order sets the layering: cells, then lines over them, then the shape in progress,
		// the selection, the rulers and the labels on top.
		drawCells(canvas);
		drawLines(canvas);
		
		Integer selectedLayer = DesignCreatorApplication.getSelectedColorId();
		// Nothing is previewed while the empty layer is selected.
		if (selectedLayer.intValue() != 0) drawState.draw(canvas, selectedLayer);
		
		selectState.draw(canvas, Color.BLACK);
		
		if (isGridShown()) drawRulers(canvas);
		
		Rect visible = new Rect();
		this.getLocalVisibleRect(visible);
		
		// Padding still on screen is not cells: with a visible width of 320, 40 pixels of left
		// padding in view and 32-pixel cells, the label counts (320 - 40) / 32 = 8 columns.
		int skipX = Math.max(this.getPaddingLeft() - visible.left, 0);
		int columns = (visible.width() - skipX) / squareSize;
		int skipY = Math.max(this.getPaddingTop() - visible.top, 0);
		int rows = (visible.height() - skipY) / squareSize;
		
		// Labels are 1-based, so scrollOffset 0 shows x:1.
		int firstColumn = scrollOffset.first.intValue() + 1;
		int firstRow = scrollOffset.second.intValue() + 1;
		// The last label never passes the grid size.
		int lastColumn = Math.min(columns + firstColumn, DesignCreatorApplication.getGridWidthValue());
		int lastRow = Math.min(rows + firstRow, DesignCreatorApplication.getGridHeight());
		
		drawLabel(canvas, "x:" + String.valueOf(firstColumn) + " y:" + String.valueOf(firstRow), visible, LabelCorner.TOP_LEFT);
		drawLabel(canvas, "x:" + String.valueOf(lastColumn), visible, LabelCorner.TOP_RIGHT);
		drawLabel(canvas, "y:" + String.valueOf(lastRow), visible, LabelCorner.BOTTOM_LEFT);
		
		// Called on every draw; scheduleMiniMap merges the calls.
		scheduleMiniMap();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The view is as large as the whole grid plus padding, so the scroll views around it do
		// the scrolling; a change of squareSize needs requestLayout to take effect.
		setMeasuredDimension(View.resolveSizeAndState(this.getPaddingLeft() + this.getPaddingRight()
		                                              + DesignCreatorApplication.getGridWidthValue() * squareSize, widthMeasureSpec, 1),
		                     View.resolveSizeAndState(this.getPaddingBottom() + this.getPaddingTop()
		                                              + DesignCreatorApplication.getGridHeight() * squareSize, heightMeasureSpec, 1));
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches are consumed and ignored while the app is busy.
		if (!DesignCreatorApplication.isIdle()) return true;
		
		// One finger edits; more fingers go to the pinch detector.
		if (event.getPointerCount() == 1)
		{
			// Reset touch flag on Down event
			if (event.getAction() == MotionEvent.ACTION_DOWN) touching = true;

			// We're in two fingers mode?
			if (touching == false) return true;

			// Enable scroll for Move tool (only!)
			((DesignScrollView)this.getParent()).setEnableScrolling(tool == Tool.MOVE);
			((DesignHorizontalScrollView)this.getParent().getParent()).setEnableScrolling(tool == Tool.MOVE);

			// The parent must be a DesignScrollView inside a DesignHorizontalScrollView, or these
			// casts throw; only MOVE lets them scroll.
			GridCell cell = findPointAt(snapPoint(event.getX(), event.getY()));

			// Off the grid or on a position without a cell, ACTION_DOWN and ACTION_MOVE do
			// nothing, while ACTION_UP and ACTION_CANCEL still run with a null cell.
			if (cell == null)
			{
				// We outside Grid or cell doesn't exist
				if ((event.getAction() == MotionEvent.ACTION_DOWN) ||
				    (event.getAction() == MotionEvent.ACTION_MOVE))
					return true;
			}

			Integer selectedLayer = DesignCreatorApplication.getSelectedColorId();
			// Without a cell the layer counts as the empty layer 0.
			Integer layer = (cell == null) ? 0 : layerOf(cell);
			// gridStart includes the cell's fractional offset; gridOrigin is its whole-cell
			// corner.
			Point gridStart  = (cell == null) ? new Point() : cellToPixel(cell);
			Point gridOrigin = (cell == null) ? new Point() :
					gridToPixel(cell.x, cell.y);
			int drawCorrection = 0;
			
			// Lines aim at cell centres, half a cell in; while moving right of or below the cell,
			// shapes reach its far corner: a cell at (64, 96) with 32-pixel cells and the finger
			// at (70, 100) puts the end at (96, 128).
			if (drawState.getShapeType() == DrawnShape.ShapeType.LINE)
				drawCorrection = (int)(squareSize * 0.5);
			else
			{
				// Возникла коррекция координат при движении вправо или вниз?
				if (event.getAction() == MotionEvent.ACTION_MOVE)
					if ((event.getX() > gridStart.x) || (event.getY() > gridStart.y))
						drawCorrection = squareSize;
			}

			switch (event.getAction())
			{
				default:
					break;

				case MotionEvent.ACTION_DOWN:

					// The copy rectangle starts at the touched cell's whole-cell corner, outline
					// only.
					if (tool == Tool.COPY_PASTE)
					{
						selectState.setFillMode(DrawnShape.FillMode.BORDER);
						selectState.setStartPoint(gridOrigin.x, gridOrigin.y);
						selectState.setEndPoint(gridOrigin.x, gridOrigin.y);
					}
					else
					{
						// On ACTION_DOWN the shape collapses to one point, with the half-cell
						// correction only for lines.
						drawState.setStartPoint(gridStart.x + drawCorrection, gridStart.y + drawCorrection);
						drawState.setEndPoint(gridStart.x + drawCorrection, gridStart.y + drawCorrection);
					}

					// Every gesture starts its own history, so a cancel saves only what this gesture changed
					fillHistory = new BatchAction();
					completenessHistory = new DesignActionList();
					break;

				case MotionEvent.ACTION_MOVE:
				{
					boolean lineNeedUpdated = false;
					
					switch (tool)
					{
						case FILL_CELL:
							// Each cell the finger passes over moves to the selected layer.
							if ((selectedLayer.intValue() != 0) && (cell != null)) moveCell(cell, layer);
							break;

						case DRAW_LINE:
							if ((selectedLayer.intValue() != 0) && (LineOptionsFragment.getLineMode() != LineOptionsFragment.LineMode.ERASE_LINE))
								lineNeedUpdated = true;
							break;
							
						case DRAW_SHAPE:
							if (selectedLayer.intValue() != 0) lineNeedUpdated = true;
							break;

						case COPY_PASTE:
						{
							// In paste mode the clipboard rectangle follows the finger, and the
							// finger is its centre.
							if ((ClipboardFragment.getClipMode() != ClipboardFragment.ClipMode.COPY) &&
							    (ClipboardFragment.getClipMode() != ClipboardFragment.ClipMode.CUT))
							{
								float width = selection.getColumns();
								float height = selection.getRows();
								
								// Half the selection's size in pixels is subtracted before
								// snapping, so the snapped point is the rectangle's top-left.
								PointF clipboardPoint = snapPoint(event.getX() - squareSize * 0.5f * width, event.getY() - squareSize * 0.5f * height);
								
								if (DesignCreatorApplication.getShape() == DesignCreatorApplication.Shape.TRIANGLE)
								{
									// Double alignment correction
									clipboardPoint.x = (int) clipboardPoint.x;
									
									// The x position is truncated to a whole column, then gets 0.5
									// when the row parity differs from the selection origin's:
									// origin row 3 and target row 4 add 0.5.
									if (((int) clipboardPoint.y % 2) != ((int) selection.getOriginY() % 2))
										clipboardPoint.x += 0.5;
								}

								// An odd hexagon column at row 0 is moved down to 0.5.
								if (DesignCreatorApplication.getShape() == DesignCreatorApplication.Shape.HEXAGON)
									if ((clipboardPoint.y == 0.0f) && ((clipboardPoint.x % 2) == 1.0f))
										clipboardPoint.y = 0.5f;
								
								// Rectangle corners are the snapped origin and origin plus the
								// selection size, in pixels.
								Point a = gridToPixelFloat(clipboardPoint.x, clipboardPoint.y);
								Point b = gridToPixelFloat(clipboardPoint.x + width, clipboardPoint.y + height);

								selectState.setStartPoint(a.x, a.y);
								selectState.setEndPoint(b.x, b.y);
							}
							else
							{
								// Compute hex correction offset
								int hexCorrection = 0;
								// On the last row an odd hexagon column extends the rectangle one
								// more cell down.
								if (DesignCreatorApplication.getShape() == DesignCreatorApplication.Shape.HEXAGON &&
									(cell.x % 2) == 1 &&
									toGridPoint(event.getX(), event.getY()).y == DesignCreatorApplication.getGridHeight() - 1)
									hexCorrection = squareSize;
								
								// Двигать указатель на нужной клеткой
								selectState.setEndPoint(gridOrigin.x + drawCorrection, gridOrigin.y + drawCorrection + hexCorrection);
							}
							
							invalidate();
						}
							break;
						case EDIT_COMPLETENESS:
							// In MARK_STITCH mode each cell passed over is toggled once per
							// gesture.
							if ((cell != null) && (CompletenessFragment.getCompletenessMode() == CompletenessFragment.CompletenessMode.MARK_STITCH))
								toggleCompleted(cell, layer);
							break;
						default:
							break;
					}
					
					if (lineNeedUpdated)
					{
						// Lines and shapes follow the finger to the corrected cell position.
						drawState.setEndPoint(gridStart.x + drawCorrection, gridStart.y + drawCorrection);
						this.invalidate();
					}
				}
					break;

				case MotionEvent.ACTION_UP:
					switch (tool)
					{
						case FILL_CELL:
							// A tap without movement still fills the tapped cell; the whole
							// gesture then becomes one undo action.
							if (fillHistory.getItems().isEmpty() && (selectedLayer.intValue() != 0) && (cell != null))
								moveCell(cell, layer);
							
							if (fillHistory.getItems().isEmpty() == false) app.addAction(fillHistory);
							break;

						case DRAW_SHAPE:
							// The drawn shape is applied on release.
							if (selectedLayer.intValue() != 0) moveSelection();
							break;
							
						case DRAW_LINE:
							finishLine();
							break;

						case PICK_COLOR:
							// Tapping an empty cell picks nothing.
							if (layer.intValue() != 0) pickColor(layer);
							break;
						case FILL_AREA:
							// Marked cells cannot start a fill; the task runs on the thread pool,
							// so tasks started with execute() do not hold it up.
							if ((selectedLayer.intValue() != 0) && (cell != null) && !cell.marked)
								new FillAreaTask(this.getContext(), cell).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							break;
						case EDIT_COMPLETENESS:
							// MARK_AREA marks the whole connected area of the tapped cell;
							// otherwise the toggles of this gesture are committed.
							if (CompletenessFragment.getCompletenessMode() == CompletenessFragment.CompletenessMode.MARK_AREA)
							{
								if (cell != null) new MarkAreaTask(this.getContext(), cell).execute();
							}
							else
								if (completenessHistory.getEntries().isEmpty() == false) app.addAction(completenessHistory);
							break;
						case COPY_PASTE:
							// Copy, cut or paste runs on release.
							pasteSelection();
							break;
						default:
							break;
					}
					break;

				case MotionEvent.ACTION_CANCEL:
					// A cancelled gesture keeps its changes so far undoable.
					if (fillHistory.getItems().isEmpty() == false) app.addAction(fillHistory);
					if (completenessHistory.getEntries().isEmpty() == false) app.addAction(completenessHistory);
					break;
			}
		}
		else
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_POINTER_2_DOWN:
					// While fingers are down or moving the scroll views may not take the events,
					// so the pinch reaches the detector.
					this.getParent().requestDisallowInterceptTouchEvent(true);
					break;

				case MotionEvent.ACTION_UP:
					this.getParent().requestDisallowInterceptTouchEvent(false);
					break;

				case MotionEvent.ACTION_POINTER_UP:
					this.getParent().requestDisallowInterceptTouchEvent(false);
					break;
					
				default:
					break;
			}

			// Single-finger events are ignored after this until the next ACTION_DOWN.
			touching = false;
			
			scaleDetector.onTouchEvent(event);
		}
		
		return true;
	}
	
	@Override
	protected void onVisibilityChanged(View view, int visibility)
	{
		super.onVisibilityChanged(view, visibility);
		
		// Reset attributes
		if (visibility == View.VISIBLE)
		{
			// Display preferences are re-read each time the view becomes visible, since they may
			// have changed elsewhere.
			SharedPreferences prefs = ((DesignCreatorApplication) this.getContext().getApplicationContext()).getPrefs();
			
			gridPaint.setColor(prefs.getInt("gridColor", Color.BLACK));
			strokePaint.setColor(prefs.getInt("gridColor", Color.BLACK));

			int color = prefs.getInt("canvasColor", Color.DKGRAY);
			// Ruler numbers use black or white against the background color.
			canvasColor = contrastColor(color);
			this.setBackgroundColor(color);
			
			// The context must be an Activity for this cast to succeed.
			Window w = ((Activity)this.getContext()).getWindow();
			if (prefs.getBoolean("screenKeepOn", false) == true)
				w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			// Forces a new mini map on the next draw.
			dirty = true;
		}
	}
	
	public final void setCompleteAll(boolean completed)
	{
		// Keep a copy of the old state for undo
		Map<Integer, ArrayList<GridCell>> backup = new HashMap<>();
		// The backup holds copies of every cell, since marking below changes the cell objects in
		// place.
		for (Map.Entry<Integer, ArrayList<GridCell>> entry : app.getDesignData().cellsByColor.entrySet())
		{
			ArrayList<GridCell> copy = new ArrayList<>();
			for (GridCell cell : entry.getValue())
				copy.add(new GridCell(cell));
			backup.put(entry.getKey(), copy);
		}
		
		// Every cell in every layer, the empty layer included, gets the same mark.
		for (ArrayList<GridCell> cells : app.getDesignData().cellsByColor.values())
		{
			Iterator<GridCell> itr = cells.iterator();
			while (itr.hasNext())
				itr.next().marked = completed;
		}
		
		// The action holds the copied old state and the live map.
		app.addAction(new DesignPageMaps(backup, app.getDesignData().cellsByColor));
		markDirty();
	}
	
	public void setScrollPosition(Pair<Integer, Integer> position)
	{
		// Kept static so that a new view can restore it on attach.
		scrollPosition = position;
		
		// The pixel scroll is converted to a cell: 200 pixels with 40 of padding and 32-pixel
		// cells gives 2 * 160 / 32 = 10, halved to 5, so the label shows x:6.
		Point grid = toGridPoint(position.first.intValue(), position.second.intValue());
		// Scroll positions inside the padding give negative cells, which are raised to 0.
		Pair<Integer, Integer> offset = Pair.create(grid.x < 0 ? 0 : grid.x, grid.y >= 0 ? grid.y : 0);
		
		if (scrollOffset != offset)
		{
			scrollOffset = offset;
			dirty = true;
			scheduleMiniMap();
			
			Rect visible = new Rect();
			this.getLocalVisibleRect(visible);
			// Only the visible part of the view is redrawn.
			this.invalidate(visible);
		}
	}
	
	public static int contrastColor(int color)
	{
		// Weights red, green and blue as 299, 587 and 114 per thousand; dark gray 0x444444 gives
		// 68, below 128, so white is returned.
		return ((color >> 16 & 0xff) * 299 + (color >> 8 & 0xff) * 587 + (color & 0xff) * 114) / 1000.0f >= 128.0
				? Color.BLACK : Color.WHITE;
	}
	
	/**
	 * onPreExecute runs on the UI thread: it measures the viewport in cells, copies the layer
	 * paints, shows the cached preview scaled to the map size, and records the map size as the
	 * grid divided by the scale factor. doInBackground draws one pixel per sampled cell plus the
	 * lines, and onPostExecute shows the result and clears dirty.
	 */
	private class MiniMapTask extends AsyncTask<Void, String, Bitmap>
	{
		/**
		 * View size in whole cells, computed in onPreExecute.
		 */
		private int viewWidth = 0, viewHeight = 0;
		/**
		 * Map size in pixels, the grid size divided by the scale factor.
		 */
		private int mapWidth = 0, mapHeight = 0;
		/**
		 * The live PageStore, read under its own lock.
		 */
		private PageStore layers = null;
		private List<Paint> fillPaints   = new ArrayList<>();
		private List<Paint> fadedPaints  = new ArrayList<>();
		/**
		 * Read from preferences; when set, unmarked cells are drawn faded.
		 */
		private boolean showCompleted = false;
		
		private void drawViewport(Canvas canvas)
		{
			// Viewport in map pixels: with scale 2, offset (10, 4) and a view of 20 by 30 cells it
			// is (5, 2, 15, 17).
			Rect viewport = new Rect(scrollOffset.first.intValue()                    / DesignCreatorApplication.getScaleFactor(),
			                         scrollOffset.second.intValue()                   / DesignCreatorApplication.getScaleFactor(),
			                         (scrollOffset.first.intValue() + viewWidth + 1)  / DesignCreatorApplication.getScaleFactor(),
			                         (scrollOffset.second.intValue() + viewHeight + 1) / DesignCreatorApplication.getScaleFactor());
			
			// Show viewport only if we scroll
			if (viewport.width() < mapWidth || viewport.height() < mapHeight)
				canvas.drawRect(viewport, borderPaint);
		}
		
		/**
		 * Puts the bitmap into the map ImageView of the tools fragment; it returns false when
		 * there is no bitmap or no fragment view, and then dirty stays set.
		 */
		private boolean showMap(Bitmap mapImage)
		{
			if (mapImage == null) return false;
			
			View root = DesignToolsFragment.findFragmentView(DesignView.this.getContext());
			if (root == null) return false;
			
			ImageView mapView = (ImageView) root.findViewById(R.id.map);
			mapView.setImageBitmap(mapImage);
			return true;
		}
		
		@Override
		protected Bitmap doInBackground(Void... voids)
		{
			long startTime, endTime;
			double seconds;
			
			try
			{
				Log.i("CreateMapTask", "Begin");
				startTime = System.currentTimeMillis();
				
				// Map pixels are grid cells divided by the scale factor.
				Bitmap mapImage = Bitmap.createBitmap(mapWidth, mapHeight, Bitmap.Config.ARGB_4444);
				Canvas mapCanvas = new Canvas(mapImage);
				
				mapCanvas.drawColor(Color.WHITE);

				// Draw the cells
				List<Integer> colors = DesignCreatorApplication.getColorIds();
				Iterator<Integer> keys = colors.iterator();
				int index = 0;
				int scaleFactor = DesignCreatorApplication.getScaleFactor();
				
				while (keys.hasNext())
				{
					// scheduleMiniMap cancels a running task, so the loops check for cancellation
					// often.
					if (this.isCancelled()) return null;
					
					List<GridCell> cells = Collections.unmodifiableList(layers.cellsByColor.get(keys.next()));
					
					// The design data is the lock that the edits take, so the lists hold still here
					synchronized (layers)
					{
						for (GridCell cell : cells)
						{
							if (this.isCancelled()) return null;
							
							PointF fraction = cell.getFraction();
							
							// Only cells on every scaleFactor-th column and row are drawn, and
							// cells with both fraction parts non-zero are skipped: with scale 4,
							// cells (0, 0), (4, 0) and (8, 4) become pixels (0, 0), (1, 0) and (2,
							// 1).
							if ((fraction.x != 0.0f && fraction.y != 0.0f) ||
							    (cell.x % scaleFactor != 0) || (cell.y % scaleFactor != 0))
								continue;
				
							Paint p;
							
							// fillPaints and fadedPaints share paintList's order, so index picks
							// this layer's paint.
							if (showCompleted)
								p = cell.marked ? fillPaints.get(index) : fadedPaints.get(index);
							else
								p = fillPaints.get(index);
		
							mapCanvas.drawPoint(cell.x / scaleFactor, cell.y / scaleFactor, p);
						}
		
						// Advances once per color id, matching the paint order.
						index++;
					}
				}
				
				// Draw the lines
				Paint brush = new Paint(DesignView.getLinePaint());
				// Lines are one pixel wide, with the layer key as their color.
				brush.setStrokeWidth(1.0f);
				
				for (Integer color : colors)
				{
					if (this.isCancelled()) return null;
					
					List<Line> pointList = Collections.unmodifiableList(layers.linesByColor.get(color));
					
					synchronized (layers)
					{
						brush.setColor(color.intValue());
						
						for (Line pair : pointList)
						{
							if (this.isCancelled()) return null;
							
							float scale = scaleFactor;
							// Line endpoints are in grid units, divided down to map pixels.
							mapCanvas.drawLine(pair.first.x / scale, pair.first.y / scale,
							                   pair.second.x / scale, pair.second.y / scale,
							                   brush);
						}
					}
				}
				
				Log.d("Scroll Pos", String.valueOf(scrollOffset.first) + " " + String.valueOf(scrollOffset.second));
				Log.d("Viewport size", String.valueOf(viewWidth) + " " + String.valueOf(viewHeight));
				
				// The preview is handed to the app before the viewport frame is drawn onto
				// mapImage; the next onPreExecute scales it as a placeholder.
				app.setPreview(mapImage);
				drawViewport(mapCanvas);
				
				endTime = System.currentTimeMillis();
				seconds = (endTime - startTime) / 1000.0;
				
				Log.i("Create map, seconds", String.valueOf(seconds));
				
				return mapImage;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onCancelled(Bitmap mapImage)
		{
			Log.i("CreateMapTask", "Cancelled");
		}
		
		@Override
		protected void onPostExecute(Bitmap mapImage)
		{
			// dirty is cleared only once a map is on screen, so a failed render is retried on a
			// later draw.
			if (showMap(mapImage))
				dirty = false;
		}
		
		@Override
		protected void onPreExecute()
		{
			Rect viewRect = new Rect();
			// The visible part of the view on screen, from which the viewport size follows.
			DesignView.this.getGlobalVisibleRect(viewRect);
			
			// Visible padding is then removed: 400 visible pixels with 40 of padding at offset 0
			// leave 360, that is 11 cells of 32 pixels.
			viewWidth  = viewRect.width();
			viewHeight = viewRect.height();
			
			// Correct for left offset
			if (scrollOffset.first.intValue() == 0) viewWidth -= DesignView.this.getPaddingLeft();
			if (scrollOffset.second.intValue() == 0) viewHeight -= DesignView.this.getPaddingTop();
			
			// Correct for right offset or partial cells
			if (scrollOffset.first.intValue() + viewWidth / squareSize >= DesignCreatorApplication.getGridWidthValue())
				viewWidth -= DesignView.this.getPaddingRight();
			if (scrollOffset.second.intValue() + viewHeight / squareSize >= DesignCreatorApplication.getGridHeight())
				viewHeight -= DesignView.this.getPaddingBottom();
			
			// Converts the remaining pixels to whole cells.
			viewWidth /= squareSize;
			viewHeight /= squareSize;
			
			// Get user preference
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DesignView.this.getContext());
			// The preference is read through the default shared preferences.
			if (prefs != null) showCompleted = prefs.getBoolean("miniMapShowCompleted", false);
			
			fillPaints.clear();
			fadedPaints.clear();
			
			// Paints are copied on the UI thread before drawing starts in the background.
			for (Paint paint : paintList)
			{
				Paint pt = new Paint();
				pt.setStyle(Paint.Style.FILL);
				pt.setColor(paint.getColor());
				fillPaints.add(new Paint(pt));
				
				// The full-color copy was taken first, since pt is changed to alpha 100 here.
				pt.setAlpha(0x64);
				fadedPaints.add(pt);
			}
			
			// The task keeps the live PageStore and takes its lock while reading.
			layers = app.getDesignData();
			// Integer division drops partial blocks: 103 columns at scale 2 give 51 pixels.
			mapWidth  = DesignCreatorApplication.getGridWidthValue() / DesignCreatorApplication.getScaleFactor();
			mapHeight = DesignCreatorApplication.getGridHeight() / DesignCreatorApplication.getScaleFactor();
			
			// Override style for image border
			borderPaint.setStrokeWidth(Math.max(2, Math.max(mapWidth, mapHeight) / 200));
			
			// Create basic canvas to present user
			Bitmap mapImage = Bitmap.createBitmap(mapWidth, mapHeight, Bitmap.Config.ARGB_4444);
			// Placeholder map shown right away while the background render runs.
			Canvas mapCanvas = new Canvas(mapImage);

			Rect mapRect = new Rect(0, 0, mapWidth, mapHeight);
			// If there is no usable preview the placeholder is white with a border.
			try {
				Bitmap preview = app.getPreview();
				mapCanvas.drawBitmap(preview, new Rect(0, 0, preview.getWidth(), preview.getHeight()), mapRect, null);
			} catch (Exception e) {
				// App Preview cannot be loaded
				mapCanvas.drawColor(Color.WHITE);
				mapCanvas.drawRect(mapRect, borderPaint);
			}
			
			drawViewport(mapCanvas);
			
			showMap(mapImage);
		}
	}
	
	/**
	 * Finds the connected area of the tapped cell with the flood fill, but only to mark it: the
	 * fill runs into the empty layer, the lists are then restored, and the found cells have their
	 * completion mark flipped.
	 */
	private class MarkAreaTask extends FillAreaTask
	{
		/**
		 * Selected layer before the constructor switched to layer 0; it is restored when the task
		 * finishes or is cancelled.
		 */
		private Integer previousLayer = 0;
		/**
		 * The super constructor has already taken the target layer from the start cell, before the
		 * selection changes.
		 */
		public MarkAreaTask(Context context, GridCell start)
		{
			super(context, start);

			Integer emptyLayer = 0;
			// With the tapped cell already in layer 0, doInBackground finds selected and target
			// equal and returns false.
			previousLayer = DesignCreatorApplication.getSelectedColorId();
			
			// Fill into the empty layer while marking
			DesignCreatorApplication.setSelectedColorId(emptyLayer);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Releases the lock that onPreExecute set.
			app.setBusy(false);
			// Post execution code
			if (result)
			{
				// Remove previously present cells from the filled area and restore the backup positions
				ArrayList<GridCell> selectedCells = app.getDesignData().cellsByColor.get(DesignCreatorApplication.getSelectedColorId());
				// What remains in layer 0 after removing its snapshot is the area found.
				selectedCells.removeAll(historyPositions);
			
				// Puts both snapshot lists back, so no cell stays moved; since the snapshots hold
				// the same GridCell objects, the marks flipped below show up in their own layer.
				restoreLists();
			
				// Create ReplaceAction (old data and new data are the same size)
				ArrayList<GridCell> oldCells = new ArrayList<>();
				ArrayList<GridCell> newCells = new ArrayList<>();

				// Every cell of the area gets the opposite of the start cell's mark.
				boolean marked = startCell.marked;
				for (GridCell cell : selectedCells)
				{
					oldCells.add(new GridCell(cell));
					// Revert the marked selection
					cell.marked = !marked;
					newCells.add(new GridCell(cell));
				}
				// One undo action holds the before and after copies for the target layer.
				app.addAction(new DesignLayerGroup(mTargetLayer, oldCells, newCells));
				
				markDirty();
			}
			// Restore the selected layer, also when there was no area to mark
			DesignCreatorApplication.setSelectedColorId(previousLayer);

			// Dismiss the dialog
			dismissDialog();
		}
		
		/**
		 * The parent's onCancelled restores the lists, clears busy and dismisses the dialog.
		 */
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			// A cancelled marking gives the selected layer back too
			DesignCreatorApplication.setSelectedColorId(previousLayer);
		}
	}
	
	/**
	 * Flood fill that moves the connected cells of the start cell's layer into the selected layer.
	 * onPreExecute snapshots both layers, sets busy and shows a cancelable dialog; doInBackground
	 * sorts the source cells into column buckets 50 wide, fills inside the start bucket, then
	 * crosses bucket borders along recorded pairs of adjacent cells. onPostExecute records the new
	 * cells as one BatchAction, and onCancelled restores the snapshots.
	 */
	private class FillAreaTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Snapshot of the selected layer before the fill, used to tell which cells are new.
		 */
		protected       ArrayList<GridCell> historyPositions = null;
		/**
		 * Snapshot of the target layer, put back on cancel.
		 */
		private       ArrayList<GridCell> mBackupPositions  = null;
		protected       GridCell            startCell        = null;
		/**
		 * Layer of the start cell, found with layerOf when the task is created.
		 */
		protected       Integer             mTargetLayer    = null;
		private         ProgressDialog      dialog        = null;
		private         Context             mContext      = null;
		public FillAreaTask(Context context, GridCell start)
		{
			mContext = context;
			startCell = start;
			mTargetLayer = layerOf(startCell);
		}
		
		/**
		 * The bucket is the column divided by step: x 123 with step 50 is bucket 2; past the last
		 * bucket it returns null, which fillRegion ignores.
		 */
		private final ArrayList<GridCell> bucketOf(ArrayList<ArrayList<GridCell>> buckets,
		                                           GridCell cell, int step)
		{
			int bucketId = cell.x / step;
			
			if (bucketId < buckets.size())
				return buckets.get(bucketId);
			
			return null;
		}
		
		/**
		 * Lists the positions adjacent to a cell for the current shape as new GridCells, found in
		 * the bucket lists by equality; unknown shapes return null and stop the fill at that cell.
		 */
		private final List<GridCell> neighborsOf(GridCell point)
		{
			List<GridCell> result = null;
			
			switch (DesignCreatorApplication.getShape()) {
				case HEXAGON:
				{
					// A hexagon touches the cells above and below in its column and four in the
					// next columns with the other row fraction; for (4, 2) with fraction y 0.5
					// those are rows 2 and 3 of columns 3 and 5 at fraction 0.
					PointF dt = (point.getFraction().y == 0.5) ? new PointF(0.0f, 0.0f)
							: new PointF(0.0f, 0.5f);
					int dy = (point.getFraction().y == 0.5) ? 1 : -1;
					
					result = Arrays.asList(new GridCell(point.x, point.y - 1,
							                                   point.getFraction()),
					                       new GridCell(point.x, point.y + 1,
					                                    point.getFraction()),
					                       new GridCell(point.x - 1, point.y, dt),
					                       new GridCell(point.x - 1, point.y + dy, dt),
					                       new GridCell(point.x + 1, point.y, dt),
					                       new GridCell(point.x + 1, point.y + dy, dt));
					break;
				}
				case RHOMBUS:
				{
					// A centred rhombus at (0.5, 0.5) touches the four whole-position rhombi at
					// its corners, (x, y) to (x + 1, y + 1); a whole-position one reaches back by
					// -1.
					boolean centred = ((point.getFraction().x == 0.5)
					                 && (point.getFraction().y == 0.5));
					PointF dp = centred ? new PointF(0.0f, 0.0f)
							: new PointF(0.5f, 0.5f);
					int shift = centred ? 1 : -1;
					
					result = Arrays.asList(new GridCell(point.x, point.y, dp),
					                       new GridCell(point.x + shift, point.y + shift, dp),
					                       new GridCell(point.x, point.y + shift, dp),
					                       new GridCell(point.x + shift, point.y, dp));
					break;
				}
				case CIRCLE:
				case SQUARE:
					// Squares and circles use the four cells sharing an edge.
					result = new ArrayList<>(Arrays.asList(new GridCell(point.x, point.y - 1),
					                                       new GridCell(point.x - 1, point.y),
					                                       new GridCell(point.x, point.y + 1),
					                                       new GridCell(point.x + 1, point.y)));
					break;
				case TRIANGLE:
				{
					// A triangle touches its two horizontal neighbours with the other x fraction
					// and one cell vertically.
					PointF dp = (point.getFraction().x == 0.5) ? new PointF(0.0f, 0.0f)
							: new PointF(0.5f, 0.0f);
					int d = (point.getFraction().x == 0.5) ? 1 : -1;
					// The vertical direction depends on the x fraction and flips in odd rows.
					int dy = (point.y % 2 == 0) ? d : -d;
					
					result = Arrays.asList(new GridCell(point.x, point.y, dp),
					                       new GridCell(point.x + d, point.y, dp),
					                       new GridCell(point.x, point.y + dy, point.getFraction()));
					break;
				}
				default:
					result = null;
					break;
			}
			
			return result;
		}
		
		/**
		 * Depth-first fill with an explicit stack, limited to one bucket list: each cell taken
		 * from the bucket is removed from the bucket and from the target layer before it is
		 * pushed, so no cell is pushed twice, and each popped cell is appended to the selected
		 * layer.
		 */
		private final void fillRegion(ArrayList<GridCell> cellList, GridCell seed)
		{
			if (cellList == null)
				return;
			
			// Layer lists are changed under the PageStore lock, as drawCells and MiniMapTask read
			// them under it.
			PageStore designData = app.getDesignData();
			ArrayList<GridCell> targetList =
					designData.cellsByColor.get(mTargetLayer);
			
			// The layer lists are edited under the design data's lock, which the mini map also takes
			synchronized (designData) { targetList.remove(seed); }
			// The seed leaves the bucket too, so a neighbour cannot lead back to it.
			cellList.remove(seed);
			
			Stack<GridCell> stack = new Stack<>();
			stack.push(seed);
			
			// Destination list of the selected layer, appended to as cells are popped.
			ArrayList<GridCell> dstList = app.getDesignData().cellsByColor.get(DesignCreatorApplication.getSelectedColorId());
			
			while (!stack.isEmpty()) {
				GridCell cell = stack.pop();
				synchronized (designData) { dstList.add(cell); }
				
				List<GridCell> neighbors = neighborsOf(cell);
				if (neighbors == null)
					continue;
				
				for (GridCell neighbor : neighbors) {
					// Only neighbours in this bucket are found; those in other buckets are reached
					// through the border pairs.
					int index = cellList.indexOf(neighbor);
					
					if (index != -1) {
						GridCell listedNeighbor = cellList.get(index);
						
						cellList.remove(listedNeighbor);
						synchronized (designData) { targetList.remove(listedNeighbor); }
						
						stack.push(listedNeighbor);
					}
				}
			}
		}
		
		/**
		 * Closing a dialog whose window is gone can throw IllegalArgumentException, which is
		 * printed here.
		 */
		public final void dismissDialog()
		{
			// Dismiss the dialog
			try { if (dialog != null) dialog.dismiss(); }
			catch (IllegalArgumentException e) { e.printStackTrace(); }
		}
		
		@Override
		protected Boolean doInBackground(Void... voids)
		{
			// Filling a layer into itself changes nothing, so it returns false without recording.
			if (DesignCreatorApplication.getSelectedColorId().compareTo(mTargetLayer) == 0)
				return false;
			
			Log.i("FillAreaTask", "Begin...");
			long startTime = System.currentTimeMillis();
			
			// Pre-sort cells into column buckets
			final int BUCKET_SIZE = 50;
			// Bucket count rounds up: a grid 120 wide gives 3 buckets.
			final int buckets     = (int)
					Math.ceil((double)DesignCreatorApplication.getGridWidthValue() / (double) BUCKET_SIZE);
			
			// The live list of the target layer, read to sort the cells into buckets.
			ArrayList<GridCell> sourceList =
					app.getDesignData().cellsByColor.get(mTargetLayer);
			
			// Collect bucket lists and border cells
			ArrayList<ArrayList<GridCell>> cellList = new ArrayList<>();
			ArrayList<Pair<GridCell, GridCell>> edges = new ArrayList<>();
			
			for (int i = 0; i < buckets; i++)
				cellList.add(new ArrayList<GridCell>());
			
			for (GridCell cell : sourceList)
			{
				if (isCancelled()) return false;
				
				int index = cell.x / BUCKET_SIZE;

				try
				{
					cellList.get(index).add(cell);
				}
				catch (NullPointerException ignored)
				{
					continue;
				}

				// Cells in the first whole column of a bucket, other than column 0 and the grid
				// width, pair with same-layer neighbours lying in an earlier column: (50, 7) with
				// (49, 7).
				if ((cell.x % BUCKET_SIZE == 0) && (cell.getFraction().x == 0.0f))
				{
					if ((cell.x != 0) && (cell.x != DesignCreatorApplication.getGridWidthValue()))
					{
						// Store pairs that cross the bucket border backwards
						List<GridCell> neighbors = neighborsOf(cell);
						
						for (GridCell pt : neighbors)
							if (pt.x + pt.getFraction().x < cell.x)
								if (sourceList.contains(pt))
								{
									edges.add(new Pair<>(cell, pt));
									Log.i("XXX", "Edge: " + cell + " - " + pt + " index: " + sourceList.indexOf(pt));
								}
					}
				}
			}

			// First fill within the start cell's bucket.
			fillRegion(bucketOf(cellList, startCell, BUCKET_SIZE), startCell);

			// Pairs where exactly one side is filled are filled from the other side within its
			// bucket and dropped; passes repeat while a pass drops any pair, so an area that winds
			// across borders several times is still reached.
			int last = edges.size();
			
			// Continue the fill across bucket borders until a pass changes nothing
			while (true)
			{
				int i = 0;
				
				while (true)
				{
					if (!edges.isEmpty())
					{
						if (isCancelled()) return false;
						
						Pair<GridCell, GridCell> e = edges.get(i);
						if (!app.getDesignData().cellsByColor.containsKey(DesignCreatorApplication.getSelectedColorId())) continue;
					
						ArrayList<GridCell> filledCells = app.getDesignData().cellsByColor.get(DesignCreatorApplication.getSelectedColorId());
						
						// Filled side first, the other side unfilled: the fill continues from the
						// second cell.
						if (filledCells.contains(e.first) && !filledCells.contains(e.second))
						{
							fillRegion(bucketOf(cellList, e.second, BUCKET_SIZE), e.second);
							edges.remove(i);
						}
						else if (!filledCells.contains(e.first) && filledCells.contains(e.second))
						{
							fillRegion(bucketOf(cellList, e.first, BUCKET_SIZE), e.first);
							edges.remove(i);
						}
						else
							i++;
						
						// Goes on until the index has passed every remaining pair.
						if (i != edges.size()) continue;
						
						// A pass that dropped pairs starts another pass from index 0; a pass that
						// dropped none ends the fill.
						if (edges.size() != last)
						{
							last = edges.size();
							break;
						}
					}
					
					// The fill reports success even when no pairs were left.
					long after = System.currentTimeMillis();
					double result = after - startTime;
					Log.i("Fill, seconds", String.valueOf(result / 1000.0));
					return true;
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			// The fill may have moved cells before it stopped, so both layer lists are put back
			// from the snapshots.
			restoreLists();
			app.setBusy(false);
			invalidate();
			dismissDialog();
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			// Clears the busy state set in onPreExecute.
			app.setBusy(false);
			
			// Post execution code
			if (result)
			{
				// Очищаем текущую историю ходов от дублей
				Set<GridCell> mHistoryCells = new HashSet<>(app.getDesignData().cellsByColor.get(DesignCreatorApplication.getSelectedColorId()));
				// New cells are the selected layer now minus its snapshot, collected in a set.
				mHistoryCells.removeAll(historyPositions);

				// One BatchAction from the target layer undoes the whole fill.
				app.addAction(new BatchAction(DesignCreatorApplication.getSelectedColorId(), mTargetLayer, mHistoryCells));
				dirty = true;
			
				app.setBusy(false);
				invalidate();
			}

			// Dismiss the dialog
			dismissDialog();
		}
		
		/**
		 * Puts the snapshot lists into the map in place of the live lists; a failure for either
		 * layer is printed and the other is still restored.
		 */
		protected final void restoreLists()
		{
			try { app.getDesignData().cellsByColor.put(DesignCreatorApplication.getSelectedColorId(),	historyPositions); }
			catch (Exception e) { e.printStackTrace(); }
			
			try { app.getDesignData().cellsByColor.put(mTargetLayer, mBackupPositions); }
			catch (Exception e) { e.printStackTrace(); }
		}
		
		@Override
		protected void onPreExecute()
		{
			// Asks the application to collect garbage before the fill starts.
			DesignCreatorApplication.runGc();
			
			// Pre execution code
			if (mContext == null)
			{
				// Without a context no dialog can be shown, so the task cancels itself.
				Log.e("mContext", "mContext is null!");
				
				this.cancel(true);
				return;
			}
			
			// Backup positions
			try
			{
				// Either layer lacking a list throws here and cancels the task before busy is set.
				historyPositions = new ArrayList<>(app.getDesignData().cellsByColor.get(DesignCreatorApplication.getSelectedColorId()));
				mBackupPositions  = new ArrayList<>(app.getDesignData().cellsByColor.get(mTargetLayer));
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
				Log.e("History", "Can't init mHistoryPositions and mBackupPositions!");
				this.cancel(true);
				return;
			}
			
			// Блокируем пользовательский интерфейс
			app.setBusy(true);
			
			// Indeterminate, cancelable progress dialog; cancelling it cancels the task, which
			// then runs onCancelled.
			dialog = ProgressDialog.show(mContext, mContext.getString(R.string.fill),
			                             mContext.getString(R.string.fill_dlg_text), true, true,
			                             new DialogInterface.OnCancelListener()
			                             {
				                             @Override
				                             public void onCancel(DialogInterface dialog)
				                             {
					                             FillAreaTask.this.cancel(true);
				                             }
			                             });
		}
	}
	
	/**
	 * The value is an index into the Tool declaration order, so 3 selects DRAW_LINE; any value out
	 * of range selects MOVE.
	 */
	public final void setTool(int value)
	{
		if ((value >= 0) && (value < Tool.values().length))
			tool = Tool.values()[value];
		else
			tool = Tool.MOVE;
		
		// Only the move tool scrolls, from its first touch on
		((DesignScrollView)this.getParent()).setEnableScrolling(tool == Tool.MOVE);
		((DesignHorizontalScrollView)this.getParent().getParent()).setEnableScrolling(tool == Tool.MOVE);
		
		// Only the line, clipboard, shape and completeness tools have an options fragment.
		Fragment optionsFragment = null;
		
		// The line and shape fragments get drawState, so their settings apply to the shape being
		// drawn.
		switch (tool)
		{
		    case DRAW_LINE:
			    optionsFragment = new LineOptionsFragment();
			    ((LineOptionsFragment)optionsFragment).setShape(drawState);
			    break;
			case COPY_PASTE:
				optionsFragment = new ClipboardFragment();
				break;
			case DRAW_SHAPE:
				optionsFragment = new ShapeOptionsFragment();
				((ShapeOptionsFragment)optionsFragment).setShape(drawState);
				break;
			case EDIT_COMPLETENESS:
				optionsFragment = new CompletenessFragment();
				break;
			default:
				break;
		}
		
		// Update tool fragment
		FragmentManager fm = ((FragmentActivity) this.getContext()).getSupportFragmentManager();
		
		if (fm == null) return;
		
		// Whatever options fragment is shown is removed first, so tools without options leave the
		// slot empty.
		Fragment oldFragment = fm.findFragmentById(R.id.tool_options_top);
		
		// Remove previous view
		if (oldFragment != null)
		{
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.remove(oldFragment);
			transaction.commit();
		}
		
		if (optionsFragment != null)
		{
			// The new options go into the same slot in a second transaction.
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(R.id.tool_options_top, optionsFragment);
			transaction.commit();
		}
	}
	
	/**
	 * Changes the zoom while keeping the cell gridCenter at the same place in the visible area;
	 * the visible centre is used when none is given. The position is measured as a proportion of
	 * the visible size before the change, then the scroll is chosen so that the cell's new pixel
	 * position keeps that proportion.
	 */
	public void setZoom(float zoom, Point gridCenter)
	{
		// Find left position and canvas width to calculate scroll
		Rect clipRect = new Rect();
		// The visible part of the view before zooming.
		this.getLocalVisibleRect(clipRect);
		
		Point center;
		// Get canvas center in grid position
		if (gridCenter == null)
		{
			// Visible centre in grid units.
			center = toGridPoint(clipRect.centerX(), clipRect.centerY());
			gridCenter = new Point(center.x, center.y);
		}
		
		// Get absolute pixel coordinates of clip rect
		center = gridToPixelFloat(gridCenter.x, gridCenter.y);

		// Translate border proportion to coords
		float shiftW = (float) (center.x - clipRect.left) / (float) clipRect.width();
		// At width 320 and left 0, a centre cell at pixel 160 gives a proportion of 0.5.
		float shiftH = (float) (center.y - clipRect.top) / (float) clipRect.height();
		
		// Now we can set new zoom safely
		DesignView.zoom = zoom;
		// Continuing: at zoom 2 the cell size is 64, cell 5 moves from pixel 160 to 320, and the
		// scroll becomes 320 - 0.5 * 320 = 160.
		DesignView.squareSize = (int) (zoom * baseSquareSize);
		
		// Get absolute pixel coordinates of new clip rect
		center = gridToPixelFloat(gridCenter.x, gridCenter.y);
		int scrollX =  (int) (center.x - shiftW * clipRect.width());
		int scrollY =  (int) (center.y - shiftH * clipRect.height());
		
		final HorizontalScrollView scrollW = (HorizontalScrollView) this.getRootView().findViewById(R.id.horizontalScroll);
		final ScrollView scrollH = (ScrollView) this.getRootView().findViewById(R.id.verticalScroll);
		
		// Brush textures depend on the cell size, so the paints are rebuilt.
		rebuildPaints();
		this.invalidate();
		// onMeasure has to run again for the new grid size in pixels.
		this.requestLayout();
		
		// Updates scrollOffset and the mini map before the scroll views move.
		setScrollPosition(Pair.create(scrollX, scrollY));

		// At the default zoom the scroll is set from a Runnable posted with no delay, so it runs
		// after the current message; at other zooms it is set at once.
		if (DesignView.zoom == defaultZoom)
		{
			this.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollW.setScrollX(scrollX);
					scrollH.setScrollY(scrollY);
				}
			}, 0);
		}
		else
		{
			scrollW.setScrollX(scrollX);
			scrollH.setScrollY(scrollY);
		}
	}
	
	/**
	 * After 100 ms a running task is cancelled and the check is scheduled again until it has
	 * stopped; otherwise a new task starts only while dirty is set, so the frequent calls from
	 * onDraw become one render of the latest data.
	 */
	private void scheduleMiniMap()
	{
		this.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				// A cancelled task keeps the RUNNING status until its background work returns, so
				// the check keeps coming back until then.
				if (miniMapTask.getStatus() == AsyncTask.Status.RUNNING)
				{
					miniMapTask.cancel(true);
					scheduleMiniMap();
				}
				else if (dirty)
				{
					// A finished AsyncTask cannot run again, so each render uses a new instance.
					miniMapTask = new MiniMapTask();
					miniMapTask.execute();
				}
			}
		}, 100);
	}
	
	/**
	 * The constructor shows the banner in the container fragment; the background step builds an ad
	 * request that registers several test devices, and onPostExecute swaps the banner for a new
	 * view that loads that request.
	 */
	private class AdsLoaderTask extends AsyncTask<Void, Void, Void>
	{
		private AdView mAdView = null;
		private AdRequest mAdRequest = null;
		
		/**
		 * Created on the UI thread, so the banner can be made visible here.
		 */
		public AdsLoaderTask()
		{
			AdView view = findAdView();
			if (view != null) view.setVisibility(View.VISIBLE);
		}
	
		/**
		 * Looks up the banner in the container fragment's view, or returns null when there is no
		 * fragment or view.
		 */
		private AdView findAdView()
		{
			FragmentManager fm = ((FragmentActivity) DesignView.this.getContext()).getSupportFragmentManager();
			Fragment f = null;
		
			try { f = fm.findFragmentById(R.id.container); }
			catch (NullPointerException ignored) { }
		
			AdView result = null;
			if (f != null && f.getView() != null)
				result = (AdView) f.getView().findViewById(R.id.adView);
		
			return result;
		}
	
		@Override
		protected Void doInBackground(Void... voids)
		{
			Log.i("AdsLoader", "Begin");
			
			AdRequest.Builder bld = new AdRequest.Builder();
			bld.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
			bld.addTestDevice("1EE9F40EA4E42B6FCED2A555789F8C48");
			bld.addTestDevice("0F493A69228785CF2B43F23A681E0B68");
			bld.addTestDevice("77F5D818C84C7C3A67C612A7DBF0604F");
			// The request is built off the UI thread, before any banner is touched.
			mAdRequest = bld.build();
			
			Log.i("AdsLoader", "End");
			return null;
		}
	
		@Override
		protected void onPostExecute(Void v)
		{
			// Find ad view again if it recreated
			mAdView = findAdView();
			// If no banner found again skip operation
			if (mAdView == null) return;
		
			// Layout parameters and parent are taken from the old banner so the new one takes the
			// same place.
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mAdView.getLayoutParams();
			RelativeLayout l = (RelativeLayout) mAdView.getParent();
		
			// Replace the old banner with a new one
			l.removeView(mAdView);
			// The old banner is detached and destroyed before it is replaced.
			mAdView.removeAllViews();
			mAdView.destroy();
			
			// The new banner keeps the old id, so findAdView finds it next time.
			mAdView = new AdView(l.getContext());
			mAdView.setVisibility(View.VISIBLE);
			mAdView.setAdSize(AdSize.j);
			mAdView.setAdUnitId(DesignView.this.getContext().getResources().getString(R.string.ad_unit_id));
			mAdView.setId(R.id.adView);
			mAdView.setLayoutParams(p);
			l.addView(mAdView);
		
			// The ad loads only when a request was built.
			if (mAdRequest != null) mAdView.loadAd(mAdRequest);
		}
	}
	
	/**
	 * Declaration order is the index that setTool(int) expects, so a reorder changes what each
	 * number selects.
	 */
	public enum Tool
	{
		MOVE,
		PICK_COLOR,
		FILL_CELL,
		DRAW_LINE,
		FILL_AREA,
		DRAW_SHAPE,
		COPY_PASTE,
		EDIT_COMPLETENESS
	}
}
