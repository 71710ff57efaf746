package com.midania.designcreator;

import android.util.Log;

import c.a.a.a.e0.d_2;
import c.a.a.a.q;
import c.a.a.a.s;
import c.a.a.a.w;
import c.a.a.a.x;

import java.io.File;
import java.util.Arrays;

// static class
public final class TileMerger
{
    /**
     * Joins equally sized grids of tiles into one image, with tiles given row by row and nTilesX
     * tiles per row. The tile count must be a multiple of nTilesX.
     */
    public static final void merge(String[] tiles, String dstTileFileName, int nTilesX)
    {
        int nTilesY = tiles.length / nTilesX;
        if (nTilesX * nTilesY != tiles.length)
        {
            throw new RuntimeException("Wrong nTilesX "+nTilesX+" for tiles size "+tiles.length);
        }

        // 1. compute merged image size
        int x = 0;
        // The total width comes from the first tile row and the total height from the first tile
        // column, so every row and column must match those sizes.
        for (int i = 0; i < nTilesX; ++i)
        {
            w r = new w(new File(tiles[i]));
            x += r.a.a;
            r.d();
        }
        int y = 0;
        for (int i = 0; i < tiles.length; i += nTilesX)
        {
            w r = new w(new File(tiles[i]));
            y += r.a.b;
            r.d();
        }

        // 2. create merged image writer
        final w reader = new w(new File(tiles[0]));
        final q imgInfo0 = reader.a;
        final w[] dstTileReaders = new w[nTilesX];
        // Pixel format fields come from the first tile, so all tiles must share that format.
        final q dstImgInfo = new q(x, y, imgInfo0.c, imgInfo0.e, imgInfo0.f, imgInfo0.g);
        final x writer = new x(new File(dstTileFileName), dstImgInfo, /*overwrite*/true);

        // 3. merge
        Log.d("Image info rows", String.valueOf(dstImgInfo.b));
        // Copies chunks from the first tile before it is closed. The 65 is passed as given.
        writer.b(reader.e(), 65);
        reader.k();
        reader.d();
        final s dstLine = new s(dstImgInfo);
        int nLine = 0;
        for (int iy = 0; iy < nTilesY; ++iy)
        {
            // Clears the row buffer before each tile row is assembled.
            Arrays.fill(dstLine.e(), 0);
            for (int ix = 0; ix < nTilesX; ++ix)
            {
                dstTileReaders[ix] = new w(new File(tiles[iy * nTilesX + ix]));
                dstTileReaders[ix].l(d_2.LOAD_CHUNK_NEVER);
                final String dstFn = tiles[iy * nTilesX + ix];
                Log.d("Opened file", String.valueOf(dstFn));
            }

            final int tileHeight = dstTileReaders[0].a.b;

            // Every tile in a row is read with the first tile's height, and nLine keeps counting
            // output rows across tile rows.
            for (int line = 0; line < tileHeight; ++line, ++nLine)
            {
                int dstIdx = 0;
                for (int ix = 0; ix < dstTileReaders.length; ++ix)
                {
                    final s srcLine = (s)dstTileReaders[ix].j(line);
                    // Source lines are laid side by side in tile order. Their total length must
                    // fit the destination line.
                    System.arraycopy(
                            srcLine.e(), 0, dstLine.e(), dstIdx, srcLine.e().length);
                    dstIdx += srcLine.e().length;
                }
                writer.m(dstLine, nLine);
            }

            for (int ix = 0; ix < nTilesX; ++ix)
            {
                dstTileReaders[ix].d();
            }
        }
        Log.d("Writed rows", String.valueOf(nLine));
        writer.e();
    }
}
