/*
 * Charges a user's balance for a book through a GET request. On success it records the purchase
 * both on the server and in the local reader_shujia table, then opens ShuJiaActivity. pay makes
 * the network call on the caller's thread, and it takes the progress dialog and the toast helper
 * so it can close the dialog and report the result itself.
 */
package com.lorribex.mogen.thread;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.lorribex.mogen.activity.ShuJiaActivity;
import com.lorribex.mogen.data.Constants;
import com.lorribex.mogen.data.DataBaseHelper;
import com.teltetra.util.HttpConnent;
import com.teltetra.util.ToastUtil;

import java.net.URLEncoder;

public class PayMoneyThread {
	
	
	private String url="http://reader.example/epub/sucess_android.php?action=pay&email=";
	
	
	public void pay(DataBaseHelper mDatabaseHelper,Activity activity,String name,ProgressDialog dialog,String bookname,String bookid,String iconpath,String type,String mark,int pagenumber,double price,ToastUtil tu){
		
		// The name is URL-encoded and the price is appended as Java prints a double; for example,
		// 9.9 gives "&pay=9.9".
		url=url+URLEncoder.encode(name)+"&pay="+price;
		
		String code=HttpConnent.getStringForWeb(url,10000);
		// The dialog is dismissed before the result is checked, so it closes on both outcomes.
		dialog.dismiss();
		if(code.equals("NO")){
			
			tu.showDefultToast("支付失败！");
		}else{
			tu.showDefultToast("支付成功！");
			new Thread(new AddBookToMyId(Constants.Info_User.getEmail(), bookid)).start();
			String sql = "insert into reader_shujia(name,bookid,iconpath,type,mark,last,chapter,percent,pagenum) values(?,?,?,?,?,?,?,?,?)";
			// The percent column stores "0/" plus the page count, so 120 pages gives "0/120"; the
			// same count is also written to pagenum.
			mDatabaseHelper.execSQL(sql,new Object[] { bookname,bookid,iconpath,type,mark,"1/0.00f","no","0/"+pagenumber,pagenumber});
			
			 Intent intent=new Intent();
		     // SINGLE_TOP reuses ShuJiaActivity if it is already on top of the task instead of
		     // stacking another copy.
		     intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		     intent.setClass(activity, ShuJiaActivity.class);
		     activity.startActivity(intent);
		}
	}
	
}
