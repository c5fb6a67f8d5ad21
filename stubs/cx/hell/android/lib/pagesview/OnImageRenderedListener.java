/*
 * Stand-in for the native PDF library's listener type (cx.hell.android.lib.pagesview.OnImageRenderedListener):
 * PagesProvider only names it, so it holds no members.
 */
package cx.hell.android.lib.pagesview;

public interface OnImageRenderedListener {
}
