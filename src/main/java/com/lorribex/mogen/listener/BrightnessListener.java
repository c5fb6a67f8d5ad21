/*
 * Serves a SeekBar for one of two settings, chosen by item. With item 1, the position at release
 * becomes a stored text size and the handler is notified. With item 3, each drag step by the user
 * writes the system screen brightness and applies it to this activity's window at once. Any other
 * item value makes every callback do nothing.
 */
package com.lorribex.mogen.listener;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.lorribex.mogen.data.MyPreference;

public class BrightnessListener implements SeekBar.OnSeekBarChangeListener{
	private int textSize;
	private Activity activity;
	private int item;
	private Handler handler;
	private MyPreference myPreference;
	public BrightnessListener(Activity activity, int item, Handler handler) {
		this.activity = activity;
		this.item = item;
		this.handler = handler;
		this.myPreference = new MyPreference(activity);
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The text size is committed only when the finger lifts, so one drag gives one message and
		// one preference write. Progress 0 gives size 12, and progress 10 gives 22.
		if (item == 1) {
			textSize = seekBar.getProgress() + 12;
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
			myPreference.write("fond_size", String.valueOf(textSize));
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser) {
			if (item == 3) {
				Integer tmpInt = seekBar.getProgress();
				Settings.System.putInt(activity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS, tmpInt);
				// The value is read back with -1 as the default when the setting is absent. A
				// value of 128 gives 128/255, about 0.50, for the window. A value of 0 or -1 fails
				// the range check, so the window keeps its previous brightness but the attributes
				// are still set again.
				tmpInt = Settings.System.getInt(activity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS, -1);
				WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
				Float tmpFloat = tmpInt / 255f;
				if (tmpFloat > 0 && tmpFloat <= 1) {
					lp.screenBrightness = tmpFloat;
				}
				activity.getWindow().setAttributes(lp);
			}
		}
	}
}
