/*
 * Abstract page source: subclasses report page count, per-page sizes and render-ahead, and receive
 * the currently visible tiles.
 */
package cx.hell.android.lib.pagesview;

import java.util.Collection;

public abstract class PagesProvider {
    public abstract int[][] getPageSizes();

    public abstract void setVisibleTiles(Collection<Tile> collection);

    public abstract float getRenderAhead();

    public abstract int getPageCount();

    /**
     * Does nothing by default, so the listener is dropped unless a subclass overrides this.
     */
    public void setOnImageRenderedListener(OnImageRenderedListener listener) {
    }
}
