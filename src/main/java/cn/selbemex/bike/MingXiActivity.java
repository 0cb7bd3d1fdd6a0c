/*
 * Shows the user's charge history. onCreate shows a loading dialog and starts a worker thread that
 * calls the chargedetail command with the token stored in Dom. ChargeDetail_GET turns each record
 * of the returned data array into a map of order number, amount, pay type and formatted end date,
 * and collects the maps in arrlist. handler then binds arrlist to the list on the main thread, or
 * shows a toast with the error text.
 */
package cn.selbemex.bike;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.andhan1.loadingprogress.LoadingDialog;
import cn.andhan1.util.Dom;
import cn.andhan1.util.StreamTool;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MingXiActivity extends Activity {
	private LoadingDialog dialog;
	SimpleAdapter adapter;
	ListView listview;
	/**
	 * Built on the worker thread and read by handler case 1. It is replaced on each load and stays
	 * null when the server returns an empty list.
	 */
	ArrayList<HashMap<String,String>> arrlist;
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_minxi);
		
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
				MingXiActivity.this.finish();
			}
		});			
		
		
		// The dialog is shown before the thread starts. It is closed either by ChargeDetail_GET
		// itself or by handler case 3.
		dialog = new LoadingDialog(this, R.layout.view_tips_loading);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				ChargeDetail_GET();
			}
		}).start();	
		
		// The list is looked up after the thread starts. This works because handler case 1 runs on
		// the main thread, which cannot happen until onCreate has returned.
		listview=(ListView)findViewById(R.id.listview);		
	}
	
	
	
	
	/**
	 * Loads the charge records. An empty data array only closes the dialog and leaves the list
	 * blank. A refusal passes the server's text to handler case 3, and so do a non-200 answer and
	 * any exception, with a network-failure text.
	 */
	private void ChargeDetail_GET(){	
		String strUrl="";
		
		try{
			strUrl=Dom.UserApi+"?cmd=chargedetail&logintoken="+Dom.UserToKen;    		
		       
			HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
			conn.setRequestProperty("contentType", "UTF-8");
			conn.setRequestProperty("Accept-Charset", "utf-8");
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");			   
			if (conn.getResponseCode() == 200) {							
				InputStream inStream = conn.getInputStream();							
				byte[] data = StreamTool.read(inStream);			
				String Stringjson = new String(data);
				System.out.println(Stringjson);
				JSONObject json= new JSONObject(Stringjson);
				if(json.getString("success").equals("true")){
					
					JSONArray jsonarr=new JSONArray(json.getString("data"));
					if(jsonarr.length()>0){		
						arrlist=new ArrayList<HashMap<String,String>>();
						for(int i=0;i<jsonarr.length();i++){
							JSONObject jsondev=jsonarr.getJSONObject(i);
							HashMap<String, String> map = new HashMap<String, String>(); 
							map.put("OrderNum",jsondev.getString("OrderNum"));
							// The amount is shown as sent with 元 appended. For example, 5.00
							// becomes 5.00元.
							String Money=jsondev.getString("Money")+"元";
							map.put("Money",Money);
							map.put("PayType", jsondev.getString("PayType"));
							String date=jsondev.getString("EndDate");
							// Reads the digits between the parentheses as epoch milliseconds. For
							// example, "/Date(1500000000000)/" gives 1500000000000, formatted in
							// the device time zone. Anything else inside the parentheses, or no
							// parentheses at all, throws; the catch below then drops the whole
							// list and reports the failure.
							long time=Long.parseLong(date.substring(date.indexOf("(")+1,date.indexOf(")")));
							Date d=new Date(time);
							SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  //设置时间显示格式
							String dateStr = sdf.format(d);
							map.put("EndDate",dateStr);
							arrlist.add(map);
						}
						// On success the dialog is dismissed here on the worker thread, before the
						// list is bound, so handler case 1 does not touch it.
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						Message msg = new Message();
				        msg.what = 1;  
				        handler.sendMessage(msg);

					}else{
						dialog.dismiss();
					}
				}else{
					Message msg = new Message();
			        msg.what = 3;  
			        // The server's msg text is what the toast shows on a refusal.
			        msg.obj=json.getString("msg");
			        handler.sendMessage(msg);					
				}
			}else{
				// obtainMessage(3, text) puts the text in obj, the same field case 3 reads for the
				// toast.
				handler.obtainMessage(3, "网络连接失败").sendToTarget();
			}
		}catch(Exception e){
			handler.obtainMessage(3, "网络连接失败").sendToTarget();
		}
	}
 
	
		
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The keys map in order to the four row views: EndDate to date, OrderNum to devid,
				// Money to price and PayType to type.
				adapter =new SimpleAdapter(MingXiActivity.this, arrlist, R.layout.itrm_mingxi, 
						new String[]{"EndDate","OrderNum","Money","PayType"}, 
						new int[]{R.id.date,R.id.devid,R.id.price,R.id.type});
				listview.setAdapter(adapter);
								
				break;
			case 3:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}				
				Toast.makeText(MingXiActivity.this, (String)msg.obj, Toast.LENGTH_LONG).show();			
				break;	
			}
		}
	};
		
	
	
	
}
