/*
 * Registers an email and password by POST and, when the server reports success, immediately logs
 * in with the same credentials to fill the shared Constants.Info_User. The Handler receives a
 * message for each stage: 0, 1 or 4 for registration, then 10, 11 or 12 for the follow-up login.
 * The login codes mirror LoginThread's 0, 1 and 2. All requests block and run in sequence inside
 * run.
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

public class RegisterThread implements Runnable{

	private Handler handler;
	private String username;
	private String password;
	private String url;
	private Context c;
	
	public RegisterThread(Handler handler,Context c,String username,String password){
		
		this.handler=handler;
		this.username=username;
		this.password=password;
		this.c=c;
	}
	
	@Override
	public void run() {

		url="http://reader.example/epub/sucess_android.php?action=reg";
		Map<String, String> params=new HashMap<String, String>();
		params.put("email", username);
		params.put("password", password);
		
		String code=HttpConnent.doHttpPost(url,params,6000);
		
		if(code.equals("NO")){
			
			handler.sendEmptyMessage(0);
		}else if(code.contains("1")){
			// The "1" test runs before the "-2" test, so a reply containing both counts as
			// success, and a reply matching neither sends no message. The 1 is sent before the
			// login request, so the receiver sees registration success while the login is still
			// pending.
			handler.sendEmptyMessage(1);
			
			// 注册成功后自动登录
			String url_zhu="http://reader.example/epub/sucess_android.php?action=login";
			Map<String, String> params_zhu=new HashMap<String, String>();
			params_zhu.put("email", username);
			params_zhu.put("pass", password);
			
			String code_zhu=HttpConnent.doHttpPost(url_zhu,params_zhu,6000);
			
			if(code_zhu.equals("NO")){
				
				handler.sendEmptyMessage(10);
			}else if(code_zhu.contains("#")){
				// As in LoginThread, a '#' in the reply is checked before JSON parsing and
				// reported as 12.
				handler.sendEmptyMessage(12);
			}else if(getInfo(code_zhu)){
				handler.sendEmptyMessage(11);
				
			}else{
				handler.sendEmptyMessage(10);
			}
			
		}else if(code.contains("-2")){
			handler.sendEmptyMessage(4);
		}
		
	}
	
	private boolean getInfo(String code){
		try {
			// Replaced before parsing, so a failed login leaves an empty UserInfo in place of any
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
