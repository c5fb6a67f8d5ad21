// Stand-in for the Sina Weibo SDK (sign-in and posting service): what its authorisation dialog reports.
package com.weibo.net;

import android.os.Bundle;

public interface WeiboDialogListener {

	/** values holds the redirect's fields (access_token, expires_in, ...). */
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onError(DialogError e);

	void onCancel();
}
