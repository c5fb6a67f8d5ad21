/*
 * Renders the first page of a PDF file into one bitmap and saves it as an image at the given path.
 * The page is scaled to fit a fixed box and split into tile sizes. The tile is then enlarged by
 * fixed factors before the pages provider renders it. pageSizes and scaling0 are set inside
 * startParsePdf_Png and read by the size helpers, so those helpers only work after that point in
 * the call.
 */
package com.lorribex.mogen.pdf;

import android.graphics.Bitmap;

import com.teltetra.util.BitmapUtil;

import cx.hell.android.lib.pagesview.Tile;
import cx.hell.android.lib.pdf.PDF;
import cx.hell.android.pdfview.PDFPagesProvider;

import java.io.File;

public class PdfToBitmapUtil {
	private PDF pdf = null;
	private PDFPagesProvider pdfPagesProvider = null;
	private static final int MAX_TILE_WIDTH = 640;
	private static final int MIN_TILE_WIDTH = 256;
	private static final int MIN_TILE_HEIGHT = 128;
	private static final int MAX_TILE_PIXELS = 230400;
	private int[][] pageSizes;

	public boolean startParsePdf_Png(String pdfpath, String pngpath) {
		int K_width = 864;
		int K_height = 1537;
		int zoom_w = 2;
		int zoom_h = 3;

		boolean isok;
		try {
			pdf = new PDF(new File(pdfpath), 2);
			pdfPagesProvider = new PDFPagesProvider(pdf, false, false, true);
			pageSizes = pdfPagesProvider.getPageSizes();
			// scaling0 is the smaller of the height and width ratios, so the whole first page fits
			// the box without distortion.
			scaling0 = Math.min((float) K_height / (float) pageSizes[0][1], (float) K_width
					/ (float) pageSizes[0][0]);

			int tileSizes[] = new int[2];
			int w = getCurrentPageWidth(0);
			int h = (int) getCurrentPageHeight(0);
			getGoodTileSizes(tileSizes, w, h);
			// The tile grows 2 times in width and 3 times in height. For example, a 500 by 460
			// tile becomes a 1000 by 1380 render area.
			int width = tileSizes[0] * zoom_w;
			int height = tileSizes[1] * zoom_h;
			// zoomLevel 1000 times scaling0 is the zoom given to the Tile. This matches scale(),
			// where zoomLevel times 0.001 equals 1.
			Tile tile = new Tile(0, (int) (zoomLevel * scaling0), 0, 0, 0, width, height);
			Bitmap bm = pdfPagesProvider.renderBitmap(tile);
			if (bm == null) {
				isok = false;
			} else {
				BitmapUtil.saveFile(bm, pngpath);
				if (bm != null) {
					bm.recycle();
					System.gc();
				}
				isok = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			isok = false;
		}

		return isok;
	}

	private float scaling0;
	private int zoomLevel = 1000;
	private int rotation = 0;

	private void getGoodTileSizes(int[] sizes, int pageWidth, int pageHeight) {
		sizes[0] = getGoodTileSize(pageWidth, MIN_TILE_WIDTH, MAX_TILE_WIDTH);
		// The height limit depends on the chosen width, so one tile stays within MAX_TILE_PIXELS.
		// A width of 500 allows heights up to 230400/500 = 460.
		sizes[1] = getGoodTileSize(pageHeight, MIN_TILE_HEIGHT, MAX_TILE_PIXELS / sizes[0]);
	}

	private float getCurrentPageHeight(int pageno) {
		// An odd rotation swaps the width and height indices. rotation is always 0 here, so index
		// 1 is the height.
		float realpageheight = pageSizes[pageno][(rotation % 2 == 0 ? 1 : 0)];
		float currentpageheight = scale(realpageheight);
		return currentpageheight;
	}

	private float scale(float unscaled) {
		return unscaled * scaling0 * zoomLevel * 0.001f;
	}

	private int getCurrentPageWidth(int pageno) {
		float realpagewidth = pageSizes[pageno][(rotation % 2 == 0 ? 0 : 1)];

		float currentpagewidth = scale(realpagewidth);
		return (int) currentpagewidth;
	}

	// Splits pageSize into equal tiles no larger than maxSize, but not smaller than minSize.
	private int getGoodTileSize(int pageSize, int minSize, int maxSize) {
		if (pageSize <= 2)
			return 2;
		if (pageSize <= maxSize)
			return pageSize;
		// Example: pageSize 1000 with max 640 needs (1000+639)/640 = 2 tiles, each (1000+1)/2 =
		// 500 pixels. minSize only raises results that would fall below it.
		int numInPageSize = (pageSize + maxSize - 1) / maxSize;
		int proposedSize = (pageSize + numInPageSize - 1) / numInPageSize;
		if (proposedSize < minSize)
			proposedSize = minSize;
		return proposedSize;
	}
}
