/*
 * Lays out and draws a UTF-8 text book one page at a time on a fixed grid. Each character takes a
 * square cell whose side equals the font size, so a line holds mLineChars cells and a page holds
 * mLineCount lines. openbook loads the whole text and lays out the first page. nextPage, prePage
 * and updatePage move the window [mStart, mEnd) and rebuild mLines, which drawing, search marking
 * and selection all read. Every layout resets the selection, so getCopyString must follow onDraw_2
 * or onDraw_3 on the same page.
 */
package com.lorribex.mogen.read;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.lorribex.mogen.activity.R;
import com.lorribex.mogen.data.Constants;
import com.lorribex.mogen.data.MyPreference;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 文本书的分页与绘制：每个字占一个边长为字号的方格，一页mLineCount行
 */
public class BookPageFactory {
	// 左右边距和上下边距（标题和百分比画在上下边距里）
	public static int marginWidth = 15;
	public static int marginHeight = 20;
	// 一页的行数
	public static int mLineCount;
	// 要标出的搜索关键字，空串为不搜索
	public static String serachText = "";

	private String mText = "";
	private int mWidth, mHeight, mFontSize, mLineChars;
	// 当前页在文本中的起止位置 [mStart, mEnd)
	private int mStart, mEnd;
	// 当前页每行的开始和显示到的位置
	private List<int[]> mLines = new ArrayList<int[]>();
	private boolean mIsFirstPage, mIsLastPage;
	private Bitmap mBgBitmap;
	private String mTitle;
	private Paint mPaint, mTitlePaint, mMarkPaint;
	// 选中文字的起止位置，相等时没有选中
	private int mSelStart, mSelEnd;

	public BookPageFactory(int w, int h, Context context, String title) {
		mWidth = w;
		mHeight = h;
		mTitle = title;
		MyPreference myPreference = new MyPreference(context);
		// The font size is stored as a string and defaults to 30. A 480x800 view then gives
		// (480-30)/30 = 15 characters per line and (800-40)/30 = 25 lines per page.
		mFontSize = Integer.valueOf(myPreference.readString("fond_size", "30"));
		mLineChars = (mWidth - marginWidth * 2) / mFontSize;
		// mLineCount is static, so the last factory constructed sets it for every reader.
		mLineCount = (mHeight - marginHeight * 2) / mFontSize;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextSize(mFontSize);
		mPaint.setColor(myPreference.readInt("fond_color",
				context.getResources().getColor(R.color.Black)));
		mTitlePaint = new Paint(mPaint);
		// The title and the percentage are drawn inside the top and bottom margins at 16 px, which
		// is marginHeight minus 4.
		mTitlePaint.setTextSize(marginHeight - 4);
		mMarkPaint = new Paint();
	}

	public void openbook(String path) throws IOException {
		Reader reader = new InputStreamReader(new FileInputStream(path), "UTF-8");
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8192];
		for (int n; (n = reader.read(buf)) > 0;) {
			sb.append(buf, 0, n);
		}
		reader.close();
		// CRLF becomes LF, so '\n' alone marks paragraph breaks and no '\r' takes up a cell.
		mText = sb.toString().replace("\r\n", "\n");
		layoutPage(0);
	}

	/**
	 * 从start排出一页
	 */
	private void layoutPage(int start) {
		mStart = start;
		mLines.clear();
		mSelStart = mSelEnd = 0;
		int p = start;
		// Stops at a full page or at the end of the text; mEnd is where the next page would begin.
		while (mLines.size() < mLineCount && p < mText.length()) {
			int[] line = nextLine(p);
			mLines.add(line);
			p = line[2];
		}
		mEnd = p;
	}

	/**
	 * 从p开始的一行：{开始, 显示到, 下一行开始}，换行符或满一行宽时断行
	 */
	private int[] nextLine(int p) {
		// With 15 cells per line, a 20-character paragraph gives {p,p+15,p+15}, then
		// {p+15,p+20,p+21}, which skips the newline. A line of exactly 15 characters also consumes
		// its newline, so no blank line follows. A lone '\n' gives the blank line {p,p,p+1}.
		int nl = mText.indexOf('\n', p);
		if (nl == -1) {
			nl = mText.length();
		}
		if (nl - p > mLineChars) {
			return new int[] { p, p + mLineChars, p + mLineChars };
		}
		return new int[] { p, nl, Math.min(nl + 1, mText.length()) };
	}

	public void nextPage() throws IOException {
		mIsFirstPage = false;
		// The flags record the outcome of this call. On the last page the layout stays unchanged
		// and islastPage turns true.
		mIsLastPage = mEnd >= mText.length();
		if (!mIsLastPage) {
			layoutPage(mEnd);
		}
	}

	public void prePage() throws IOException {
		mIsLastPage = false;
		// On the first page the layout stays unchanged and isfirstPage turns true.
		mIsFirstPage = mStart <= 0;
		if (mIsFirstPage) {
			return;
		}
		// 从前面的段首向后排行，取排在mStart之前的最后mLineCount行
		List<Integer> starts = new ArrayList<Integer>();
		int p = mStart;
		while (starts.size() < mLineCount && p > 0) {
			// Searching from p-2 skips the newline right before p, which belongs to the previous
			// paragraph. For "ab\ncd" with p=3, the search returns -1, so para is 0.
			int para = mText.lastIndexOf('\n', p - 2) + 1;
			List<Integer> paraStarts = new ArrayList<Integer>();
			// Each paragraph is laid out again from its start, so the line breaks match what
			// forward paging produces; only line starts before p are kept.
			for (int q = para; q < p; q = nextLine(q)[2]) {
				paraStarts.add(q);
			}
			starts.addAll(0, paraStarts);
			p = para;
		}
		// Takes the last mLineCount line starts. With 25 lines per page and 30 starts collected,
		// the page begins at index 5. With fewer starts the loop has already reached 0, and the
		// page begins at text position 0.
		layoutPage(starts.get(Math.max(0, starts.size() - mLineCount)));
	}

	public boolean isfirstPage() {
		return mIsFirstPage;
	}

	public boolean islastPage() {
		return mIsLastPage;
	}

	private float percent(int index) {
		// Returns 0 for empty text instead of computing 0/0, which would give NaN.
		return mText.length() == 0 ? 0 : (float) index / mText.length();
	}

	public float getStartPercent() {
		return percent(mStart);
	}

	public float getEndPercent() {
		return percent(mEnd);
	}

	/**
	 * 当前页的第一行文字，去掉会破坏书签格式的字符
	 */
	public String getStartBook() {
		if (mLines.isEmpty()) {
			return "";
		}
		// Removes quotes, backslashes and '=' from the first shown line, from mStart to where its
		// text ends.
		return mText.substring(mStart, mLines.get(0)[1]).replaceAll("['\"\\\\=]", "");
	}

	/**
	 * 移到文本的percent处：mode为1时到含有该处的那一页（1f为最后一页），否则该处为页首（保存的进度、书签）
	 */
	public void updatePage(float percent, int mode) throws IOException {
		// Rounds to a character position and clamps it to the text length: 0.5 of 1001 characters
		// rounds 500.5 to 501.
		int target = Math.min((int) Math.round((double) percent * mText.length()), mText.length());
		// Mode 1, or a target at the end, pages forward from 0 so the page boundaries match normal
		// paging. With 30 characters per page and target 40, the page is [30,60). Any other mode
		// starts the page exactly at the target, even in the middle of a line.
		if (mode == 1 || target >= mText.length()) {
			layoutPage(0);
			while (mEnd < mText.length() && mEnd <= target) {
				layoutPage(mEnd);
			}
		} else {
			layoutPage(Math.max(target, 0));
		}
		// Both flags are cleared so the next nextPage or prePage checks again from the new
		// position.
		mIsFirstPage = mIsLastPage = false;
	}

	public void setBgBitmap(Bitmap bitmap) {
		mBgBitmap = bitmap;
	}

	public void setFontDefultColor(int color) {
		mPaint.setColor(color);
		mTitlePaint.setColor(color);
	}

	public void onDraw(Canvas c) {
		if (mBgBitmap != null) {
			c.drawBitmap(mBgBitmap, null, new Rect(0, 0, mWidth, mHeight), null);
		} else {
			c.drawColor(Color.WHITE);
		}
		c.drawText(mTitle, marginWidth, marginHeight - 4, mTitlePaint);
		// Shows how far the page's end is through the text: mEnd 2500 of 10000 gives "25.00%".
		String percent = new DecimalFormat("#0.00").format(getEndPercent() * 100) + "%";
		c.drawText(percent, mWidth - marginWidth - mTitlePaint.measureText(percent),
				mHeight - 4, mTitlePaint);
		if (serachText != null && serachText.length() > 0) {
			mMarkPaint.setColor(Color.YELLOW);
			// Only matches that lie fully inside [mStart, mEnd) are marked. The search restarts at
			// i+1, so overlapping matches are marked too. hasthekey is only ever set to true here.
			for (int i = mText.indexOf(serachText, mStart); i >= 0
					&& i + serachText.length() <= mEnd; i = mText.indexOf(serachText, i + 1)) {
				Constants.hasthekey = true;
				markCells(c, i, i + serachText.length());
			}
		}
		for (int r = 0; r < mLines.size(); r++) {
			int[] line = mLines.get(r);
			for (int i = line[0]; i < line[1]; i++) {
				// Each character is drawn on its own in its cell. The baseline sits at the bottom
				// of the cell minus the descent, so descenders stay inside the cell.
				c.drawText(mText, i, i + 1, marginWidth + (i - line[0]) * mFontSize,
						marginHeight + (r + 1) * mFontSize - mPaint.descent(), mPaint);
			}
		}
	}

	/**
	 * 给文本[from, to)在本页的方格涂底色
	 */
	private void markCells(Canvas c, int from, int to) {
		for (int r = 0; r < mLines.size(); r++) {
			int[] line = mLines.get(r);
			for (int i = Math.max(from, line[0]); i < Math.min(to, line[1]); i++) {
				int x = marginWidth + (i - line[0]) * mFontSize;
				// Row r's cells start at its top edge, r font sizes below the top margin.
				int y = marginHeight + r * mFontSize;
				c.drawRect(x, y, x + mFontSize, y + mFontSize, mMarkPaint);
			}
		}
	}

	/**
	 * 第row行第col格的文字位置，end为true时取该格之后
	 */
	private int cellIndex(int row, int col, boolean end) {
		// Rows above the page map to mStart and rows below it to mEnd. Columns are clamped to the
		// line, so a column past a short line's end gives line[1].
		if (row < 0) {
			return mStart;
		}
		if (row >= mLines.size()) {
			return mEnd;
		}
		int[] line = mLines.get(row);
		return Math.min(line[0] + Math.max(col, 0) + (end ? 1 : 0), line[1]);
	}

	/**
	 * 长按：选中按下处的一格（行从底部数起，与TxtReadingActivity放选择柄的算法一致）
	 */
	public void onDraw_2(Canvas c, int x, int y) {
		int col = (x - marginWidth) / mFontSize;
		// Rows are counted up from the bottom edge. With height 800, font 30 and 25 lines, y=100
		// gives (800-100-20)/30 = 22, so the row is 25-1-22 = 2.
		int row = mLineCount - 1 - (mHeight - y - marginHeight) / mFontSize;
		mSelStart = cellIndex(row, col, false);
		mSelEnd = cellIndex(row, col, true);
		drawSelection(c);
	}

	/**
	 * 选中两个选择柄之间的文字：左柄在首格左上角左22、上51处，右柄在末格右下角左22处
	 */
	public void onDraw_3(Canvas c, int x1, int y1, int x2, int y2) {
		// The handle offsets are undone to find cells. The start handle maps to the top-left of
		// the first cell. The end handle sits at the lower-right of the last cell, so one is taken
		// off both its row and its column. With font 30, x2=73 and y2=80, the end cell is column
		// 1, row 1.
		int start = cellIndex((y1 + 51 - marginHeight) / mFontSize,
				(x1 + 22 - marginWidth) / mFontSize, false);
		int end = cellIndex((y2 - marginHeight) / mFontSize - 1,
				(x2 + 22 - marginWidth) / mFontSize - 1, true);
		// Ordering the two positions keeps the range forward even after the handles are dragged
		// past each other.
		mSelStart = Math.min(start, end);
		mSelEnd = Math.max(start, end);
		drawSelection(c);
	}

	private void drawSelection(Canvas c) {
		// The whole page is redrawn first, so the previous selection does not stay visible.
		onDraw(c);
		// The high byte 0x80 makes the highlight about half opaque, so the text drawn underneath
		// stays visible.
		mMarkPaint.setColor(0x8033B5E5);
		markCells(c, mSelStart, mSelEnd);
	}

	public String getCopyString() {
		// Gives "" until something is selected, because every layout sets both ends to 0.
		return mText.substring(mSelStart, mSelEnd);
	}
}
