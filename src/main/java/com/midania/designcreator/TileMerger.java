/*
 * Joins a grid of PNG tile files into one PNG with the PNGJ library. Tiles are listed row by row,
 * nTilesX per row. The output width is the sum of the widths in the first tile row, and its height
 * is the sum of the heights in the first tile column. Bit depth, alpha, greyscale, indexing,
 * palette and transparency come from the first tile. Each band of tiles is then opened together
 * and its scanlines are laid side by side into each output row.
 */
package com.midania.designcreator;

import android.util.Log;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;
import ar.com.hjg.pngj.chunks.ChunkCopyBehaviour;
import ar.com.hjg.pngj.chunks.ChunkLoadBehaviour;

import java.io.File;
import java.util.Arrays;

// static class
public final class TileMerger
{
    /**
     * The tile count must be a multiple of nTilesX: 6 tiles with nTilesX 3 give 2 rows, while 7
     * tiles give 7/3 = 2 and 2*3 = 6, which differs from 7, so it throws; nTilesX 0 fails in the
     * division.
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
        // Only the first row sets the width, so every row is expected to have the same total
        // width.
        for (int i = 0; i < nTilesX; ++i)
        {
            PngReader r = new PngReader(new File(tiles[i]));
            x += r.imgInfo.cols;
            r.close();
        }
        int y = 0;
        // Stepping by nTilesX visits the first tile of each row, e.g. indices 0 and 3 when nTilesX
        // is 3.
        for (int i = 0; i < tiles.length; i += nTilesX)
        {
            PngReader r = new PngReader(new File(tiles[i]));
            y += r.imgInfo.rows;
            r.close();
        }

        // 2. create merged image writer
        final PngReader reader = new PngReader(new File(tiles[0]));
        final ImageInfo imgInfo0 = reader.imgInfo;
        final PngReader[] dstTileReaders = new PngReader[nTilesX];
        final ImageInfo dstImgInfo = new ImageInfo(x, y, imgInfo0.bitDepth, imgInfo0.alpha, imgInfo0.greyscale, imgInfo0.indexed);
        // The overwrite flag lets an existing output file be replaced.
        final PngWriter writer = new PngWriter(new File(dstTileFileName), dstImgInfo, /*overwrite*/true);

        // 3. merge
        Log.d("Image info rows", String.valueOf(dstImgInfo.rows));
        // Copies the palette and transparency chunks from the first tile before it is closed.
        writer.copyChunksFrom(reader.getChunksList(), ChunkCopyBehaviour.COPY_PALETTE | ChunkCopyBehaviour.COPY_TRANSPARENCY);
        reader.readSkippingAllRows();
        reader.close();
        // One full-width line, reused for every output row.
        final ImageLineInt dstLine = new ImageLineInt(dstImgInfo);
        // Counts output rows across all bands, so writeRow gets absolute row numbers.
        int nLine = 0;
        try
        {
            for (int iy = 0; iy < nTilesY; ++iy)
            {
                // Zeroing before each band leaves any width the band's tiles do not cover as 0.
                Arrays.fill(dstLine.getScanline(), 0);
                for (int ix = 0; ix < nTilesX; ++ix)
                {
                    // Opens every tile of the band at once; chunks are not loaded because only
                    // pixels are read.
                    dstTileReaders[ix] = new PngReader(new File(tiles[iy * nTilesX + ix]));
                    dstTileReaders[ix].setChunkLoadBehaviour(ChunkLoadBehaviour.LOAD_CHUNK_NEVER);
                    Log.d("Opened file", tiles[iy * nTilesX + ix]);
                }

                // The band's height is taken from its first tile, so all tiles in a band should
                // have the same height.
                final int tileHeight = dstTileReaders[0].imgInfo.rows;

                for (int line = 0; line < tileHeight; ++line, ++nLine)
                {
                    int dstIdx = 0;
                    for (int ix = 0; ix < dstTileReaders.length; ++ix)
                    {
                        // Rows are read in increasing order; the cast relies on the reader
                        // returning integer lines.
                        final ImageLineInt srcLine = (ImageLineInt)dstTileReaders[ix].readRow(line);
                        System.arraycopy(
                                srcLine.getScanline(), 0, dstLine.getScanline(), dstIdx, srcLine.getScanline().length);
                        dstIdx += srcLine.getScanline().length;
                    }
                    writer.writeRow(dstLine, nLine);
                }

                // Each band's readers are closed before the next band opens, so at most nTilesX
                // tile files are open at a time.
                for (int ix = 0; ix < nTilesX; ++ix)
                {
                    dstTileReaders[ix].close();
                }
            }
            Log.d("Writed rows", String.valueOf(nLine));
            // Completes the output file once every row has been written.
            writer.end();
        }
        finally
        {
            // A failed read leaves no tile reader or the writer open.
            for (PngReader tileReader : dstTileReaders)
            {
                // Slots never opened are still null and are skipped.
                if (tileReader != null) tileReader.close();
            }
            writer.close();
        }
    }
}
