/*
 * Posts the email and password to the login endpoint and, on a JSON reply, replaces the shared
 * Constants.Info_User with the name, uid, email and money it carries. The Handler receives 1 on
 * success, 2 when the reply contains '#', and 0 for the "NO" network marker or a reply that lacks
 * the expected JSON fields.
 */
package com.lorribex.mogen.thread;

import android.content.Context;
import android.os.Handler;

import com.lorribex.mogen.data.Constants;
import com.lorribex.mogen.data.UserInfo;
import com.teltetra.util.HttpConnent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginThread implements Runnable{

	private Handler handler;
	private String username;
	private String password;
	private String url;
	
	public LoginThread(Handler handler,Context c,String username,String password){
		
		this.handler=handler;
		this.username=username;
		this.password=password;
		
	}
	
	@Override
	public void run() {
		
		url="http://reader.example/epub/sucess_android.php?action=login";
		Map<String, String> params=new HashMap<String, String>();
		params.put("email", username);
		params.put("pass", password);
		
		String code=HttpConnent.doHttpPost(url,params,8000);
		
		if(code.equals("NO")){
			
			handler.sendEmptyMessage(0);
		}else if(code.contains("#")){
			// The '#' test runs before JSON parsing, so any reply containing that character is
			// reported as 2 even if it would parse.
			handler.sendEmptyMessage(2);
		}else if(getInfo(code)){
			handler.sendEmptyMessage(1);
			
		}else{
			handler.sendEmptyMessage(0);
		}
		
	}

	
	private boolean getInfo(String code){
		try {
			// Info_User is replaced before parsing, and the setters only run after all four
			// getString calls succeed, so a failed parse leaves an empty UserInfo rather than the
			// previous user.
			Constants.Info_User=new UserInfo();
			JSONObject jsonobj=new JSONObject(code);
			String name=jsonobj.getString("name");
			String uid=jsonobj.getString("uid");
			String email=jsonobj.getString("email");
			String money=jsonobj.getString("money");
			Constants.Info_User.setEmail(email);
			Constants.Info_User.setUsername(name);
			Constants.Info_User.setUid(uid);
			Constants.Info_User.setMoney(money);
			
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
}
