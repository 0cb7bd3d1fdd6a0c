/*
 * Shows the wallet balance. onCreate posts 1 to handler so the balance already cached in Dom
 * appears at once. A worker thread then refreshes the account fields from the getinfo command and
 * posts 1 again to redraw the balance. onResume starts the same refresh, so returning from the
 * top-up, refund or detail screens updates the balance. The buttons open ChongZhiActivity with
 * fixed balance top-up extras, TuiKuanActivity and MingXiActivity.
 */
package cn.selbemex.bike;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.andhan1.util.Dom;
import cn.andhan1.util.StreamTool;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MyQianBaoActivity extends Activity {
	
	TextView tv_yue,tv_yajin;
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myqianbao);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		     Window window = getWindow(); 
		   //取消状态栏透明
		   window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		   //添加Flag把状态栏设为可绘制模式
		   window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		   //设置状态栏颜色
		   window.setStatusBarColor(getResources().getColor(R.color.green));
		}
		
		
		Button mButtonBack = (Button) findViewById(R.id.button_back);
		mButtonBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyQianBaoActivity.this.finish();
			}
		});		
		
		tv_yue=(TextView)findViewById(R.id.tv_yue);
		// The message is handled after onCreate returns. It shows the balance that login stored in
		// Dom before the refresh answers.
		Message msg = new Message();
        msg.what = 1;  
        handler.sendMessage(msg);
         
		new Thread(new Runnable() {
			@Override
			public void run() {
					UserToken_GET();
			}
		}).start();
		
		Button bt_chongzhi=(Button)findViewById(R.id.bt_chongzhi);
		bt_chongzhi.setOnClickListener(new OnClickListener() {			
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(MyQianBaoActivity.this, ChongZhiActivity.class);
				intent.putExtra("subject", "余额充值");
				intent.putExtra("body", "余额充值");
				// All extras, including amount and type, are passed as strings, each with the
				// value "0".
				intent.putExtra("amount", "0");
				intent.putExtra("type", "0");
				intent.putExtra("remark", "余额");
		        Log.i("rz", "跳转到充值界面");
		        Log.i("rz", "" + intent);

				startActivity(intent);
			}
		});
		
		Button button = (Button) findViewById(R.id.bt_tuikuan);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyQianBaoActivity.this, TuiKuanActivity.class);
				startActivity(intent);
			}
		});
		
		TextView mingxi=(TextView)findViewById(R.id.mingxi);
		mingxi.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent();
				intent.setClass(MyQianBaoActivity.this, MingXiActivity.class);
				startActivity(intent);
			}
		});
		
	}
	
		
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Shows the server's balance text exactly as received. Only YJMoney is
				// reformatted, in UserToken_GET.
				tv_yue.setText(Dom.AppMoney);
				break;

			}
		}
	};
	
	
	/**
	 * Refreshes the balance, deposit, order and profit fields in Dom from getinfo and posts 1 on
	 * success. A refusal, a non-200 answer or an exception posts nothing, so the screen keeps the
	 * older balance.
	 */
	private void UserToken_GET(){	
		String strUrl="";
		
		try{
			strUrl=Dom.UserApi+"?cmd=getinfo&logintoken="+Dom.UserToKen;    		
		       
			HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
			conn.setRequestProperty("contentType", "UTF-8");
			conn.setRequestProperty("Accept-Charset", "utf-8");
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");			   
			if (conn.getResponseCode() == 200) {							
				InputStream inStream = conn.getInputStream();							
				byte[] data = StreamTool.read(inStream);			
				String Stringjson = new String(data);
				JSONObject json= new JSONObject(Stringjson);
				if(json.getString("success").equals("true")){
						
					JSONObject userjson=new JSONObject(json.getString("data"));
					Dom.UserFace=userjson.getString("UserFace");
					Dom.AppMoney=userjson.getString("AppMoney");
					Dom.YJMoney=userjson.getString("YJMoney");
					// The deposit is reformatted to two decimals, so "199" becomes "199.00". A
					// non-numeric value throws, which skips the remaining fields and the redraw
					// message.
					Dom.YJMoney=String.format("%.2f",Double.parseDouble(Dom.YJMoney));
					Dom.YJOrderNumber=userjson.getString("YJOrderNumber");
					Dom.YJPayType=userjson.getString("YJPayType");
					Dom.AppProfit=userjson.getString("AppProfit");//收益
					Dom.AppHadProfit=userjson.getString("AppHadProfit");
							
					Message msg = new Message();
				    msg.what = 1;  
				    handler.sendMessage(msg);
				}
			}									
		}catch(Exception e){}
	}
	
	@Override
	protected void onResume() {
		// Runs on every resume, including the first one right after onCreate, so opening the
		// screen starts two getinfo requests.
		new Thread(new Runnable() {
			@Override
			public void run() {
					UserToken_GET();
			}
		}).start();
		
		super.onResume();
	}
	
}
