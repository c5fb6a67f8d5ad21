/*
 * Builds a dialog entirely in code: a vertical LinearLayout of rows, each holding up to COLUMNS
 * square swatches taken from a fixed palette. The swatch matching the initial colour gets a thick
 * light border. Tapping any swatch passes its ARGB value to the listener and then closes the
 * dialog.
 */
package com.teltetra.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 选色对话框：一块色板，点选一种颜色后通过OnColorChangedListener返回
 */
public class ColorPickerDialog extends Dialog {
	/**
	 * There are 16 entries, which with COLUMNS = 4 gives four full rows. The order here is the
	 * on-screen order, left to right and then top to bottom.
	 */
	private static final int[] COLORS = { Color.BLACK, Color.DKGRAY, Color.GRAY,
			Color.WHITE, Color.RED, 0xFFFF8000, Color.YELLOW, 0xFF804000,
			Color.GREEN, 0xFF008000, Color.CYAN, 0xFF008080, Color.BLUE,
			0xFF000080, Color.MAGENTA, 0xFF800080 };
	private static final int COLUMNS = 4;

	public interface OnColorChangedListener {
		public void colorChanged(int color);
	}

	public ColorPickerDialog(Context context, int initialColor, String title,
			final OnColorChangedListener listener) {
		super(context);
		setTitle(title);
		// Swatch edge is 48 dp in pixels; at density 1.5 this is 72 px, giving 18 px padding and a
		// 7 px highlight stroke.
		int size = (int) (48 * context.getResources().getDisplayMetrics().density);
		LinearLayout palette = new LinearLayout(context);
		palette.setOrientation(LinearLayout.VERTICAL);
		palette.setPadding(size / 4, size / 4, size / 4, size / 4);
		LinearLayout row = null;
		for (int i = 0; i < COLORS.length; i++) {
			// A new row starts at indices 0, 4, 8 and 12, so row is already set before the first
			// addView.
			if (i % COLUMNS == 0) {
				row = new LinearLayout(context);
				palette.addView(row);
			}
			final int color = COLORS[i];
			GradientDrawable swatch = new GradientDrawable();
			swatch.setColor(color);
			// 当前颜色加框
			swatch.setStroke(color == initialColor ? size / 10 : 1,
					color == initialColor ? Color.LTGRAY : Color.DKGRAY);
			View view = new View(context);
			view.setBackgroundDrawable(swatch);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(4, 4, 4, 4);
			row.addView(view, lp);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is told before dismiss() and must be non-null, since it is
					// called without a check.
					listener.colorChanged(color);
					dismiss();
				}
			});
		}
		setContentView(palette);
	}
}
