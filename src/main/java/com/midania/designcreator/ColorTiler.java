/*
 * Turns a bitmap into an array of palette colors. reduce builds a histogram of the opaque pixels,
 * medianCut splits it into at most maxColors weighted-mean colors, and mergeClose drops colors
 * near a more frequent one. Each pixel is then mapped to its nearest remaining color, either
 * directly with a per-color cache or through diffuse, which spreads each pixel's rounding error
 * onto later pixels. All methods are static and share no state; the palette travels between them
 * as a list of {color, count} pairs.
 */
package com.midania.designcreator;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reduces a picture to a small palette: median cut down to the color count, then colors closer than
 * the reduce strength are merged into the more frequent one. Pixels take their nearest palette
 * color, with Burkes error diffusion when asked. Transparent pixels stay transparent (color 0).
 */
public final class ColorTiler {
    public enum DitherType {None, Burkes}

    // Burkes kernel, in 32nds: {dx, dy, weight}
    private static final int[][] BURKES = {{1, 0, 8}, {2, 0, 4},
            {-2, 1, 2}, {-1, 1, 4}, {0, 1, 8}, {1, 1, 4}, {2, 1, 2}};

    private ColorTiler() {
    }

    /**
     * @return the picture's pixels, each a palette color or 0, in rows of the picture's width
     */
    public static int[] reduce(Bitmap picture, int maxColors, int strength, DitherType dither) {
        int w = picture.getWidth(), h = picture.getHeight();
        int[] pixels = new int[w * h];
        picture.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<Integer, Integer> histogram = new HashMap<>();
        for (int i = 0; i < pixels.length; i++) {
            // Pixels under half alpha become 0 and the rest are forced fully opaque, so colors
            // that differ only in alpha share one histogram key, and opaque black (0xFF000000) is
            // never confused with transparent.
            pixels[i] = Color.alpha(pixels[i]) < 128 ? 0 : pixels[i] | 0xFF000000;
            if (pixels[i] != 0) {
                Integer n = histogram.get(pixels[i]);
                histogram.put(pixels[i], n == null ? 1 : n + 1);
            }
        }
        // With an empty histogram (every pixel transparent) the palette is empty and every pixel
        // stays 0.
        List<int[]> palette = mergeClose(medianCut(histogram, maxColors), strength);
        if (dither == DitherType.Burkes) {
            diffuse(pixels, w, h, palette);
        } else {
            // Caches the nearest palette color for each source color, so each distinct color is
            // searched once however many pixels share it.
            Map<Integer, Integer> nearest = new HashMap<>();
            for (int i = 0; i < pixels.length; i++) {
                if (pixels[i] == 0) continue;
                Integer c = nearest.get(pixels[i]);
                if (c == null) {
                    c = nearest(palette, Color.red(pixels[i]), Color.green(pixels[i]), Color.blue(pixels[i]));
                    nearest.put(pixels[i], c);
                }
                pixels[i] = c;
            }
        }
        return pixels;
    }

    /**
     * @return {color, pixel count} of each box's weighted mean color
     */
    private static List<int[]> medianCut(Map<Integer, Integer> histogram, int maxColors) {
        List<List<int[]>> boxes = new ArrayList<>();
        List<int[]> all = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : histogram.entrySet()) {
            all.add(new int[]{e.getKey(), e.getValue()});
        }
        // An empty histogram adds no box, so the loop below breaks at once and the palette comes
        // out empty.
        if (!all.isEmpty()) boxes.add(all);
        while (boxes.size() < maxColors) {
            List<int[]> widest = null;
            // Picks, across all boxes, the box and channel with the largest spread; a box whose
            // colors are all equal has zero spread and is never chosen, so splitting stops early
            // when there are fewer than maxColors distinct colors.
            int widestChannel = 0, widestRange = 0;
            for (List<int[]> box : boxes) {
                for (int channel = 0; channel < 3; channel++) {
                    int min = 255, max = 0;
                    for (int[] c : box) {
                        // Channel 0 is red, 1 green and 2 blue, read by shifting the packed color.
                        int v = channel(c[0], channel);
                        min = Math.min(min, v);
                        max = Math.max(max, v);
                    }
                    if (max - min > widestRange) {
                        widest = box;
                        widestChannel = channel;
                        widestRange = max - min;
                    }
                }
            }
            if (widest == null) break;
            final int channel = widestChannel;
            Collections.sort(widest, new Comparator<int[]>() {
                @Override
                public int compare(int[] a, int[] b) {
                    return channel(a[0], channel) - channel(b[0], channel);
                }
            });
            long total = 0, half = 0;
            for (int[] c : widest) total += c[1];
            // Splits at the weighted median: counts 3, 1, 4 (total 8) reach 4 of 8 after two
            // entries, so split is 2. The loop stops one entry short of the end, so both halves
            // keep at least one color.
            int split = 1;
            for (int i = 0; i < widest.size() - 1; i++) {
                half += widest.get(i)[1];
                split = i + 1;
                if (half * 2 >= total) break;
            }
            boxes.remove(widest);
            boxes.add(new ArrayList<>(widest.subList(0, split)));
            boxes.add(new ArrayList<>(widest.subList(split, widest.size())));
        }
        List<int[]> palette = new ArrayList<>();
        for (List<int[]> box : boxes) {
            // Every box holds at least one color, so n is never zero; the entry is the
            // count-weighted mean color of the box and its pixel count.
            long r = 0, g = 0, b = 0, n = 0;
            for (int[] c : box) {
                r += (long) Color.red(c[0]) * c[1];
                g += (long) Color.green(c[0]) * c[1];
                b += (long) Color.blue(c[0]) * c[1];
                n += c[1];
            }
            palette.add(new int[]{Color.rgb((int) (r / n), (int) (g / n), (int) (b / n)), (int) n});
        }
        return palette;
    }

    private static List<int[]> mergeClose(List<int[]> palette, int strength) {
        // Most frequent colors come first, so of two close colors the one covering more pixels is
        // kept.
        Collections.sort(palette, new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                return b[1] - a[1];
            }
        });
        List<int[]> kept = new ArrayList<>();
        for (int[] c : palette) {
            boolean close = false;
            for (int[] k : kept) {
                // Compares squared distances: with strength 10 a color is dropped when its squared
                // distance to any kept color is under 100, and strength 0 keeps every color.
                // Pixels of dropped colors later take their nearest kept color.
                close |= distance(k[0], Color.red(c[0]), Color.green(c[0]), Color.blue(c[0])) < strength * strength;
            }
            if (!close) kept.add(c);
        }
        return kept;
    }

    private static void diffuse(int[] pixels, int w, int h, List<int[]> palette) {
        // Error carried per channel and pixel; pixels are visited row by row, so error only flows
        // to the right or into the rows below.
        float[][] error = new float[3][w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                if (pixels[i] == 0) continue;
                float[] want = new float[3];
                for (int ch = 0; ch < 3; ch++) {
                    // Adds the carried error and clamps to 0..255 before matching.
                    want[ch] = Math.max(0, Math.min(255, channel(pixels[i], ch) + error[ch][i]));
                }
                pixels[i] = nearest(palette, Math.round(want[0]), Math.round(want[1]), Math.round(want[2]));
                for (int ch = 0; ch < 3; ch++) {
                    // Spreads what the chosen color missed by the kernel weights, which sum to 32:
                    // a miss of 32 gives +8 and +4 to the two pixels to the right, and +2, +4, +8,
                    // +4, +2 across the row below.
                    float rest = want[ch] - channel(pixels[i], ch);
                    for (int[] k : BURKES) {
                        int nx = x + k[0], ny = y + k[1];
                        // No ny >= 0 check is needed since dy is never negative; shares falling
                        // outside the picture are lost, and transparent pixels receive error but
                        // are skipped when reached.
                        if (nx >= 0 && nx < w && ny < h) error[ch][ny * w + nx] += rest * k[2] / 32;
                    }
                }
            }
        }
    }

    /**
     * Returns the first palette color with the smallest squared distance, or 0 when the palette is
     * empty.
     */
    private static int nearest(List<int[]> palette, int r, int g, int b) {
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int[] c : palette) {
            long d = distance(c[0], r, g, b);
            if (d < bestDistance) {
                bestDistance = d;
                best = c[0];
            }
        }
        return best;
    }

    private static long distance(int color, int r, int g, int b) {
        int dr = Color.red(color) - r, dg = Color.green(color) - g, db = Color.blue(color) - b;
        // At most 3 × 255² = 195075, so the int products cannot overflow.
        return dr * dr + dg * dg + db * db;
    }

    private static int channel(int color, int channel) {
        return (color >> (16 - 8 * channel)) & 0xFF;
    }
}
