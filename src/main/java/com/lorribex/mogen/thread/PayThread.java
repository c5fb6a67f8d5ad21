/*
 * Asks the server for a user's balance by email and stores the raw reply as the money of
 * Constants.Info_User. It sends 1 to the Handler, or 0 when HttpConnent returns "NO".
 */
package com.lorribex.mogen.thread;

import android.os.Handler;

import com.lorribex.mogen.data.Constants;
import com.teltetra.util.HttpConnent;

import java.net.URLEncoder;

public class PayThread implements Runnable {

	private Handler handler;
	private String name;
	private String url="http://reader.example/epub/sucess_android.php?action=info&email=";
	
	public PayThread(Handler handler,String name){
		this.handler=handler;
		this.name=name;
		
	}
	
	
	@Override
	public void run() {
		url=url+URLEncoder.encode(name);
		
		String code=HttpConnent.getStringForWeb(url,6000);
		
		if(code.equals("NO")){
			
			handler.sendEmptyMessage(0);
		}else{
			// Any reply other than "NO" is stored as the balance text without a format check.
			Constants.Info_User.setMoney(code);
			handler.sendEmptyMessage(1);
		}
	}
	
}
