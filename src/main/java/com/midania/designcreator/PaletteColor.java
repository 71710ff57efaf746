package com.midania.designcreator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One palette entry: a color (or the texture stored for it in the current design folder), its icon
 * and the number of cells and lines that use it.
 */
public final class PaletteColor {
    private final Integer color;
    private final int iconIndex;
    private final Bitmap bitmap;
    private int count;

    public PaletteColor(Integer color, int count, int iconIndex) {
        this.color = color;
        this.count = count;
        this.iconIndex = iconIndex;
        File texture = new File(filePath(color));
        // The texture is read once, when the entry is made, so a file saved later is not seen by
        // this entry. Without a file, bitmap is null.
        bitmap = texture.exists() ? BitmapFactory.decodeFile(texture.getPath()) : null;
    }

    /**
     * @return path of the color's texture PNG in the current design folder
     */
    public static String filePath(Integer color) {
        // Masks to unsigned, so opaque colors (negative ints) give positive names. For example,
        // opaque black gives 4278190080.png.
        return DesignCreatorApplication.getCurrentDir() + File.separator + (color & 0xFFFFFFFFL) + ".png";
    }

    public static void saveBitmap(Integer color, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(filePath(color))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A write failure is only logged; the caller gets no signal.
            e.printStackTrace();
        }
    }

    /**
     * @return perceived brightness of the color, 0 (black) to 255 (white)
     */
    public static int brightness(Integer color) {
        // The weights sum to 1000, so white gives 255 and black gives 0.
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    public Integer getColor() {
        return color;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getIconIndex() {
        return iconIndex;
    }

    /**
     * Entries are never deselected, so the cells of every color are painted.
     */
    public boolean isSelected() {
        return true;
    }

    public String getLabel() {
        // Drops alpha. For example, opaque red prints #FF0000.
        return String.format("#%06X", color & 0xFFFFFF);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
