package com.midania.designcreator;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a new design from the imported picture, or a blank grid when there is none, with the grid
 * size, color count, cell shape and dithering set on the design settings page.
 */
public class DesignCreationTask extends AsyncTask<Void, Void, Boolean> {
    public interface OnTaskFinishedListener {
        void onTaskFinished();
    }

    private final ImageSettingsFragment fragment;
    private final DesignCreatorApplication app;
    /** Crop in fractions of the shown picture; empty for the whole picture. */
    private final RectF crop;

    public DesignCreationTask(ImageSettingsFragment fragment, RectF crop) {
        this.fragment = fragment;
        this.crop = crop;
        // Read now, while the fragment is attached, because getActivity can return null once it is
        // detached.
        app = (DesignCreatorApplication) fragment.getActivity().getApplication();
    }

    /**
     * @return the fractions of the cells that one grid square holds, as DesignView lays them out
     */
    private static PointF[] cellFractions(DesignCreatorApplication.Shape shape, int column) {
        switch (shape) {
            case HEXAGON:
                return new PointF[]{new PointF(0, column % 2 == 1 ? 0.5f : 0)};
            case RHOMBUS:
                return new PointF[]{new PointF(0, 0), new PointF(0.5f, 0.5f)};
            case TRIANGLE:
                return new PointF[]{new PointF(0, 0), new PointF(0.5f, 0)};
            default:
                return new PointF[]{new PointF(0, 0)};
        }
    }

    @Override
    protected void onPreExecute() {
        // Set before the background work starts; onPostExecute clears it after both success and
        // failure.
        app.setBusy(true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        final int width = DesignCreatorApplication.getGridWidthValue();
        final int height = DesignCreatorApplication.getGridHeight();
        final int colors = DesignCreatorApplication.getColorCount();
        // Each grid square is sampled at its four quarters, so half-square cells get their own color.
        int[] samples = new int[4 * width * height];
        // Without a picture, the preview stays a blank bitmap the size of the grid.
        Bitmap preview = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Map<Integer, ArrayList<GridCell>> cells = new HashMap<>();
        Uri uri = DesignCreatorApplication.getImportUri();
        try {
            if (!Uri.EMPTY.equals(uri)) {
                Bitmap picture = fragment.loadBitmap(uri);
                if (!crop.isEmpty()) {
                    // Fractions scale to pixels, and the size is clamped to at least 1 and to what
                    // remains past left and top. For example, a crop from 0.5 to 1.2 on a
                    // 100-pixel-wide picture gives left 50, width 50.
                    int left = Math.max(0, Math.round(crop.left * picture.getWidth()));
                    int top = Math.max(0, Math.round(crop.top * picture.getHeight()));
                    picture = Bitmap.createBitmap(picture, left, top,
                            Math.max(1, Math.min(picture.getWidth() - left, Math.round(crop.width() * picture.getWidth()))),
                            Math.max(1, Math.min(picture.getHeight() - top, Math.round(crop.height() * picture.getHeight()))));
                }
                // Two samples per grid square in each direction, unfiltered. The reduced pixels
                // come back in rows of 2 * width.
                Bitmap scaled = Bitmap.createScaledBitmap(picture, 2 * width, 2 * height, false);
                samples = ColorTiler.reduce(scaled, colors, DesignCreatorApplication.getColorReduceStrength(),
                        DesignCreatorApplication.getColorModeValue());
                preview = scaled;
            } else {
                // A blank design offers the chosen number of distinct colors for drawing.
                for (int i = 0; i < colors; i++) {
                    // Hues are spread evenly round the circle, and saturation alternates so that
                    // neighbours differ. For example, 4 colors give hues 0, 90, 180 and 270.
                    cells.put(Color.HSVToColor(new float[]{360f * i / colors, i % 2 == 0 ? 0.9f : 0.5f, 0.9f}),
                            new ArrayList<GridCell>());
                }
            }
        } catch (Exception e) {
            // Any failure while loading or reducing ends the task with false, which shows the
            // bad-image toast.
            e.printStackTrace();
            return false;
        }
        List<GridCell> ground = new ArrayList<>();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                for (PointF fraction : cellFractions(DesignCreatorApplication.getShape(), x)) {
                    // A fraction of 0.5 picks the square's second sample; the clamp keeps larger
                    // fractions inside the sample rows.
                    int sx = Math.min(2 * width - 1, 2 * x + Math.round(2 * fraction.x));
                    int sy = Math.min(2 * height - 1, 2 * y + Math.round(2 * fraction.y));
                    Integer color = samples[sy * 2 * width + sx];
                    GridCell cell = new GridCell(x, y, fraction);
                    // Samples are 0 by default, so in a blank design every cell becomes ground.
                    if (color == Color.TRANSPARENT) {
                        ground.add(cell);
                    } else {
                        if (!cells.containsKey(color)) cells.put(color, new ArrayList<GridCell>());
                        cells.get(color).add(cell);
                    }
                }
            }
        }
        // The ground color gets no palette entry: its cells are added after the palette is built.
        app.setDesignData(new PageStore(cells));
        app.getDesignData().cellsByColor.get(Color.TRANSPARENT).addAll(ground);
        app.setPreview(preview);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        app.setBusy(false);
        if (result) {
            fragment.onTaskFinished();
        } else {
            DesignCreatorApplication.showToast(android.view.Gravity.CENTER, app.getString(R.string.bad_image_selection));
        }
    }
}
