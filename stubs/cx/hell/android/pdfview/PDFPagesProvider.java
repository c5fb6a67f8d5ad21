/*
 * Stand-in for the native PDF library's pages provider (cx.hell.android.pdfview.PDFPagesProvider): page sizes
 * and tile rendering are handed on to Apache PDFBox, whose picture is copied into an android Bitmap.
 */
package cx.hell.android.pdfview;

import android.graphics.Bitmap;

import cx.hell.android.lib.pagesview.PagesProvider;
import cx.hell.android.lib.pagesview.Tile;
import cx.hell.android.lib.pdf.PDF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Collection;

public class PDFPagesProvider extends PagesProvider {
	private PDDocument document;
	private PDFRenderer renderer;

	/** The three flags tune the native renderer; PDFBox needs none of them. */
	public PDFPagesProvider(PDF pdf, boolean flag1, boolean flag2, boolean flag3) {
		document = pdf.getDocument();
		renderer = new PDFRenderer(document);
	}

	/** Width and height of each page in points, as shown (rotation applied). */
	@Override
	public int[][] getPageSizes() {
		int[][] sizes = new int[getPageCount()][2];
		for (int i = 0; i < sizes.length; i++) {
			PDRectangle box = document.getPage(i).getCropBox();
			boolean turned = document.getPage(i).getRotation() % 180 != 0;
			sizes[i][0] = Math.round(turned ? box.getHeight() : box.getWidth());
			sizes[i][1] = Math.round(turned ? box.getWidth() : box.getHeight());
		}
		return sizes;
	}

	/**
	 * Tiles given here are dropped, so nothing is rendered ahead and no OnImageRenderedListener is
	 * told; the library's provider queues uncached tiles for its rendering thread. Here pages are
	 * drawn only when renderBitmap is called.
	 */
	@Override
	public void setVisibleTiles(Collection<Tile> collection) {
	}

	@Override
	public float getRenderAhead() {
		return 0;
	}

	@Override
	public int getPageCount() {
		return document.getNumberOfPages();
	}

	/** Renders the tile's rectangle of its page at zoom / 1000; what lies beyond the page stays white. */
	public Bitmap renderBitmap(Tile tile) {
		try {
			BufferedImage image = new BufferedImage(tile.width, tile.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.setBackground(Color.WHITE); // PDFBox clears the page with the background colour
			g.clearRect(0, 0, tile.width, tile.height);
			g.translate(-tile.x, -tile.y);
			renderer.renderPageToGraphics(tile.page, g, tile.zoom / 1000f);
			g.dispose();
			int[] pixels = image.getRGB(0, 0, tile.width, tile.height, null, 0, tile.width);
			return Bitmap.createBitmap(pixels, tile.width, tile.height, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
