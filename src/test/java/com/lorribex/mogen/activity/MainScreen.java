/*
 * Main-screen steps shared by the shelf and store tests: opening a book's detail dialog from the
 * "new" gallery and logging in through the login dialog. Both drive the real views with clicks and
 * then block on Wait.until, so the caller gets a dialog or a session that is already in place.
 */
package com.lorribex.mogen.activity;

import android.app.Dialog;
import android.widget.EditText;

import com.lorribex.mogen.Wait;
import com.lorribex.mogen.data.Constants;

import org.robolectric.shadows.ShadowDialog;

/** Steps on the main screen that several job tests take. */
final class MainScreen {

	/** Clicks the book's cover in the top gallery ("new") and returns the detail dialog it opens. */
	static Dialog detail(MainActivity main, String id) {
		// The current dialog is kept so the wait can tell the new detail dialog apart from one
		// that was already showing.
		Dialog before = ShadowDialog.getLatestDialog();
		// Switching to the "new" tab makes the gallery show Info_New, which is the list the index
		// below is searched in.
		main.findViewById(R.id.img_new).performClick();
		int i = 0;
		// There is no bound check, so an id missing from Info_New ends in an
		// IndexOutOfBoundsException.
		while (!Constants.Info_New.get(i).getId().equals(id)) {
			i++;
		}
		main.findViewById(R.id.main_gallery_top)
				.findViewWithTag(Constants.Info_New.get(i).getIconurl() + Constants.Icon_Tag + i).performClick();
		// The detail dialog counts as open only when it is new, showing and holds the buy button.
		Wait.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.bookdialog_buy) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** Logs in through the login dialog. */
	static void login(MainActivity main, String email, String pass) {
		// Cleared first so the wait below needs a fresh login to set it, and does not pass on an
		// earlier session.
		Constants.OnlineState = false;
		main.findViewById(R.id.main_top_menu_login).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.login_edit_user)).setText(email);
		((EditText) login.findViewById(R.id.login_edit_pass)).setText(pass);
		login.findViewById(R.id.button_login).performClick();
		// Blocks until the login sets OnlineState, which may happen on another thread.
		Wait.until(() -> Constants.OnlineState);
	}
}
