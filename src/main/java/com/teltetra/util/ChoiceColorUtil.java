/*
 * Shows a color picker preset to the stored "fond_color" preference, or to the Black color
 * resource when none is stored. Each chosen color is written back to that preference and then
 * handed to the caller's ColorCallback.
 */
package com.teltetra.util;

import android.content.Context;

import com.lorribex.mogen.activity.R;
import com.lorribex.mogen.data.MyPreference;
import com.teltetra.view.ColorPickerDialog;

public class ChoiceColorUtil {

	/**
	 * 选择颜色
	 */
	public static void showDialog(Context c, final ColorCallback colorCallback) {
		final MyPreference myPreference = new MyPreference(c);
		int defult = myPreference.readInt("fond_color", c.getResources().getColor(R.color.Black));
		ColorPickerDialog dialog = new ColorPickerDialog(c, defult, "请选择颜色", new ColorPickerDialog.OnColorChangedListener() {

			@Override
			public void colorChanged(int color) {
				myPreference.write("fond_color", color);
				colorCallback.setcolor(color);
			}
		});
		dialog.show();
	}

	public interface ColorCallback {
		public void setcolor(int color);
	}
}
