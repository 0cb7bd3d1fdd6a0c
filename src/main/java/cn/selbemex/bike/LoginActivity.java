/*
 * Signs a user in with a phone number and an SMS code. The send button saves the typed phone under
 * "person" in shared preferences, shows a loading dialog and asks the server for a code on a
 * worker thread, keeping the returned smsid in msgid. Once the agreement box is ticked and a code
 * is typed, the login button runs Login_GET, UserConfig_GET and UserToken_GET in that order on one
 * worker thread. Each call reads values that the call before it stored in the shared Dom fields.
 * Results come back through mhandler, which dismisses the dialog and then either opens
 * MainActivity or shows a toast.
 */
package cn.selbemex.bike;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.andhan1.loadingprogress.LoadingDialog;
import cn.andhan1.util.Dom;
import cn.andhan1.util.StreamTool;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Phone-and-SMS-code login screen. All network calls run on worker threads and report back to
 * mhandler with what codes 1 to 4.
 */
public class LoginActivity extends Activity {
	EditText et_username,et_msg;	
	Button bt_sendmsg;
	/**
	 * Both buttons use this dialog. Each press replaces it with a new one, and mhandler dismisses
	 * whichever dialog is current, so every handler case needs a dialog to have been shown first.
	 */
	private LoadingDialog dialog;
	/**
	 * Holds the server id of the last code sent. It is set only when the SMS request reports
	 * success, and Login_GET sends it back as smsid.
	 */
	private String msgid;
	/**
	 * Read when the send button is pressed. Login_GET reuses this stored value, so edits made to
	 * the phone box after sending do not reach the login request.
	 */
	private String phone;
	/**
	 * Read from et_msg on each login press and sent URL-encoded as the code parameter.
	 */
	private String yanzhen;
	CheckBox user_text_ok;
	/**
	 * Sixty-second countdown with one-second ticks. It starts once the SMS request is answered and
	 * keeps bt_sendmsg unclickable until onFinish.
	 */
	TimeCount time = new TimeCount(60000,1000);
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// The status bar is recoloured only from Lollipop on. Older devices keep the bar from the
		// theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		     Window window = getWindow(); 
		   //取消状态栏透明
		   window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		   //添加Flag把状态栏设为可绘制模式
		   window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		   //设置状态栏颜色
		   window.setStatusBarColor(getResources().getColor(R.color.green));
		}
					
		
		
		TextView user_text=(TextView)findViewById(R.id.user_text);
		user_text.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {				
				Intent intent =new Intent(LoginActivity.this, ShareActivity.class);
				intent.putExtra("type", "user");
				startActivity(intent);
			}
		});
		
		
		et_username=(EditText)findViewById(R.id.et_username);
		et_msg=(EditText)findViewById(R.id.et_msg);
		bt_sendmsg=(Button)findViewById(R.id.bt_sendmsg);
		bt_sendmsg.setOnClickListener(new OnClickListener() {			
			public void onClick(View arg0) {				
				phone=et_username.getText().toString();
				// An empty phone field stops here with a toast and makes no request. No other
				// format check is made.
				if(!phone.equals("")){
					//存储用户名
					SharedPreferences preference = getSharedPreferences("person", Context.MODE_PRIVATE);
					Editor edit = preference.edit(); //保存数据
					edit.putString("UserName", phone); //用户名
					edit.commit();
					
					// The dialog cannot be cancelled by the user. It closes only when mhandler
					// receives the 3 or 4 that MsgData_GET posts.
					dialog = new LoadingDialog(LoginActivity.this,
							R.layout.view_tips_loading);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					
					new Thread(new Runnable() {						
						@Override
						public void run() {
							try{
								MsgData_GET(phone);
							}catch(Exception ex){
								Log.e("LoginActivity", ex.toString());
								Toast.makeText(LoginActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
							}
						}
					}).start();
					
						
				}else{
					Toast.makeText(LoginActivity.this, "请输入手机号", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		user_text_ok=(CheckBox)findViewById(R.id.user_text_ok);
		Button bt_login=(Button)findViewById(R.id.bt_login);
		bt_login.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				yanzhen=et_msg.getText().toString();
				
				// The agreement box is checked first, so an unticked box shows its toast even when
				// the code field is empty.
				if(!user_text_ok.isChecked()){
					Toast.makeText(LoginActivity.this, "请阅读协议，并勾选选项", Toast.LENGTH_LONG).show();
				}else{
					// An empty code does nothing at all: no dialog, no toast and no request.
					if(!yanzhen.equals("")){
						dialog = new LoadingDialog(LoginActivity.this,
								R.layout.view_tips_loading);
						dialog.setCancelable(false);
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
						
						new Thread(new Runnable() {						
							@Override
							public void run() {
								try{
									// Login_GET stores the token in Dom.UserToKen, and both later
									// calls put that token in their URLs, so it has to run first.
									Login_GET();
									// This posts no handler message. It runs before UserToken_GET
									// queues what=1, so the config values are set before
									// MainActivity starts.
									UserConfig_GET();		
									UserToken_GET();
								}catch(Exception ex){
									Toast.makeText(LoginActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
								}
							}
						}).start();
					}	
				}							
			}
		});
	}
		
	/**
	 * Requests an SMS code. On HTTP 200 it starts the countdown and posts 3 whether or not success
	 * is "true", only to dismiss the dialog. A non-200 response or an exception posts 4.
	 */
	private void MsgData_GET(String p){		
		String strUrl="";
		try{
			// Only the phone is URL-encoded. The reply is parsed as JSON with a success field and,
			// on success, an smsid field.
			strUrl=Dom.UserApi+"?cmd=sendsms&phone="+URLEncoder.encode(p, "utf-8");	
			HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
			conn.setRequestProperty("contentType", "UTF-8");
			conn.setRequestProperty("Accept-Charset", "utf-8");
			// Sets a five-second connect timeout. No read timeout is set here.
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
				if (conn.getResponseCode() == 200) {									
					InputStream inStream = conn.getInputStream();					
					byte[] data = StreamTool.read(inStream);			
					// The bytes are decoded with the platform default charset.
					String Stringjson = new String(data);
					System.out.println("短信是否发送成功"+Stringjson);
					JSONObject json= new JSONObject(Stringjson);
					if(json.getString("success").equals("true")){
						msgid=json.getString("smsid");
					}
					time.start();//倒计时
					Message msg = new Message();
					msg.what = 3;  
					mhandler.sendMessage(msg);
				}else{
					mhandler.sendEmptyMessage(4);
				}
		}catch(Exception e){
			mhandler.sendEmptyMessage(4);
		}
	}
	
	@Override
	protected void onResume() {
		// Refills the phone box from the saved UserName each time the screen returns and copies
		// that value into Dom.UserName. After a successful login this key holds the nickname,
		// because Login_GET overwrites it.
		SharedPreferences preference = getSharedPreferences("person", Context.MODE_PRIVATE);
		Dom.UserName = preference.getString("UserName", "");
		et_username.setText(Dom.UserName);
		super.onResume();
	}
	
	
	/**
	 * Sends the phone, smsid, code, device token and mobtype=0 to the login command. On success it
	 * copies userid, nickname and token from the nested user object into Dom and into the "person"
	 * preferences. A refusal posts 2. A non-200 answer or any exception posts nothing.
	 */
	private void Login_GET(){		
		String strUrl="";
		
		try{
			// msgid and Dom.DeviceToken are appended without encoding. If no code was requested,
			// msgid is null and string concatenation sends the text null.
			strUrl=Dom.UserApi+"?cmd=login&phone="+URLEncoder.encode(phone, "utf-8")+"&smsid="+msgid+"&code="+URLEncoder.encode(yanzhen, "utf-8")+"&devtoken="+Dom.DeviceToken+"&mobtype=0";
			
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
						// The user value is read as text and then parsed again as its own JSON
						// object.
						JSONObject user=new JSONObject(json.getString("user"));
						Dom.UserID=user.getString("userid");				
						Dom.UserName=user.getString("nickname");
						Dom.UserToKen=user.getString("token");					
						//存储用户信息
						SharedPreferences preference = getSharedPreferences("person", Context.MODE_PRIVATE);
						Editor edit = preference.edit(); //保存数据
						edit.putString("UserID", Dom.UserID); //用户ID
						edit.putString("UserName", Dom.UserName); //用户名
						edit.putString("UserToKen", Dom.UserToKen); //用户token
						// commit writes the preferences synchronously on this worker thread before
						// the next request starts.
						edit.commit();
					}else{
						Message msg = new Message();
						msg.what = 2;  
						mhandler.sendMessage(msg);
					}
				}	
		}catch(Exception e){}
	}
		
	/**
	 * Fetches the getconfig settings using the token from Login_GET and copies seven price and
	 * free-period fields from the nested config object into Dom. Any failure is swallowed. If a
	 * key is missing, the fields assigned before it keep their new values and the rest keep their
	 * old ones.
	 */
	private void UserConfig_GET(){
		String strUrl="";
		
		try{
			strUrl=Dom.UserApi+"?cmd=getconfig&logintoken="+Dom.UserToKen;    		
		 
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
					JSONObject configjson=new JSONObject(json.getString("config"));
					Dom.Money=configjson.getString("money");
					Dom.IsFree=configjson.getString("isfree");
					Dom.FreesDate=configjson.getString("freesdate");
					Dom.FreeeDate=configjson.getString("freeedate");
					Dom.YuYueTimes=configjson.getString("yuyuetimes");
					Dom.RenGouPrice=configjson.getString("rengouprice");
					Dom.YJPrie=configjson.getString("yjprie");
				}
			}				
		}catch(Exception e){}		
	}
	
	/**
	 * Loads account details into Dom. success "true" posts 1, which opens MainActivity and
	 * finishes this screen. Any other answer posts 3, which only dismisses the dialog. A failed
	 * request posts 4.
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
						Dom.YJOrderNumber=userjson.getString("YJOrderNumber");
						Dom.YJPayType=userjson.getString("YJPayType");
						Dom.AppProfit=userjson.getString("AppProfit");//收益
						Dom.AppHadProfit=userjson.getString("AppHadProfit");
						Dom.UserAlipay=userjson.getString("UserAlipay");
						Dom.UserAlipayName=userjson.getString("UserAlipayName");						
						System.out.println("数据存储完毕,准备进入主页面");
						Message msg = new Message();
						msg.what = 1;  
						mhandler.sendMessage(msg);
					}else{
						Message msg = new Message();
						msg.what = 3;  
						mhandler.sendMessage(msg);
					}
				}else{
					mhandler.sendEmptyMessage(4);
				}
		}catch(Exception e){
			mhandler.sendEmptyMessage(4);
		}
	}
		
	/**
	 * Created in a field initializer on the main thread, so it handles messages there. Code 1
	 * opens the main screen, 2 reports a refused login, 3 only closes the dialog and 4 reports a
	 * network failure.
	 */
	Handler mhandler=new Handler(){
		 public void handleMessage(Message msg) {
			    switch (msg.what) {				  
			    
			    case 1:
			    	System.out.println("进入主页面");
					Intent intent=new Intent(LoginActivity.this, MainActivity.class);
					startActivity(intent);
					// MainActivity is started before this screen finishes, so the back stack never
					// empties in between.
					dialog.dismiss();
			    	LoginActivity.this.finish();
			    	break;
			    case 2:
			    	dialog.dismiss();
			    	Toast.makeText(LoginActivity.this, "登入失败", Toast.LENGTH_LONG).show();
			    	break;
			    case 3:	
			    	dialog.dismiss();	
			    	break;  
			    case 4:
			    	dialog.dismiss();
			    	Toast.makeText(LoginActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
			    	break;
			    }
			    super.handleMessage(msg);
			   }
	};
	
	
	
	
	/**
	 * Drives the resend button. Each tick disables it and shows the whole seconds left, and
	 * onFinish re-enables it with retry text.
	 */
	class TimeCount extends CountDownTimer{
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔  
        }

		@Override
		public void onFinish() {
			bt_sendmsg.setText("重新验证");
			bt_sendmsg.setClickable(true);
			
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Clickable is cleared again on every tick, so the button stays disabled for the full
			// minute.
			bt_sendmsg.setClickable(false);
			// Integer division drops the fraction. For example, 45300 ms remaining shows 45秒.
			bt_sendmsg.setText(millisUntilFinished/1000+"秒");
		}
	}
}
