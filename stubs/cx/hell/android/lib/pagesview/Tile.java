/*
 * Stand-in for the native PDF library's tile (cx.hell.android.lib.pagesview.Tile): a rectangle of one page
 * at a zoom given in thousandths, to be rendered into a bitmap of its size.
 */
package cx.hell.android.lib.pagesview;

public class Tile {
	public final int page, zoom, x, y, rotation, width, height;

	public Tile(int page, int zoom, int x, int y, int rotation, int width, int height) {
		this.page = page;
		this.zoom = zoom;
		this.x = x;
		this.y = y;
		this.rotation = rotation;
		this.width = width;
		this.height = height;
	}
}
