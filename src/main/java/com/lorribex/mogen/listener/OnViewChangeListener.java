/*
 * Callback that receives an int position when a view changes.
 */
package com.lorribex.mogen.listener;

public interface OnViewChangeListener {
	public void OnViewChange(int position);
}
