/*
 * Adds nothing to ScrollLayout; it is a separate type that layouts and lookups refer to by name.
 */
package com.teltetra.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 对话框中的分屏滚动（每屏8本书）
 */
public class ScrollLayout_Dialog extends ScrollLayout {

	public ScrollLayout_Dialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
