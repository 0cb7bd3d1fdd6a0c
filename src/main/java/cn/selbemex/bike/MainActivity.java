/*
 * runs the main map screen of a bike app: it shows the user's fix and nearby bikes on an AMap
 * view, slides a side menu by moving layout margins, and works a Bluetooth LE lock through the
 * BluetoothLeService kept by MyApplication alongside an HTTP API built from Dom.UserApi and
 * Dom.UserToKen. Network calls run on plain threads and report back as integer codes to mhandler
 * and handler, which carry the control flow. Lock replies arrive as broadcasts and are decrypted
 * in parseData, which picks the next frame or request. Flags such as isFirst, locked, indexKey and
 * bleState are shared by those threads and the UI thread.
 */
package cn.selbemex.bike;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.andhan1.circleimageview.CircleImageView;
import cn.andhan1.dialog.SelfDialog;
import cn.andhan1.loadimg.ImageLoader;
import cn.andhan1.loadimg.RequestCallback;
import cn.andhan1.loadingprogress.LoadingDialog;
import cn.andhan1.service.BluetoothLeService;
import cn.andhan1.umeng.Umeng;
import cn.andhan1.util.Dom;
import cn.andhan1.util.FileImageUpload;
import cn.andhan1.util.HexUtils;
import cn.andhan1.util.SampleGattAttributes;
import cn.andhan1.util.SortComparator;
import cn.andhan1.util.StreamTool;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.umeng.message.PushAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import overlay.WalkRouteOverlay;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity implements View.OnClickListener,
		GestureDetector.OnGestureListener, View.OnTouchListener, AMap.OnMarkerClickListener, LocationSource,
		AMapLocationListener,  RouteSearch.OnRouteSearchListener, AMap.OnCameraChangeListener
{

	/**
	 * request codes for startActivityForResult: RESULT_CODE opens the place search whose OK result
	 * recentres the map and drops a marker, RESULT_CODE2 asks the system to switch Bluetooth on.
	 * The other codes (100 to 105) are written as literals where the activities are started and
	 * again in onActivityResult, so a change has to be made in both places.
	 */
	private static final int RESULT_CODE = 1;
	private static final int RESULT_CODE2 = 2;
	private static final String TAG = "MainActivity";
    /**
     * pixels moved per SlideMenu step. The sign of the value handed to SlideMenu sets the
     * direction: +SPEED pushes mainLayout right and opens the menu, -SPEED pulls it back.
     */
    private static final int SPEED = 30;
	private AMap aMap;
	private MapView mapView;
	private RelativeLayout mainLayout;
	private RelativeLayout leftLayout;
	private TextView tvMyAddress;
	TextView tv_username;
	private TextView tvPrice;
	private TextView tvDistance;
	private TextView tvTime;
	private CircleImageView user_image;
	private Button btnOverOrder;

	private RelativeLayout rlMyAddress;
	private LayoutRelative layoutSlideMenu;
	private CircleImageView ivMore;
	private GestureDetector mGestureDetector;
	/**
	 * set by onScroll and cleared by onDown; onTouch calls onRelease on ACTION_UP only when a drag
	 * happened, so a plain tap does not snap the menu.
	 */
	private boolean bIsScrolling;
	/**
	 * state of the menu when the finger went down: 1 if it was open (mainLayout margin above 0),
	 * -1 if the margin was negative, 0 when closed. onScroll uses it to stop a drag from carrying
	 * the menu past the state it started from.
	 */
	private int iLimited;
	/**
	 * drag distance summed since onDown and clamped by onScroll; positive values mean the finger
	 * moved left (closing), negative mean right (opening).
	 */
	private int mScroll;
	/**
	 * view that received the last touch, compared in onSingleTapUp to tell a tap on ivMore from
	 * one on mainLayout.
	 */
	private View mClickedView;
	private AMapLocationClient locationClient = null;
	private AMapLocationClientOption locationOption = null;
	private OnLocationChangedListener mListener;
	private MyLocationStyle myLocationStyle;
	private RouteSearch mRouteSearch;
	private WalkRouteResult mWalkRouteResult;
	private final int ROUTE_TYPE_WALK = 3;
	
	
	/**
	 * true until the first good location fix. That fix alone loads nearby bikes and centres the
	 * camera in onLocationChanged; later fixes only update the stored position.
	 */
	private boolean key = true;
	WalkRouteOverlay walkRouteOverlay;
	
	private byte CHIP_TYPE;
	private byte DEV_TYPE;
	
	private ArrayList<HashMap<String, String>> devlist=new ArrayList<HashMap<String,String>>();
	private Marker marker;
	private MarkerOptions markerOption;
	

	byte[] sendDataBytes = null;
	private BluetoothAdapter blueToothAdapter;
	BluetoothManager bluetoothManager;

	private boolean isAuto = false;

	/**
	 * four bytes copied from positions 3 to 6 of a decrypted reply that starts 06 02. The frames
	 * written by handler messages 5, 6 and 10 and by the CB0503 branch of parseData carry these
	 * bytes, so a token reply has to arrive first after each connection.
	 */
	private byte[] token = new byte[4];

	private Toast toast = null;
	ImageView iv_search;
	
	/**
	 * fixed 16-byte frame written by handler message 4, two seconds after the GATT services are
	 * found; the reply to it is what parseData reads the token from.
	 */
	byte[] gettoken={6,1,1,1,0,0,0,0,0,0,0,0,0,0,0,0};
	private Comparator comp;
	private LoadingDialog dialog;
	
	/**
	 * last good fix as strings, also copied into Dom.Lat and Dom.Lng, which the order, ride-end
	 * and route requests send.
	 */
	private String lat, lng;
	String address;
	/**
	 * guards the GetRiding polling loop started by mhandler message 8: the loop runs while this is
	 * true. mhandler message 9 clears it when the ride shows Status "1", parseData clears it after
	 * an open reply, closeLock sets it again, and onDestroy clears it to stop the loop.
	 */
	boolean indexKey = true;

	/**
	 * false once a lock has been opened or an unfinished ride is resumed, true after a close
	 * reply. reStartScan's timeout opens OverOrderActivity only when no connection was made and
	 * this is still false.
	 */
	private boolean locked = true;
	/**
	 * static, so it keeps its value across instances of this screen. When true a token reply leads
	 * to handler message 5 (the open frame) and message 1 shows the loading dialog; when false the
	 * token reply leads to message 10. The end-order button, the Bluetooth-enable result, an open
	 * reply and a resumed ride set it false; closeLock, mhandler message 8 and the close replies
	 * set it true.
	 */
	private static boolean isFirst = true;
	private static boolean orderOver = false;

	/**
	 * polling thread started by mhandler message 8; the scan row starts polling only while this is
	 * null.
	 */
	Thread runover = null;
	/**
	 * fields of the current ride copied in by GetRiding on a background thread and read on the UI
	 * thread by mhandler message 9, showAlertDialogOver and OpenResult. Entries are overwritten in
	 * place, so a failed poll leaves the previous ride's values.
	 */
	HashMap<String, String> map = new HashMap<String, String>();
	/**
	 * bike number taken from the scanned QR text or the resumed ride; it is sent to the open and
	 * order requests and shown in the ride panel.
	 */
	String devbh;
	String devid;
	/**
	 * Bluetooth address the scan callback looks for; set from the server's devmac with its prefix
	 * removed, by OpenBleDevice or getKeyAndPwd.
	 */
	String devmac;

	TextView alert_bh;
	TextView alert_time;
	
	
	/**
	 * filled from the installed package in onCreate; checkVersion compares localCode with
	 * Dom.ServerCode.
	 */
	public static String localVersion = "1.0"; 
	
	public static  int localCode;
	
	
	/**
	 * marker for the last search result, removed before a new search is opened so one search
	 * marker shows at a time.
	 */
	private Marker searchmarker;
	
	LatLng finishTarget;

	private boolean isCloskLock = false;
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		
		dialog = new LoadingDialog(this, R.layout.view_tips_loading);
		// status bar colouring needs API 21; older devices keep the default bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.green));
		}
		
		
		// versionName and versionCode of this app; a lookup failure leaves the defaults ("1.0" and
		// 0).
		try {
			PackageInfo pi = this.getApplicationContext().getPackageManager().
					getPackageInfo(getPackageName(), 0);
			localVersion = pi.versionName;
			localCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		PushAgent mPushAgent = PushAgent.getInstance(MainActivity.this);
		mPushAgent.onAppStart();

		tv_username = (TextView) findViewById(R.id.tv_username);

		// shows Dom.UserName as it stands before the stored login is read below; mhandler message
		// 1002 sets the text again once the profile request succeeds.
		tv_username.setText("用户" + Dom.UserName);
		
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

		Dom.W = mDisplayMetrics.widthPixels;
		Dom.H = mDisplayMetrics.heightPixels;

		alert_bh = (TextView) findViewById(R.id.alert_bh);
		yuxiaofei = (LinearLayout) findViewById(R.id.yuxiaofei);
		alert_time = (TextView) findViewById(R.id.alert_time);
		Umeng.UMinit(mController, this);

		// initView and initMenu need the inflated layout; mapView.onCreate has to receive the
		// saved state before init() asks it for the map.
		initView();
		initMenu();
		
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		init();

		// stored login from the "person" preferences. An empty ID or token sends mhandler message
		// 1003 (login screen); otherwise a non-cancellable loading dialog covers the screen while
		// a thread runs UserToken_GET, UserConfig_GET and GetRiding in that order, and the 1002,
		// 1003 or 3 message from the first call removes it. Exceptions on that thread are ignored.
		SharedPreferences preference = getSharedPreferences("person",
				Context.MODE_PRIVATE);
		Dom.UserID = preference.getString("UserID", "");
		Dom.UserName = preference.getString("UserName", "");
		Dom.UserToKen = preference.getString("UserToKen", "");
		
		if (Dom.UserID.equals("") || Dom.UserToKen.equals("")) {
			Message msglogin = new Message();
			msglogin.what = 1003;
			mhandler.sendMessage(msglogin);
		} else {
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						UserToken_GET();
						UserConfig_GET();
						GetRiding();
					} catch (Exception e) {
					}
				}
			}).start();
		}
		
		// binds BluetoothLeService; blueToothAdapter stays null until the connection callback
		// runs.
		initBLE();

		boolean isOpen = isOPen(MainActivity.this);

		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(MainActivity.this,SearchActivity.class);
				intent.putExtra("address",address);
				if (searchmarker != null) {
					searchmarker.remove();
				}
				startActivityForResult(intent,RESULT_CODE);
			}
		});

		
		// compares against Dom.ServerCode as it is at this point, before the config request has
		// returned.
		checkVersion();
		
		if (!isOpen) {
			Toast.makeText(MainActivity.this, "系统检测到未开启GPS定位服务,请开启定位服务", Toast.LENGTH_SHORT).show();
		}
		
	}

	/**
	 * the map object is fetched and configured once; the route search is built on each call and
	 * reports back to onWalkRouteSearched.
	 */
	private void init() {
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
		mRouteSearch = new RouteSearch(this);
		mRouteSearch.setRouteSearchListener(this);
		
	}

	/**
	 * alpha 0 in the stroke and fill colours hides the accuracy circle, leaving only the markuser
	 * icon. setLocationSource(this) makes the map call activate and deactivate, and fixes reach
	 * the map only through mListener in onLocationChanged.
	 */
	private void setUpMap() {

		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(
				BitmapDescriptorFactory.fromResource(R.drawable.markuser));
		myLocationStyle.strokeColor(Color.argb(0, 58, 58, 58));
		myLocationStyle.radiusFillColor(Color.argb(0, 58, 58, 58));
		myLocationStyle.strokeWidth(1f);
		aMap.setMyLocationStyle(myLocationStyle);

		aMap.setLocationSource(this);

		aMap.getUiSettings().setMyLocationButtonEnabled(false);

		
		aMap.setMyLocationEnabled(true);
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.setOnMarkerClickListener(this);
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
		// camera stops go to onCameraChangeFinish, which reloads the bikes around the new centre.
		aMap.setOnCameraChangeListener(this);
	}

	/**
	 * runs on the UI thread from mhandler message 1002 after the profile has loaded, so
	 * Dom.UserFace is set. A face path longer than 10 characters is loaded from Dom.Path and shown
	 * in both the menu avatar and ivMore.
	 */
	@SuppressWarnings("deprecation")
	private void initUserData() throws Exception {
		ImageLoader loader = new ImageLoader();

		user_image = (CircleImageView) findViewById(R.id.user_image);

		if (Dom.UserFace.length() > 10) {
			loader.loadDrawable(Dom.Path + Dom.UserFace, new RequestCallback() {
				@Override
				public void imageLoaded(Drawable drawable, String imageUrl) {
					user_image.setImageDrawable(drawable);
					ivMore.setImageDrawable(drawable);
				}
			});
		}

		// a tap opens the profile screen; a long press opens ShowPickDialog to replace the
		// picture, and returning false from it leaves the click to be delivered too.
		user_image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(MainActivity.this,
						GeRenXinXiActivity.class);
				startActivity(intent);
			}
		});
		user_image.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View arg0) {
				ShowPickDialog();
				return false;
			}
		});

		Button bt_shigu = (Button) findViewById(R.id.bt_shigu);
		bt_shigu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MainActivity.this,
						ShiGu_Activity.class);
				startActivity(intent);
			}
		});

		// recentres on the last fix at zoom 17 and hides the route panel; Dom.Lat and Dom.Lng are
		// parsed as doubles, so it relies on a fix having been stored.
		Button bt_dingwei = (Button) findViewById(R.id.button1);
		bt_dingwei.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LatLng latlng = new LatLng(Double.parseDouble(Dom.Lat),
						Double.parseDouble(Dom.Lng));
				aMap.moveCamera(CameraUpdateFactory
						.newLatLngZoom(latlng, 17));
				rlMyAddress.setVisibility(View.GONE);
			}
		});
		
		// removing the overlay throws when no route has been drawn yet, which is ignored. The
		// bikes themselves are reloaded by onCameraChangeFinish, not by this handler.
		Button bt_shuaxin = (Button) findViewById(R.id.button2);
		bt_shuaxin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					walkRouteOverlay.removeFromMap();
				} catch (Exception e) {
				}
				rlMyAddress.setVisibility(View.GONE);
				showTextToast("刷新车辆中..");
			}
		});
		
	}
	/**
	 * one Toast is reused so a new message replaces the shown text instead of queueing behind it.
	 */
	private void showTextToast(String msg) {
		if (toast == null) {
			toast = Toast.makeText(getApplicationContext(), msg,Toast.LENGTH_SHORT);
		} else {
			toast.setText(msg);
		}
		toast.show();
	}
	
	
	/**
	 * each of the six menu rows reports to onClick(View), which switches on the view id.
	 */
	private void initMenu() {
		LinearLayout ll_guanyu_button = (LinearLayout) findViewById(R.id.ll_guanyu_button);
		ll_guanyu_button.setOnClickListener(this);
		LinearLayout ll_qianbao_button = (LinearLayout) findViewById(R.id.ll_qianbao_button);
		ll_qianbao_button.setOnClickListener(this);
		LinearLayout ll_xingcheng_button = (LinearLayout) findViewById(R.id.ll_xingcheng_button);
		ll_xingcheng_button.setOnClickListener(this);
		LinearLayout ll_saoma_button = (LinearLayout) findViewById(R.id.ll_saoma_button);
		ll_saoma_button.setOnClickListener(this);
		LinearLayout ll_zhinan_button = (LinearLayout) findViewById(R.id.ll_zhinan_button);
		ll_zhinan_button.setOnClickListener(this);
		LinearLayout ll_close_button = (LinearLayout) findViewById(R.id.ll_close_button);
		ll_close_button.setOnClickListener(this);

	}

	/**
	 * both layouts and ivMore send touches to onTouch, which feeds mGestureDetector;
	 * layoutSlideMenu reports its own scrolls and release to the same onScroll and onRelease.
	 */
	private void initView() {
		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		leftLayout = (RelativeLayout) findViewById(R.id.leftLayout);
		mainLayout.setOnTouchListener(this);
		leftLayout.setOnTouchListener(this);

		layoutSlideMenu = (LayoutRelative) findViewById(R.id.layoutSlideMenu);
        layoutSlideMenu.setOnScrollListener(new LayoutRelative.OnScrollListener() {
            @Override
            public void doOnScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                onScroll(distanceX);
            }

            @Override
            public void doOnRelease() {
                onRelease();
            }
        });
        
		ivMore = (CircleImageView) findViewById(R.id.ivMore);

		ivMore.setOnTouchListener(this);
		// long press is turned off so a finger held still and then dragged still produces onScroll
		// calls.
		mGestureDetector = new GestureDetector(this);
		mGestureDetector.setIsLongpressEnabled(false);


		// has to run after the two layouts are found, because it reads their layout params.
		resizeLayout();

		rlMyAddress = (RelativeLayout) this.findViewById(R.id.rl_my_address);
		tvPrice = (TextView) this.findViewById(R.id.tv_price);
		tvDistance = (TextView) this.findViewById(R.id.tv_distance);
		tvTime = (TextView) this.findViewById(R.id.tv_time);
		tvMyAddress = (TextView) this.findViewById(R.id.tv_my_address);

		// the end-order button is disabled with a waiting text for 7 seconds, then restored. If
		// Bluetooth is off the user is asked to enable it and onActivityResult(RESULT_CODE2)
		// rescans; otherwise a scan for devmac starts, after a disconnect when a link is up, so a
		// fresh token is fetched.
		btnOverOrder = (Button) this.findViewById(R.id.btn_over);
		btnOverOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				btnOverOrder.setText("请在车旁稍等10秒，正在结束中");
				btnOverOrder.setEnabled(false);

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						btnOverOrder.setEnabled(true);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								btnOverOrder.setText("结束订单");
							}
						});
					}
				}, 7000);

				if (blueToothAdapter != null && !blueToothAdapter.isEnabled()) {
					Intent bleopen = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(bleopen, RESULT_CODE2);
				} else {
					
				if(!bleState)
				{
					new Thread(new Runnable() {

						@Override
						public void run() {
							reStartScan();
						}

					}).start();
				}else{
					cn.andhan1.util.MyApplication.getInstance()
					.getBluetoothLeService().disconnect();
					
					new Thread(new Runnable() {

						@Override
						public void run() {
							reStartScan();
						}

					}).start();
				}
					
				}
				// isFirst false makes the next token reply send handler message 10 instead of the
				// open frame.
				isFirst = false;
			
			}
		});
	}
	/**
	 * scans for devmac; leScanCallback connects when it sees it. After 7 seconds the scan is
	 * stopped and, when no link came up and the ride is not marked locked, OverOrderActivity opens
	 * with request 105, whose OK result calls closeLock. Called from background threads; the
	 * delayed check runs on handler's thread.
	 */
	private void reStartScan(){
		startScanDevice();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                blueToothAdapter.stopLeScan(leScanCallback);
                if(!bleState&&!locked)
                {
                	Intent intent1 = new Intent(MainActivity.this,
        					OverOrderActivity.class);
                	intent1.putExtra("decid", devbh);
        			startActivityForResult(intent1, 105);
                }
            }
        }, 7000);
	}
	
    /**
     * mainLayout takes the full screen width and leftLayout is parked left of it by its own width:
     * a 600 px menu gets leftMargin -600, so the menu is hidden while mainLayout's margin is 0.
     */
    private void resizeLayout() {
        DisplayMetrics dm = getResources().getDisplayMetrics();

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
        lp.width = dm.widthPixels;
        mainLayout.setLayoutParams(lp);

        
        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) leftLayout.getLayoutParams();
        lp1.leftMargin = -lp1.width;
        leftLayout.setLayoutParams(lp1);
        Log.d(TAG, "left l.margin = " + lp1.leftMargin);
    }

    /**
     * back with the menu closed (margin 0) goes to the default handling, with it open slides it
     * shut over its full width, and with a negative margin is consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
            if (lp.leftMargin == 0) {
                return super.onKeyDown(keyCode, event);
            } else if (lp.leftMargin > 0) {
                new SlideMenu().execute(new Integer[] { leftLayout.getLayoutParams().width, -SPEED });
                return true;
            } else {
                return true;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    
    /**
     * moves both layouts by deltaX. mainLayout's right margin moves the other way so its width
     * stays the screen width, and leftLayout moves by the same amount so it stays against
     * mainLayout's left edge. Example: menu 600 px closed (0 and -600), deltaX 30 gives 30 and
     * -570.
     */
    private void rollLayout(int deltaX) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
        lp.leftMargin += deltaX;
        lp.rightMargin -= deltaX;
        mainLayout.setLayoutParams(lp);

        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) leftLayout.getLayoutParams();
        lp1.leftMargin += deltaX;
        leftLayout.setLayoutParams(lp1);
    }
    
    /**
     * distanceX comes from GestureDetector and is positive when the finger moves left. The sum is
     * clamped to the room left in that direction before rollLayout moves the layouts by its
     * negative. Example: menu 600 px closed, first event -40: mScroll is -40, the limit is 600 -
     * 0, and rollLayout(40) opens the menu by 40 px.
     */
    private void onScroll(float distanceX) {
        bIsScrolling = true;
        mScroll += distanceX;        
        Log.d(TAG, "mScroll = " + mScroll + ", distanceX = " + distanceX);
        
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
        RelativeLayout.LayoutParams lpLeft = (RelativeLayout.LayoutParams) leftLayout.getLayoutParams();
        Log.d(TAG, "lp.leftMargin = " + lp.leftMargin);
        
        // moving left: with the menu open the drag can close at most the current margin; with it
        // closed or pulled negative the limit stays 0, and a drag that began with the menu open
        // stops here.
        if (mScroll > 0) {
            int limited = 0;
            if (lp.leftMargin > 0) {
                limited = lp.leftMargin;
            } else if (lp.leftMargin <= 0) {
                if (iLimited > 0) {
                    return;
                }
            }
            mScroll = Math.min(mScroll, limited);
        }
        
        else if (mScroll < 0) {
            // moving right: from a margin of 0 or more the limit is the width still hidden, unless
            // the drag began with a negative margin; from a negative margin it is the distance
            // back to 0.
            int limited = 0;
            if (lp.leftMargin >= 0) {
                if (iLimited < 0) {
                    return;
                }
                limited = lpLeft.width - Math.abs(lp.leftMargin);
            } else if (lp.leftMargin < 0) {
                limited = Math.abs(lp.leftMargin);
            }
            mScroll = Math.max(mScroll, -limited);
        }
        
        Log.d(TAG, "mScroll = " + mScroll);        
        if (mScroll != 0) {
            rollLayout(-mScroll);
        }
    }
    
    /**
     * snaps a partly open menu after a drag. Past half the menu width it finishes opening,
     * otherwise it closes. Example: width 600, margin 350 slides the other 250 at +SPEED; margin
     * 200 slides 200 back at -SPEED. A negative margin is left as it is.
     */
    private void onRelease() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
        if (lp.leftMargin < 0) { 
            return;
        }else if (lp.leftMargin > 0) {
            if (Math.abs(lp.leftMargin) > leftLayout.getLayoutParams().width / 2) {
                new SlideMenu().execute(new Integer[] {
                        leftLayout.getLayoutParams().width - Math.abs(lp.leftMargin), SPEED});
            } else {
                new SlideMenu().execute(new Integer[] {
                        Math.abs(lp.leftMargin), -SPEED});
            }
        }
    }
    
    /**
     * onDown returns true, so the detector reports DOWN as handled and the view goes on receiving
     * the rest of the gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mClickedView = v;
        
        if (MotionEvent.ACTION_UP == event.getAction() && bIsScrolling) {
            onRelease();
        }
        
        return mGestureDetector.onTouchEvent(event);
    }

	/**
	 * resets the drag state and records in iLimited whether the menu was open, closed or pulled
	 * negative at the start.
	 */
	@Override
	public boolean onDown(MotionEvent arg0) {
        bIsScrolling = false;
        mScroll = 0;
        iLimited = 0;
        
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
        if (lp.leftMargin > 0) {
            iLimited = 1;
        } else if (lp.leftMargin < 0) {
            iLimited = -1;
        }
        return true;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
        onScroll(distanceX);
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	/**
	 * a tap on ivMore opens the menu when mainLayout's margin is 0 and otherwise slides it back by
	 * the menu width; taps on mainLayout are only logged.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		
		 if (null != mClickedView)
	        {
	            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
	            if (mClickedView == ivMore) {
	                Log.d(TAG, "[onSingleTapUp] ivMore clicked! leftMargin = " + lp.leftMargin);
	                if (lp.leftMargin == 0) {
	                    new SlideMenu().execute(new Integer[] {
	                            leftLayout.getLayoutParams().width, SPEED});
	                } else {
	                	
	                    new SlideMenu().execute(new Integer[] {
	                            leftLayout.getLayoutParams().width, -SPEED});
	                }
	            }
	            
	            else if (mClickedView == mainLayout) {
	                Log.d(TAG, "[onSingleTapUp] mainLayout clicked!");
	            }
	        }
	        
	        return true;
	}

    /**
     * moves the layouts a given distance in SPEED-sized steps. params[0] is the distance in
     * pixels, params[1] the signed step; doInBackground only counts steps and publishes them with
     * no delay between them, and onProgressUpdate does the moves on the UI thread.
     */
    public class SlideMenu extends AsyncTask<Integer, Integer, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            if (params.length != 2) {
                Log.e(TAG, "error, params must have 2!");
            }
            
			// ceiling of distance / step: 250 px at 30 gives 8 remainder 10, so 9 steps.
			int times = (params[0] / Math.abs(params[1]));
			if (params[0] % Math.abs(params[1]) != 0) {
				times++;
			}
            for (int i = 0; i < times; i++) {
                publishProgress(new Integer[] { params[0], params[1], (i+1) });
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (values.length != 3) {
                Log.e(TAG, "error, values must have 3!");
            }
            
            // values are distance, signed step and step number. A step that still leaves distance
            // (delta > 0) moves a full step; the last one moves only what is left. For 250 px at
            // 30 steps 1 to 8 move 30, and step 9 has delta 250 - 270 = -20, so it moves 30 - 20 =
            // 10, giving 250 in total.
            int leftMargin = 0;
            int distance = Math.abs(values[1]) * values[2];
            int delta = values[0] - distance;            
            
            if (values[1] < 0) {
                if (delta > 0) {
                    leftMargin = values[1];
                } else {
                    leftMargin = -(Math.abs(values[1]) - Math.abs(delta));
                }
            } else {
                if (delta > 0) {
                    leftMargin = values[1];
                } else {
                    leftMargin = Math.abs(values[1]) - Math.abs(delta);
                }
            }
            rollLayout(leftMargin);
        }
    }

	/**
	 * Dom.NotiKey, set after an open reply, shows the ride panel once and is cleared first. The
	 * GATT receiver is registered here, so lock replies reach parseData.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (Dom.NotiKey) {
			Dom.NotiKey = false;
			showAlertDialog();
		}
		registerReceiver(broadcastReceiver,
				SampleGattAttributes.makeGattUpdateIntentFilter());
		
		mapView.onResume();
	}

	/**
	 * refreshes the profile in the background when the screen comes back; the reply arrives as
	 * mhandler message 1002, 1003 or 3.
	 */
	@Override
	protected void onRestart() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				UserToken_GET();
			}
		}).start();

		super.onRestart();
	}

	/**
	 * deactivate stops and destroys the location client; activate builds a new one the next time
	 * the map calls it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		deactivate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * clearing indexKey ends the GetRiding polling loop after its current pass. The service
	 * connection and receiver are released and set to null so a second call skips them.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		indexKey = false;
		if (connection != null) {
			unbindService(connection);
			connection = null;
		}

		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}

		cn.andhan1.util.MyApplication.getInstance().getBluetoothLeService()
				.close();
	}

	
	
	
	/**
	 * only fixes with error code 0 are used: the map's dot gets them through mListener, and the
	 * address and coordinates are kept here and in Dom. zoomCount starts at 0, so the first four
	 * fixes (0 to 3) reset the zoom to 17.5. The first fix also loads bikes around it on a new
	 * thread and then centres at zoom 17; key is cleared at once so later fixes do not repeat
	 * this.
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		if (mListener != null && amapLocation != null) {
			if (amapLocation != null
					&& amapLocation.getErrorCode() == 0) {
				mListener.onLocationChanged(amapLocation);
				address=amapLocation.getAddress();
				lat=String.valueOf(amapLocation.getLatitude());
				Dom.Lat=lat;
				lng=String.valueOf(amapLocation.getLongitude());
				Dom.Lng=lng;
				if(zoomCount<=3){
					aMap.moveCamera(CameraUpdateFactory.zoomTo(17.5f));
					zoomCount++;
				}
				if(key){
					new Thread(new Runnable() {
						@Override
						public void run() {
							addMarkersToMap(lat,lng);
							LatLng latlng = new LatLng(Double.parseDouble(Dom.Lat),Double.parseDouble(Dom.Lng));
							aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
									latlng, 17));
						}
					}).start();
					key=false;
				}
				
			} else {
				String errText = "定位失败," + amapLocation.getErrorCode() + ": "
						+ amapLocation.getErrorInfo();
				Log.e("AmapErr", errText);
			}
		}
	}
	
	int zoomCount;
   
	boolean walkkey=false;
	/**
	 * the map calls this when my-location is enabled. A client is built only when none exists;
	 * mListener is replaced each time either way.
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		if (locationClient == null) {
			locationClient = new AMapLocationClient(this);
			locationOption = new AMapLocationClientOption();
			locationClient.setLocationListener(this);
			locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			locationClient.setLocationOption(locationOption);
			locationClient.startLocation();
		}
	}

	@Override
	public void deactivate() {
		mListener = null;
		if (locationClient != null) {
			locationClient.stopLocation();
			locationClient.onDestroy();
		}
		locationClient = null;
	}

	/**
	 * the scan row opens the QR scanner with request 100 and, when no polling thread exists yet,
	 * sets indexKey and sends mhandler message 8 to start polling GetRiding. The close row blanks
	 * the stored login, opens LoginActivity and finishes this screen.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.ll_saoma_button:
			intent = new Intent();

			intent.setClass(MainActivity.this, MipcaActivityCapture.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
			intent.putExtra("name", "saoma");
			
			startActivityForResult(intent, 100);
			
			if(runover==null){
				indexKey=true;
				Message msgj = new Message();
				msgj.what = 8;
				mhandler.sendMessage(msgj);
			}
			
			break;
		case R.id.ll_qianbao_button:
			 intent = new Intent(MainActivity.this, MyQianBaoActivity.class);

			startActivity(intent);
			break;
		case R.id.ll_xingcheng_button:
			intent = new Intent(MainActivity.this, XingChengActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_zhinan_button:
			intent = new Intent(MainActivity.this, ShareActivity.class);
			intent.putExtra("type", "help");
			startActivity(intent);
			break;
		case R.id.ll_guanyu_button:
			 intent = new Intent(MainActivity.this, GuanYuActivity.class);
            startActivity(intent);
			break;
		case R.id.ll_close_button:

			SharedPreferences preference = getSharedPreferences("person",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = preference.edit();
			edit.putString("UserID", "");
			edit.putString("UserName", "");
			edit.putString("UserToKen", "");
			edit.commit();
			intent = new Intent(MainActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
			break;

		default:

			break;
		}
	}
	
    /**
     * true between the GATT connected and disconnected broadcasts; a Bluetooth adapter state
     * change also clears it. The end-order button uses it to decide whether to disconnect before
     * rescanning.
     */
    boolean bleState = false;  
    
    /**
     * the service is stored in MyApplication only when initBluetooth succeeds; its adapter becomes
     * blueToothAdapter, and if Bluetooth is off the system enable dialog starts with RESULT_CODE2.
     */
    @SuppressWarnings("deprecation")
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BluetoothLeService bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (bluetoothLeService.initBluetooth()) {
                cn.andhan1.util.MyApplication.getInstance().setBluetoothLeService(bluetoothLeService);
                blueToothAdapter = bluetoothLeService.getmBluetoothAdapter();
                if (blueToothAdapter != null && !blueToothAdapter.isEnabled()) {
                    Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBT, RESULT_CODE2);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cn.andhan1.util.MyApplication.getInstance().setBluetoothLeService(null);
        }
    };
    
	/**
	 * runs on the UI thread. Real-data broadcasts carry hex text whose first 32 characters (16
	 * bytes) go to parseData; service discovery triggers handler message 4 after 2 seconds, which
	 * writes gettoken; a disconnect drops bleState and any loading dialog.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			switch (action) {
			case SampleGattAttributes.ACTION_BLE_REAL_DATA:
				String data = intent.getStringExtra("data").substring(0, 32);
				parseData(data);
				break;
			case SampleGattAttributes.ACTION_GATT_CONNECTED:
				bleState = true;

				break;
			case SampleGattAttributes.ACTION_GATT_DISCONNECTED:
				bleState = false;
				
				if(dialog!=null)
				{
					if(dialog.isShowing())
					{
						dialog.dismiss();
					}
				}
				
				break;
			case SampleGattAttributes.ACTION_GATT_SERVICES_DISCOVERED:
				  handler.sendEmptyMessageDelayed(4, 2000);
				break;
			case BluetoothAdapter.ACTION_STATE_CHANGED:
				bleState = false;
				break;
			}
		}
	};
	
	
	/**
	 * lock steps on the UI thread. The open path is: 1 scans for devmac, the connection leads to 4
	 * (gettoken), the token reply leads to 5 or 10 at once and 6 a second later, and an open reply
	 * leads to GeneratingOrder and then 8. Cases 12 and 13 show the result of the upload done by
	 * case 3.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 7:
				isFirst=true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						closeLock();
					}
				}).start();
				cn.andhan1.util.MyApplication.getInstance().getBluetoothLeService().disconnect();
				break;
			case 12:
				String text1=(String) msg.obj;
				if(!text1.equals(""))
				{
					Toast.makeText(MainActivity.this,text1+",开锁失败，故障已上传服务器", Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(MainActivity.this,"开锁失败，故障已上传服务器", Toast.LENGTH_LONG).show();
				}
				
				break;
			case 13:
				String text2=(String) msg.obj;
				if(!text2.equals(""))
				{
					Toast.makeText(MainActivity.this,text2, Toast.LENGTH_SHORT).show();
				}
				break;
			case 9:
				showAlertDialogOver();
				break;
			
			// writes the frame starting 5, 14 with the token at positions 4 to 7; parseData sends
			// this instead of case 5 when isFirst is false, and write errors are swallowed.
			case 10:
				try {
					sendDataBytes = new byte[]{5, 14, 1, 1, token[0], token[1], token[2], token[3], 0, 0, 0, 0, 0, 0, 0, 0};
					cn.andhan1.util.MyApplication.getInstance().getBluetoothLeService().writeCharacteristic(sendDataBytes);
				} catch (Exception e) {
				}
				break;
				
			// the loading dialog appears only when isFirst is true. The scan runs on a new thread;
			// 7 seconds later it is stopped and message 14 hides the dialog whether or not the
			// lock was found.
			case 1:
                if (isFirst) {
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
                new Thread(){
                    public void run() {
                        startScanDevice();
                    };
                }.start();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        blueToothAdapter.stopLeScan(leScanCallback);
                        Message msg = new Message();
                        msg.what = 14;
                        handler.sendMessage(msg);
                    }
                }, 7000);

                break;
			case 2:
				Dom.NotiKey = true;
				indexKey = false;
				Toast.makeText(MainActivity.this, "开锁成功", Toast.LENGTH_SHORT).show();

				new Thread(new Runnable() {
					@Override
					public void run() {
						GeneratingOrder();
					}
				}).start();
				break;
			case 3:
				String text=(String) msg.obj;
				if(text!=null && !text.equals(""))
				{
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								String succ = FileImageUpload.saveImage(devbh,text).getString("success");
								if ("true".equals(succ)) {
									Message msg = new Message();
									msg.what = 12;
									msg.obj=text;
									handler.sendMessage(msg);
								}else{
									Message msg = new Message();
									msg.what = 13;
									msg.obj=text;
									handler.sendMessage(msg);
								}
							} catch (Exception e) {}
						}
					}).start();
				}
				break;
			// sent two seconds after service discovery.
			case 4:
				cn.andhan1.util.MyApplication.getInstance()
						.getBluetoothLeService().writeCharacteristic(gettoken);
				break;
			// the open frame: three leading bytes, the six password bytes from OpenBleDevice or
			// getKeyAndPwd, the four token bytes and three zeros, 16 bytes in all.
			case 5:
                Log.i(TAG, "开始开锁");
				sendDataBytes = new byte[] { 5, 1, 6, SampleGattAttributes.password[0], SampleGattAttributes.password[1],
                        SampleGattAttributes.password[2], SampleGattAttributes.password[3], SampleGattAttributes.password[4], SampleGattAttributes.password[5],
                        token[0], token[1], token[2], token[3], 0, 0, 0 };
				cn.andhan1.util.MyApplication.getInstance().getBluetoothLeService().writeCharacteristic(sendDataBytes);
				break;
			// sent one second after a token reply; the reply starting 0202 is read in parseData
			// but changes no state.
			case 6:
                Log.i("rz", "获取电量");
                
				byte[] batteryBytes = { 2, 1, 1, 1, token[0], token[1], token[2], token[3], 0, 0, 0, 0, 0, 0, 0, 0 };
				cn.andhan1.util.MyApplication.getInstance().getBluetoothLeService().writeCharacteristic(batteryBytes);
				break;
			// after GeneratingOrder succeeds: shows the ride panel.
			case 8:
				orderOver = false;
				showAlertDialog();
				break;
			// end of the 7-second scan window from message 1.
			case 14:
				if(dialog!=null)
				{
					if(dialog.isShowing())
	                dialog.dismiss();
				}
				break;
				
			// a 05020102 reply closes the loading dialog; the toast appears only when the dialog
			// was still showing.
			case 11:
				if(dialog!=null)
				{
					if(dialog.isShowing())
					{
						dialog.dismiss();
						Toast.makeText(MainActivity.this, "开锁异常，请重试", Toast.LENGTH_LONG).show();
					}
				}
				break;

			default:
				break;
			}
		}
	};

	
	/**
	 * built when the activity object is created, before onCreate hands it to Umeng.UMinit.
	 */
	final UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");

	/**
	 * item 0 picks a JPEG from the gallery (request 101), item 1 takes a photo into andhan.jpg on
	 * external storage (request 102); both go through startPhotoZoom and setPicToView before the
	 * upload in mhandler message 4.
	 */
	private void ShowPickDialog() {
		new AlertDialog.Builder(this)
				.setItems(
						R.array.provider_update_topimage,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									Intent intent = new Intent(
											Intent.ACTION_PICK, null);
									intent.setDataAndType(
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
											"image/jpeg");
									startActivityForResult(intent, 101);
									break;
								case 1:
									Intent intent1 = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									intent1.putExtra(
											MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(new File(Environment
													.getExternalStorageDirectory(),
													"andhan.jpg")));
									startActivityForResult(intent1, 102);
									break;
								default:
									break;
								}
							}
						}).create().show();
	}

	/**
	 * the whole body is in one try, so a cancelled picker that returns null data ends here
	 * quietly. Branches that do not return reach the recentre after the switch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		
		case RESULT_CODE:
		    if(resultCode==RESULT_OK){
		        double lat=data.getExtras().getDouble("lat");
		        double lng=data.getExtras().getDouble("lng");
		        String name=data.getExtras().getString("addressName");
				
				aMap.moveCamera(CameraUpdateFactory
						.newLatLngZoom(new LatLng(lat, lng), 17));
				drawMarkers(lat,lng,name);
				return;
		    }
		    // results not accepted for RESULT_CODE, 104 and 105 fall through and recentre the map below
		case 104:
			if(resultCode==RESULT_OK)
            {
				new Thread(new Runnable() {
					@Override
					public void run() {
						cn.andhan1.util.MyApplication.getInstance()
						.getBluetoothLeService().disconnect();
							closeLock();
					}
				}).start();
				return;
            }
		case 105:
			if(resultCode==RESULT_OK)
            {
				new Thread(new Runnable() {
					@Override
					public void run() {
						cn.andhan1.util.MyApplication.getInstance()
						.getBluetoothLeService().disconnect();
							closeLock();
					}
				}).start();
				return;
            }
			break;
		
		case 1315:
			break;
		// isFirst is cleared before scanning so the token reply after Bluetooth is turned on sends
		// message 10 and not the open frame; initBLE binds the service again.
		case RESULT_CODE2:
			isFirst = false;
			if (resultCode == RESULT_OK) {
				System.out.println("蓝牙已打开");
				initBLE();
				reStartScan();
			} else if (resultCode == RESULT_CANCELED) {

				System.out.println("取消打开");
			}
			return;
		// the QR text's part after the last '=' becomes devbh, e.g. "...?id=A123" gives "A123";
		// text with no '=' is used whole. mhandler message 6 then runs OpenBleDevice for it.
		case 100:
		if(resultCode==RESULT_OK)
        {
            Bundle bundle = data.getExtras();
            
            String result=bundle.getString("result");
           devbh=result.substring(result.lastIndexOf("=")+1);
            
            System.out.println( bundle.getString("result"));
            System.out.println(devbh);
            Message msg = new Message();
            msg.what=6;
            mhandler.sendMessage(msg);
            
        }
			return;
		case 101:
			startPhotoZoom(data.getData());
			return;
		// the camera wrote to the fixed file passed in ShowPickDialog, so the result intent is not
		// read.
		case 102:
			File temp = new File(Environment.getExternalStorageDirectory()
					+ "/andhan.jpg");
			startPhotoZoom(Uri.fromFile(temp));
		
			return;
		// the crop returned the bitmap inline because startPhotoZoom set return-data.
		case 103:
			if (data != null) {
				setPicToView(data);
			}
			return;
		default:
			return;
		}
        LatLng latlng = new LatLng(Double.parseDouble(Dom.Lat),
				Double.parseDouble(Dom.Lng));
		aMap.moveCamera(CameraUpdateFactory
				.newLatLngZoom(latlng, 17));
		rlMyAddress.setVisibility(View.GONE);
		}catch(Exception e){}
	}


	private void GetDevice(final String dev) {
		try {

			String path = Dom.UserApi + "?cmd=getdeviceid&qrcode=" + URLEncoder.encode(dev, "UTF-8")
					+ "&logintoken=" + Dom.UserToKen;
			HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
			conn.setRequestProperty("contentType", "UTF-8");
			conn.setRequestProperty("Accept-Charset", "utf-8");
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");

			int returnCode = conn.getResponseCode();

			if (returnCode == 200) {
				InputStream inStream = conn.getInputStream();

				byte[] data = StreamTool.read(inStream);

				String Stringjson = new String(data);
				System.out.println(Stringjson);
				JSONObject json = new JSONObject(Stringjson);
				if (json.getString("success").equals("true")) {
					if (dialog.isShowing())
					{dialog.dismiss();}
					devid = json.getString("deviceid");
					System.out.println(devid);
					Message msg = new Message();
					msg.what = 6;
					mhandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 3;
					msg.obj = json.getString("msg");
					mhandler.sendMessage(msg);
				}

			}

		} catch (Exception e) {
		}

	}
	/**
	 * called once at start-up and then every second by the polling loop. On success it copies the
	 * nested riding object and the top-level devmac, key and password into map and sends mhandler
	 * message 9; a missing field throws, and any failure is dropped with no message.
	 */
	private void GetRiding(){
		try {

			String path = Dom.UserApi + "?cmd=getriding"
					+ "&logintoken=" + Dom.UserToKen;
			HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
			conn.setRequestProperty("contentType", "UTF-8");
			conn.setRequestProperty("Accept-Charset", "utf-8");
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");

			int returnCode = conn.getResponseCode();

			if (returnCode == 200) {
				InputStream inStream = conn.getInputStream();

				byte[] data = StreamTool.read(inStream);

				String Stringjson = new String(data);
				JSONObject json = new JSONObject(Stringjson);
				if (json.getString("success").equals("true")) {
					JSONObject jsonObject = new JSONObject(
							json.getString("riding"));

					map.put("RidingId", jsonObject.getString("RidingId"));
					map.put("OrderNum", jsonObject.getString("OrderNum"));
					map.put("DeviceId",jsonObject.getString("DeviceId"));
					map.put("UserTimes",jsonObject.getString("UserTimes"));
					map.put("RidingDist",jsonObject.getString("RidingDist"));
					map.put("UserMoney",jsonObject.getString("UserMoney"));
					map.put("Status",jsonObject.getString("Status"));
					map.put("IsShow",jsonObject.getString("IsShow"));
					map.put("devmac",json.getString("devmac"));
					map.put("key",json.getString("key"));
					map.put("password",json.getString("password"));
					Message msg = new Message();
					msg.what = 9;
					mhandler.sendMessage(msg);
				}
			} 

		} catch (Exception e) {
		}

	}

	/**
	 * asks a crop activity for a 1:1 image of 300 by 300 pixels returned in the result extras,
	 * which comes back as request 103.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 103);
	}

	/**
	 * saves the cropped bitmap as a quality-100 JPEG named andhan1.jpg on external storage, the
	 * file mhandler message 4 uploads, and shows it in the avatar.
	 */
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
			int quality = 100;
			OutputStream stream = null;
			try {
				stream = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "andhan1.jpg"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			photo.compress(format, quality, stream);
			try {
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Drawable drawable = new BitmapDrawable(photo);

			user_image.setImageDrawable(drawable);

			Message msg = new Message();
			msg.what = 4;
			mhandler.sendMessage(msg);
		}
	}

	/**
	 * fills the in-layout ride panel with devbh and the current time and shows it; clearing
	 * Dom.NotiKey keeps onResume from showing it again.
	 */
	@SuppressWarnings("deprecation")
	private void showAlertDialog() {
		alert_bh.setText(devbh);

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		alert_time.setText(df.format(new Date()));

		yuxiaofei.setVisibility(View.VISIBLE);

		Dom.NotiKey = false;

	}

	/**
	 * shows the fee and minutes from map in a dialog. The thread sleeps a second six times (k from
	 * 5 to 0) and dismisses the dialog on the last pass, about six seconds after it appears,
	 * unless it has been closed first.
	 */
	@SuppressWarnings("deprecation")
	private void showAlertDialogOver() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setView(LayoutInflater.from(MainActivity.this).inflate(
				R.layout.alert_dialog, null));
		dialog.show();

		dialog.getWindow().setContentView(R.layout.alert_dialog);

		TextView tv_m = (TextView) dialog.findViewById(R.id.tv_m);
		TextView tv_t = (TextView) dialog.findViewById(R.id.tv_t);


		if (map.get("UserMoney").contains(".")) {
			tv_m.setText(map.get("UserMoney") + "元");
		} else {
			tv_m.setText(map.get("UserMoney") + "元");
		}

		tv_t.setText(map.get("UserTimes") + "分钟");

		new Thread(new Runnable() {
			@Override
			public void run() {
				int k = 5;
				while (k >= 0) {
					try {
						Thread.sleep(1000);
						if (k == 0) {
							if (dialog.isShowing()) {
								dialog.dismiss();
							}
						}
						k--;

					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		}).start();

	}

	/**
	 * sends noticeshow for the current RidingId after the fee dialog; the reply is parsed but its
	 * success branch is empty, so nothing changes here.
	 */
	private void OpenResult() {
		try {

			String path = Dom.UserApi + "?cmd=noticeshow"
					+ "&ridingid="+map.get("RidingId")+"&logintoken=" + Dom.UserToKen;
			HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
			conn.setRequestProperty("contentType", "UTF-8");
			conn.setRequestProperty("Accept-Charset", "utf-8");
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");

			int returnCode = conn.getResponseCode();

			if (returnCode == 200) {
				InputStream inStream = conn.getInputStream();

				byte[] data = StreamTool.read(inStream);

				String Stringjson = new String(data);
				JSONObject json = new JSONObject(Stringjson);
				if (json.getString("success").equals("true")) {}
			} 

		} catch (Exception e) {
		}

	}
	/**
	 * fills the Dom profile fields. AppMoney and YJMoney are reformatted to two decimals, so
	 * "12.5" becomes "12.50". Success sends mhandler message 1002; success "false" sends 1003
	 * (login); a non-200 status, a network error or a missing field sends 3 with an error text
	 * instead.
	 */
	private void UserToken_GET() {
		try {

			String path = Dom.UserApi + "?cmd=getinfo" + "&logintoken="
					+ Dom.UserToKen;
			HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
			conn.setRequestProperty("contentType", "UTF-8");
			conn.setRequestProperty("Accept-Charset", "utf-8");
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");

			int returnCode = conn.getResponseCode();

			if (returnCode == 200) {
				InputStream inStream = conn.getInputStream();

				byte[] data = StreamTool.read(inStream);

				String Stringjson = new String(data);
				JSONObject json = new JSONObject(Stringjson);
				if (json.getString("success").equals("true")) {
					JSONObject userjson = new JSONObject(
							json.getString("data"));

					Dom.UserFace = userjson.getString("UserFace");

					Dom.AppMoney = userjson.getString("AppMoney");
					Dom.AppMoney = String.format("%.2f",
							Double.parseDouble(Dom.AppMoney));

					Dom.YJMoney = userjson.getString("YJMoney");
					Dom.YJMoney = String.format("%.2f",
							Double.parseDouble(Dom.YJMoney));

					Dom.YJOrderNumber = userjson.getString("YJOrderNumber");
					Dom.YJPayType = userjson.getString("YJPayType");
					
					Dom.AppProfit = userjson.getString("AppProfit");
					Dom.AppHadProfit = userjson.getString("AppHadProfit");
					Dom.UserAlipay = userjson.getString("UserAlipay");
					Dom.UserAlipayName = userjson.getString("UserAlipayName");
					Dom.UserTName = userjson.getString("UserTrueName");
					Dom.UserIdCard = userjson.getString("UserIDCard");

					System.out.println("数据存储完毕,准备进入主页面");
					Message msg = new Message();
					msg.what = 1002;
					mhandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 1003;
					mhandler.sendMessage(msg);
				}

			} else {
				mhandler.obtainMessage(3, "网络连接失败").sendToTarget();
			}

		} catch (Exception e) {
			mhandler.obtainMessage(3, "网络连接失败").sendToTarget();
		}
	}

	/**
	 * stores the fare settings in Dom and the APK link in downloadLink for checkVersion; failures
	 * are silent and leave earlier values.
	 */
	private void UserConfig_GET() {
		try {

			String path = Dom.UserApi + "?cmd=getconfig" + "&logintoken="
					+ Dom.UserToKen;
			HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
			conn.setRequestProperty("contentType", "UTF-8");
			conn.setRequestProperty("Accept-Charset", "utf-8");
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");

			int returnCode = conn.getResponseCode();

			if (returnCode == 200) {
				InputStream inStream = conn.getInputStream();

				byte[] data = StreamTool.read(inStream);

				String Stringjson = new String(data);
				JSONObject json = new JSONObject(Stringjson);
				if (json.getString("success").equals("true")) {
					JSONObject configjson = new JSONObject(
							json.getString("config"));

					Dom.IsFree = configjson.getString("isfree");
					Dom.FreesDate = configjson.getString("freesdate");
					Dom.FreeeDate = configjson.getString("freeedate");
					Dom.YuYueTimes = configjson.getString("yuyuetimes");
					Dom.RenGouPrice = configjson.getString("rengouprice");
					Dom.YJPrie = configjson.getString("yjprie");
					downloadLink = configjson.getString("andriodapk");
				}

			} 

		} catch (Exception e) {
		}
	}

	/**
	 * ride panel shown by showAlertDialog and hidden by mhandler message 9.
	 */
	LinearLayout  yuxiaofei;
	
	
	/**
	 * UI-thread results of the network threads and the polling loop.
	 */
	Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2:
				
				// devlist was filled on a background thread just before this message. Each bike's
				// GPS position is converted to map coordinates, and the marker is kept in
				// Markerlist so clearMarkers can remove it before the next load.
				for(int i=0;i<devlist.size();i++){
					
					markerOption = new MarkerOptions();
					LatLng position = fromGpsToAmap(Double.parseDouble(devlist.get(i).get("devlat")),Double.parseDouble(devlist.get(i).get("devlng")));
					
					markerOption.position(position);
					markerOption.draggable(true);
					markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.zxc_mark));
				
					marker = aMap.addMarker(markerOption);
					marker.setObject("1000");
					Markerlist.add(marker);
				 
					System.out.println("显示"+i+"1台");
				}
				showTextToast("周围共找到"+devlist.size()+"辆车");
				break;
			case 1002:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				try {
					tv_username.setText("用户" + Dom.UserName);
					initUserData();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			// the stored login is rejected or absent: go to the login screen and finish this one.
			case 1003:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				Intent intent1 = new Intent(MainActivity.this,
						LoginActivity.class);
				startActivity(intent1);
				finish();
				break;
			case 3:
				if(dialog.isShowing())
			     {
					dialog.dismiss();
			     }
				String text=(String) msg.obj;
				showTextToast(text);
				break;
			// uploads andhan1.jpg when external storage is mounted (read-only also passes) and the
			// file exists; success sends message 1, anything else is silent.
			case 4:
				new Thread(new Runnable() {
					@Override
					public void run() {
						
						try {
							String filename = "andhan1.jpg";
							if (Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)
									|| Environment.getExternalStorageState()
											.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
								File uploadFile = new File(
										Environment.getExternalStorageDirectory(),
										filename);
								if (uploadFile.exists()) {
									String succ = FileImageUpload.
											saveFace(uploadFile).getString("success");
									if("true".equals(succ))
									{
										Message msg = new Message();
										msg.what = 1;
										mhandler.sendMessage(msg);
									}
								}
							}
						} catch (Exception e) {
						}
					}
				}).start();

				break;
			case 1:
				showTextToast("上传成功");
				break;
			case 6:
				new Thread(new Runnable() {
					@Override
					public void run() {
						 
				         OpenBleDevice(devbh);
					}
				}).start();
				break;

			case 7:
				showTextToast("兄台，我只认识示例共享车上的二维码！");
				break;

			// starts a new polling thread that calls GetRiding each second while indexKey holds,
			// and disconnects the lock.
			case 8:
				Log.i("rz", "获取上一次骑行信息");
				isFirst = true;
				orderOver = true;
				// polls the server every second for the current ride while indexKey is set
				runover = new Thread(new Runnable() {
					@Override
					public void run() {
						while (indexKey) {
							try {
								Thread.sleep(1000);
								GetRiding();
							} catch (Exception e) {
							}
						}
					}
				});
				runover.start();
				cn.andhan1.util.MyApplication.getInstance().getBluetoothLeService().disconnect();
				break;

			// a ride with Status "1" is handled once: indexKey is cleared, which also stops the
			// polling loop, the panel is hidden, the fee dialog shows unless IsShow is "1", and
			// OpenResult runs. Any other Status resumes the ride: devbh, devmac, key and password
			// come from map, isFirst false routes the token reply to message 10, and the lock is
			// connected directly. While the loop runs this branch repeats on each poll.
			case 9:
				if (map.get("Status").equals("1")) {
					if (indexKey) {
						indexKey = false;
						yuxiaofei.setVisibility(View.GONE);
						btnOverOrder.setText("结束订单");
						Dom.NotiKey = false;
						if (!map.get("IsShow").equals("1")) {
							showAlertDialogOver();
						}
						new Thread(new Runnable() {

							@Override
							public void run() {
								OpenResult();
							}

						}).start();
					}
				} else {
					devbh = map.get("DeviceId");
					isFirst = false;
					devmac=map.get("devmac");
					String key=map.get("key");
					String pwd=map.get("password");
					getKeyAndPwd(devmac,key,pwd);
					
					locked = false;
					cn.andhan1.util.MyApplication.getInstance()
					.getBluetoothLeService().connect(devmac);
					showAlertDialog();
				}
				break;
			
			case 10:
				Intent intentopen = new Intent(MainActivity.this,
						DengDaiaActivity.class);
				intentopen.putExtra("deviceid", devbh);
				startActivity(intentopen);
				break;

			case 100:
				dialog.dismiss();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	 /**
	  * shows the text closeLock sends on failure; codes 1 and 4 do the same.
	  */
	 Handler logHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 1:
					String data = (String) msg.obj;
					Toast.makeText(MainActivity.this, data, Toast.LENGTH_LONG).show();
					break;
				case 4:
					String data4 = (String) msg.obj;
					Toast.makeText(MainActivity.this, data4, Toast.LENGTH_LONG).show();
					break;
				}
			}
		};
		
   
    
    private void reConnect(String address){
        if (bleState) {
            sendDataBytes = new byte[]{5, 14, 1, 1, token[0], token[1], token[2], token[3], 0, 0, 0, 0, 0, 0, 0, 0};
            cn.andhan1.util.MyApplication.getInstance().getBluetoothLeService().writeCharacteristic(sendDataBytes);
        } else {
            cn.andhan1.util.MyApplication.getInstance().getBluetoothLeService().connect(address);
            if (bleState) {
                sendDataBytes = new byte[]{5, 14, 1, 1, token[0], token[1], token[2], token[3], 0, 0, 0, 0, 0, 0, 0, 0};
                cn.andhan1.util.MyApplication.getInstance().getBluetoothLeService().writeCharacteristic(sendDataBytes);
            } else {
                Toast.makeText(MainActivity.this, "蓝牙连接失败", Toast.LENGTH_LONG).show();
                cn.andhan1.util.MyApplication.getInstance().getBluetoothLeService().disconnect();
                Intent intent = new Intent(MainActivity.this, LockPicActivity.class);
                intent.putExtra("decid", devbh);
                startActivityForResult(intent, 104);
            }
        }
    }
    
	/**
	 * asks the server to open devbh and return the lock data. On success, and also on a failure
	 * whose msg contains the marker text checked below, devmac becomes the second '_'-separated
	 * part ("mb_AA:BB" gives "AA:BB"), key and password are parsed into SampleGattAttributes and
	 * handler message 1 starts the scan. Other failures show msg via mhandler message 3.
	 */
	private void OpenBleDevice(String dev) {
		try {
			String path = Dom.UserApi + "?cmd=open" + "&deviceid=" + URLEncoder.encode(dev, "UTF-8")
					+ "&logintoken=" + Dom.UserToKen+"&getmac=1";
			HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
			conn.setRequestProperty("contentType", "UTF-8");
			conn.setRequestProperty("Accept-Charset", "utf-8");
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			int returnCode = conn.getResponseCode();
			if (returnCode == 200) {
				InputStream inStream = conn.getInputStream();

				byte[] data = StreamTool.read(inStream);

				String Stringjson = new String(data);
				JSONObject json = new JSONObject(Stringjson);
				if (json.getString("success").equals("true")) {
					
					String deviceMac = json.getString("devmac");
                    if (null != deviceMac) {
                        devmac = deviceMac.split("_")[1];
                        String key = json.getString("key");
                        // key and password are comma-separated decimal numbers, each narrowed to a
                        // byte: "200,1" gives -56 and 1.
                        String[] k = key.split(",");
                        for (int i = 0; i < k.length; i++) {
                            SampleGattAttributes.key[i] = (byte) Integer.parseInt(k[i]);
                        }

                        String pwd = json.getString("password");
                        String[] p = pwd.split(",");
                        for (int i = 0; i < p.length; i++) {
                            SampleGattAttributes.password[i] = (byte) Integer.parseInt(p[i]);
                        }
                        Message msg = new Message();
            			msg.what = 1;
            			handler.sendMessage(msg);
            			return;
                    }
                    Message msg = new Message();
                    msg.what = 10;
                    mhandler.sendMessage(msg);
					}
				else {
					String message = json.getString("msg");
					if (message.contains("离线")) {
						
						String deviceMac = json.getString("devmac");
                        devmac = deviceMac.split("_")[1];
                        String key = json.getString("key");
                        String[] k = key.split(",");
                        for (int i = 0; i < k.length; i++) {
                            SampleGattAttributes.key[i] = (byte) Integer.parseInt(k[i]);
                        }

                        String pwd = json.getString("password");
                        String[] p = pwd.split(",");
                        for (int i = 0; i < p.length; i++) {
                            SampleGattAttributes.password[i] = (byte) Integer.parseInt(p[i]);
                        }
                        Message msg = new Message();
            			msg.what = 1;
            			handler.sendMessage(msg);
            			return;
					}
					Message msg = new Message();
					msg.what = 3;
					msg.obj = json.getString("msg");
					mhandler.sendMessage(msg);
				}

			} 
		} catch (Exception e) {
		}
	}
    
	/**
	 * strips a "mb_" (3 chars) or "nklk_" (5 chars) prefix from the server address; an address
	 * with neither keeps the value the caller already stored in devmac. Key and password are then
	 * parsed the same way as in OpenBleDevice.
	 */
	private void getKeyAndPwd(String deviceMac,String key,String pwd){
		if(deviceMac.contains("mb_")){
				
			this.devmac=deviceMac.substring(3);
					
		}else if(deviceMac.contains("nklk_")){

			this.devmac= deviceMac.substring(5);
		}
			
		String[] k = key.split(",");
        for (int i = 0; i < k.length; i++) {
            SampleGattAttributes.key[i] = (byte) Integer.parseInt(k[i]);
        }

        String[] p = pwd.split(",");
        for (int i = 0; i < p.length; i++) {
            SampleGattAttributes.password[i] = (byte) Integer.parseInt(p[i]);
        }
		
	}
	
	
	/**
	 * reports the open to the server with devbh and the current fix; success closes the loading
	 * dialog and sends handler message 8, which shows the ride panel. Failures are silent.
	 */
	private void GeneratingOrder() {
		try {
			String path = Dom.UserApi + "?logintoken=" + Dom.UserToKen
					+ "&cmd=macopenlock" + "&deviceid=" + URLEncoder.encode(devbh, "UTF-8")
					+ "&lat=" + Dom.Lat + "&lng=" + Dom.Lng;

			HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
			conn.setRequestProperty("contentType", "UTF-8");
			conn.setRequestProperty("Accept-Charset", "utf-8");
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			int returnCode = conn.getResponseCode();
			if (returnCode == 200) {
				InputStream inStream = conn.getInputStream();
				byte[] data = StreamTool.read(inStream);
				String Stringjson = new String(data);
				System.out.println(Stringjson);
				JSONObject json = new JSONObject(Stringjson);
				if (json.getString("success").equals("true")) {

					if (dialog.isShowing()) {
						dialog.dismiss();
					}

					Log.i(TAG, "生成订单成功");


					Message msg = new Message();
					msg.what = 8;
					handler.sendMessage(msg);
				}
			} 
		} catch (Exception e) {
		}
	}
	/**
	 * asks the server to end the ride at the current fix. On success indexKey and isFirst are set
	 * and mhandler message 8 restarts polling, so a following GetRiding can reach mhandler message
	 * 9's Status "1" branch. A failure reply, bad status or exception shows a toast through
	 * logHandler.
	 */
	private void closeLock() {
		try {
            String path = Dom.UserApi + "?logintoken=" + Dom.UserToKen
                    + "&cmd=appcloserid"
                    + "&lat=" + Dom.Lat + "&lng=" + Dom.Lng;
			HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
			conn.setRequestProperty("contentType", "UTF-8");
			conn.setRequestProperty("Accept-Charset", "utf-8");
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			int returnCode = conn.getResponseCode();
			if (returnCode == 200) {
				InputStream inStream = conn.getInputStream();
				byte[] data = StreamTool.read(inStream);
				String Stringjson = new String(data);
				System.out.println(Stringjson);
				JSONObject json = new JSONObject(Stringjson);
				if (json.getString("success").equals("true")) {
					
                     indexKey = true;
                     isFirst = true;
                    Message msg = new Message();
                    msg.what = 8;
                    mhandler.sendMessage(msg);
				}else{
					Message logmsg = new Message();
					logmsg.obj=json.toString();
					logmsg.what = 1;
					logHandler.sendMessage(logmsg);
				}
			} else {
				String log_content="结束订单发送请求失败";
				Message logmsg = new Message();
				logmsg.obj=log_content;
				logmsg.what = 1;
				logHandler.sendMessage(logmsg);
			}
		} catch (Exception e) {
			String log_content="结束订单发送请求异常";
			Message logmsg = new Message();
			logmsg.obj=log_content;
			logmsg.what = 1;
			logHandler.sendMessage(logmsg);
		}
	}
	
	private void logSubmit(final Map<String, String> params,final String encode){
		try{
			byte[] data=getRequestData(params,encode).toString().getBytes();
			String path = "http://log.example/test/apitest/log/android_accept";
			HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
			conn.setRequestProperty("contentType","UTF-8");
			conn.setRequestProperty("Accept-Charset", "utf-8");
			conn.setConnectTimeout(5 * 1000);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Length", String.valueOf(data.length));
			OutputStream outputStream=conn.getOutputStream();
			outputStream.write(data);
			int returnCode = conn.getResponseCode();
			if (returnCode == 200) {
				InputStream inStream = conn.getInputStream();
				byte[] e = StreamTool.read(inStream);
				String Stringjson = new String(e);
				JSONObject json = new JSONObject(Stringjson);
				if(json.getString("success").equals("true")){
					Toast.makeText(this,"发送成功",Toast.LENGTH_LONG).show();
				}
			}
		}catch(Exception e){

		}
	}

	/**
	 * joins entries as key=value pairs with values URL-encoded in encode and drops the trailing
	 * '&': {a="1 2"} gives "a=1+2". Order follows the map's iteration. An empty map makes
	 * deleteCharAt(-1) throw, which is caught, and an empty buffer is returned.
	 */
	public static StringBuffer getRequestData(Map<String, String> params, String encode) {
		StringBuffer stringBuffer = new StringBuffer();
		try {
			for(Map.Entry<String, String> entry : params.entrySet()) {
				stringBuffer.append(entry.getKey())
				.append("=")
				.append(URLEncoder.encode(entry.getValue(), encode))
				.append("&");
			}
			stringBuffer.deleteCharAt(stringBuffer.length() - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return stringBuffer;
	}
	
	/**
	 * BIND_AUTO_CREATE starts the service if needed; the connection object does the rest once
	 * bound. Called at start-up and again after Bluetooth is switched on.
	 */
	private void initBLE(){
		 
	 		Intent gattServiceIntent = new Intent(this,BluetoothLeService.class);
	 		boolean f = bindService(gattServiceIntent, connection,Context.BIND_AUTO_CREATE);
	     	if (f) Log.w(MainActivity.class.getSimpleName(), "蓝牙初始化成功");   
	 	}
	
	 /**
	  * APK link from UserConfig_GET, opened by checkVersion's update button.
	  */
	 public static String downloadLink;
	 
	 /**
	  * offers an update when the installed versionCode is below Dom.ServerCode. The update button
	  * opens downloadLink through a chooser only when some app can view it, otherwise shows a
	  * toast and leaves the dialog open.
	  */
	 public void checkVersion(){
		 if(localCode<Dom.ServerCode) {
			   
				final SelfDialog alert=new SelfDialog(this);
				alert.setTitle("软件升级");
				alert.setMessage("发现新版本,建议立即更新使用.");
				
				alert.setYesOnclickListener("更新", new SelfDialog.onYesOnclickListener() {
					@Override
					public void onYesClick() {
						 Intent intent = new Intent(); 
						    intent.setAction(Intent.ACTION_VIEW); 
						    Uri content_url = Uri.parse(downloadLink); 
						    intent.setData(content_url); 
						    if (intent.resolveActivity(getPackageManager()) != null) {
						    	intent.resolveActivity(getPackageManager());
					            startActivity(Intent.createChooser(intent,"请选择浏览器"));
					            alert.dismiss();
						    }else{
			            		Toast.makeText(getApplicationContext(),"没有匹配的程序", Toast.LENGTH_SHORT).show();
			            	}
					}
				});
				alert.setNoOnclickListener("取消", new SelfDialog.onNoOnclickListener() {
					@Override
					public void onNoClick() {
						alert.dismiss();
					}
				});
				alert.show();
		 }
	 }
	     
		/**
		 * exact string match with devmac; the first match stops the scan and connects, after which
		 * the connection broadcasts drive the lock steps.
		 */
		private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
	        @Override
	        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
	            String address = device.getAddress();
	            if (address.equals(devmac)) {
	                blueToothAdapter.stopLeScan(leScanCallback);
	                cn.andhan1.util.MyApplication.getInstance().getBluetoothLeService().connect(devmac);
	            }
	        }
	    };
	    
	    

	    /**
	     * scans only for devices advertising SampleGattAttributes.bltServerUUID; with no service
	     * or adapter yet it does nothing.
	     */
	    private void startScanDevice(){
	    	Log.i("rz", "开始搜索");
            BluetoothLeService bluetoothLeService = cn.andhan1.util.MyApplication.getInstance()
                    .getBluetoothLeService();
            if (bluetoothLeService != null) {
                BluetoothAdapter bluetoothAdapter = bluetoothLeService.getmBluetoothAdapter();
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.startLeScan(new UUID[] { SampleGattAttributes.bltServerUUID }, leScanCallback);
                }
            }
	    }
	    
	    // decrypts a lock reply and dispatches on its command prefix
	    private void parseData(String value) {
            // the first 16 bytes of the reply are decrypted with SampleGattAttributes.key, so the
            // key from the server must be in place; the prefixes below are matched against the
            // upper-case hex of the result.
            byte[] values = HexUtils.hexStringToBytes(value);
            byte[] x = new byte[16];
            System.arraycopy(values, 0, x, 0, 16);
            byte[] decrypt = BluetoothLeService.Decrypt(x, SampleGattAttributes.key);
            String decryptString = HexUtils.bytesToHexString(decrypt).toUpperCase();
            // a token reply: bytes 3 to 6 become token and message 6 is queued for a second later.
            // If the write characteristic is known, isFirst chooses the open frame (5) or message
            // 10.
            if (decryptString.startsWith("0602")) {
                if (decrypt != null && decrypt.length == 16 && decrypt[0] == 0x06 && decrypt[1] == 0x02) {
                    token[0] = decrypt[3];
                    token[1] = decrypt[4];
                    token[2] = decrypt[5];
                    token[3] = decrypt[6];
                    CHIP_TYPE = decrypt[7];
                    DEV_TYPE = decrypt[10];
                    handler.sendEmptyMessageDelayed(6, 1000);
                }
                if (BluetoothLeService.write_characteristic != null) {
                    if (isFirst) {
                        Message msg1 = new Message();
                        msg1.what = 5;
                        handler.sendMessage(msg1);
                    } else {
                    	Message msg2 = new Message();
                    	msg2.what = 10;
                    	handler.sendMessage(msg2);
                    }

                }
            } else if (decryptString.startsWith("0202")) {
                if (!decryptString.startsWith("020201ff")) {
                    String batterys = decryptString.substring(6, 8);
                }
            } else if (decryptString.startsWith("0502")) {
                // 05020101 sends handler message 3 with no text, 05020102 goes to message 11, and
                // any other 0502 reply is handled as an open: the dialog closes, isFirst and
                // locked are cleared, indexKey false stops polling, Dom.NotiKey is set and
                // GeneratingOrder reports it.
                if (decryptString.startsWith("05020101")) {
                	Message msg3 = new Message();
                	
                	msg3.what = 3;
                	
                    handler.sendMessage(msg3);
                } else if (decryptString.startsWith("05020102")) {
                	Message msg3 = new Message();
                	msg3.what = 11;
                	
                    handler.sendMessage(msg3);
                } else {
                	if(dialog!=null)
                	{
                		if(dialog.isShowing())
						{
                			dialog.dismiss();
						}
                	}
                    Toast.makeText(MainActivity.this, "开锁成功", Toast.LENGTH_LONG).show();

                    isFirst = false;

                    Dom.NotiKey = true;
					indexKey = false;

                    locked = false;
                    Toast.makeText(MainActivity.this, "开锁成功", Toast.LENGTH_SHORT).show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            GeneratingOrder();
                        }
                    }).start();
                }
            } else if (decryptString.startsWith("050F")) {
                // 050F0101 marks the lock closed, ends the ride with closeLock on a thread and
                // disconnects; any other 050F reply re-enables the end button with a message and
                // keeps locked false.
                if (decryptString.startsWith("050F0101")) {
                    isFirst = true;
                    locked = true;
                    new Thread() {
                        public void run() {
                        	isFirst = true;
                            locked = true;
                            closeLock();
                        };
                    }.start();
                    cn.andhan1.util.MyApplication.getInstance().getBluetoothLeService().disconnect();
                } else {
                    btnOverOrder.setText("锁未关闭，请关闭之后重试");
                    btnOverOrder.setEnabled(true);
                    locked = false;
                }
            } else if (decryptString.startsWith("050D")) {
                if (decryptString.startsWith("050D0101")) {
                }
            } else if (decryptString.startsWith("0508")) {
                // any 0508 reply other than 05080101 ends the ride the same way as 050F0101.
                if (decryptString.startsWith("05080101")) {
                } else {
                    Log.i("MainActivity", "锁已关闭");
                    locked = true;
                    Toast.makeText(MainActivity.this, "锁已关闭", Toast.LENGTH_LONG).show();

                    locked = true;
                    isFirst = true;

                    new Thread() {
                        public void run() {
                        	isFirst = true;
                            locked = true;
                            closeLock();
                        };
                    }.start();
                    cn.andhan1.util.MyApplication.getInstance().getBluetoothLeService().disconnect();
                }
            } else if (decryptString.startsWith("0505")) {
                if (decryptString.startsWith("05050101")) {
				}
            } else if (decryptString.startsWith("CB0503")) {
                // a reply starting CB0503 is answered at once with a frame built like the open
                // frame but with other leading bytes.
                BluetoothLeService bluetoothLeService = cn.andhan1.util.MyApplication.getInstance().getBluetoothLeService();
                bluetoothLeService.writeCharacteristic(new byte[]{0x05, 0x04, 0x06, SampleGattAttributes.password[0], SampleGattAttributes.password[1],
                        SampleGattAttributes.password[2], SampleGattAttributes.password[3], SampleGattAttributes.password[4], SampleGattAttributes.password[5],
                        token[0], token[1], token[2], token[3], 0, 0, 0});
            }

        }
	
	    private void connectBLE(String address){
	        dialog.setCancelable(false);
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.show();
	        cn.andhan1.util.MyApplication.getInstance().getBluetoothLeService().connect(address);
	   }
	    
	    /**
	     * true when either GPS or network location is enabled.
	     */
	    public final static boolean isOPen(final Context context) {
	        LocationManager locationManager = (LocationManager) context
	                .getSystemService(Context.LOCATION_SERVICE);
	        boolean gps = locationManager
	                .isProviderEnabled(LocationManager.GPS_PROVIDER);
	        boolean network = locationManager
	                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	        if (gps || network) {
	            return true;
	        }
	        return false;
	    }
	    
	    public final static void openGPS(Context context) {
	        Intent GPSIntent = new Intent();
	        GPSIntent.setClassName("com.android.settings",
	                "com.android.settings.widget.SettingsAppWidgetProvider");
	        GPSIntent.addCategory("android.intent.category.ALTERNATIVE");
	        GPSIntent.setData(Uri.parse("custom:3"));
	        try {
	            PendingIntent.getBroadcast(context, 0, GPSIntent, 0).send();
	        } catch (PendingIntent.CanceledException e) {
	            e.printStackTrace();
	        }
	    }
		/**
		 * search result marker with hue 210 and the place name, its info window opened at once.
		 */
		private void drawMarkers(double lat,double lng,String name) {
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(new LatLng(lat, lng));
		markerOptions.title(name);
		markerOptions.icon(BitmapDescriptorFactory.defaultMarker(210.0F)); 
		markerOptions.draggable(false);
		markerOptions.visible(true);
		
		searchmarker = aMap.addMarker(markerOptions); 
		searchmarker.showInfoWindow();
		}
		
		/**
		 * any marker, bike or search result, starts a walking route from the last fix to it;
		 * returning false leaves the map's default marker handling in place.
		 */
		@Override
		public boolean onMarkerClick(Marker marker) {
			System.out.println("-3");
			LatLng p = marker.getPosition();
			
			System.out.println("-2");
			searchRouteResult(ROUTE_TYPE_WALK, 0, p);
			
			return false;
		}
		
		/**
		 * only the walking type is handled; the start is Dom.Lat/Dom.Lng and the result arrives in
		 * onWalkRouteSearched.
		 */
		public void searchRouteResult(int routeType, int mode, LatLng p) {
			System.out.println("-1");
	        LatLonPoint mStartPoint =new LatLonPoint(Double.valueOf(Dom.Lat), Double.valueOf(Dom.Lng));
	        LatLonPoint mEndPoint = new LatLonPoint(p.latitude,p.longitude);
	       
	        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(mStartPoint, mEndPoint);
			if (routeType == ROUTE_TYPE_WALK) {
				RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, mode);
				mRouteSearch.calculateWalkRouteAsyn(query);
				System.out.println("0");
			} 
		}
		
		
		/**
		 * loads bikes within dist=1 of the given point. devlist is cleared and refilled only on a
		 * successful reply, then mhandler message 2 draws them; failures leave the map without new
		 * markers.
		 */
		private void addMarkersToMap(String lat ,String lng) {
			try {
				String path = Dom.UserApi+"?cmd=areabike&logintoken="+Dom.UserToKen+"&lat="+lat+"&lng="+lng+"&dist=1";
				HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
				conn.setRequestProperty("contentType", "UTF-8");
				conn.setRequestProperty("Accept-Charset", "utf-8");
				conn.setConnectTimeout(5 * 1000);
				conn.setRequestMethod("GET");
				int returnCode = conn.getResponseCode();
				if (returnCode == 200) {
					InputStream inStream = conn.getInputStream();
					byte[] data = StreamTool.read(inStream);
					String Stringjson = new String(data);
					JSONObject json = new JSONObject(Stringjson);
					if (json.getString("success").equals("true")) {
						
						JSONArray datajson = new JSONArray(json.getString("data"));
						
						devlist.clear();
						
						for(int i =0; i < datajson.length(); i++){
							JSONObject jsonob=datajson.getJSONObject(i);
							HashMap<String, String> map=new HashMap<String, String>();
							map.put("devid",jsonob.getString("devid"));
							map.put("shebeistatus",jsonob.getString("shebeistatus"));
							map.put("devlat",jsonob.getString("devlat"));
							map.put("devlng",jsonob.getString("devlng"));
							map.put("devpower",jsonob.getString("devpower"));
							map.put("dist",jsonob.getString("dist"));
	                        devlist.add(map);
	                    }
						Message msg=new Message();
				        msg.what=2;
				        mhandler.sendMessage(msg);
					}
				} 
			} catch (Exception e) {
			}
		}
		
	    /**
	     * bike markers only; the search marker and the route overlay are kept apart.
	     */
	    ArrayList<Marker> Markerlist = new ArrayList<Marker>();
	    
		
	    private void clearMarkers() {
	        for (int i = 0; i < Markerlist.size(); i++) {
	            Marker marker = Markerlist.get(i);
	            marker.remove();
	        }
	        Markerlist.clear();
	    }
	  
		
		@Override
		public void onCameraChange(CameraPosition arg0) {
			
		}

		/**
		 * each camera stop clears the bike markers and loads those around the new centre on a new
		 * thread.
		 */
		@Override
		public void onCameraChangeFinish(CameraPosition position) {
			finishTarget = position.target;
			Log.i("info","====滑动结束时地图中心点的经纬度===" + finishTarget.toString());
			clearMarkers();
			new Thread(new Runnable() {
				@Override
				public void run() {
					 addMarkersToMap(String.valueOf(finishTarget.latitude), String.valueOf(finishTarget.longitude));
				}
			}).start();
		}
		/**
		 * 1000 is the success code of the route search. The first path replaces any earlier
		 * overlay. Distance is shown in whole metres and duration (seconds) in minutes rounded,
		 * with 0 raised to 1: 20 s gives 0 then 1, 150 s gives 3. The panel shows the user's own
		 * last address.
		 */
		@Override
		public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
			if(errorCode ==1000){
				if(result != null && result.getPaths()!=null){
					if(result.getPaths().size()>0){
						mWalkRouteResult = result;
						final WalkPath walkPath = mWalkRouteResult.getPaths().get(0);
						try {
							walkRouteOverlay.removeFromMap();
						} catch (Exception e) {
						}
						walkRouteOverlay = new WalkRouteOverlay(
								this, aMap, walkPath,
								mWalkRouteResult.getStartPos(),
								mWalkRouteResult.getTargetPos());
						walkRouteOverlay.removeFromMap();
						walkRouteOverlay.addToMap();
						walkkey=true;
						walkRouteOverlay.zoomToSpan();
						int dis = (int) walkPath.getDistance();
						int dur = Math.round(walkPath.getDuration()/60f);
						if(dur<=0){
							dur++;
						}
						showTextToast("与您相距"+dis+"米");
						rlMyAddress.setVisibility(View.VISIBLE);
						tvMyAddress.setText(address);
						tvDistance.setText(dis + "米");
						tvTime.setText(dur + "分钟");
					}else if(result != null && result.getPaths() == null){
						System.out.println(1);
					}
				}else{
					System.out.println(2);
				}
			}else{
				System.out.println(3);
			}
			
		}

		@Override
		public void onDriveRouteSearched(DriveRouteResult arg0, int arg1) {
		}

		@Override
		public void onRideRouteSearched(RideRouteResult arg0, int arg1) {
		}

		@Override
		public void onBusRouteSearched(BusRouteResult arg0, int arg1) {
		}
	    
	    /**
	     * converts GPS coordinates from the server into the map's coordinate system; if conversion
	     * throws, the unconverted point is returned.
	     */
	    public LatLng fromGpsToAmap(Double  devlat,Double  devlng) {
	    	LatLng  position = new LatLng(devlat, devlng);
	    	 CoordinateConverter converter  = new CoordinateConverter(this);
	    	    converter.from(CoordinateConverter.CoordType.GPS);
	    	    try {
	    	        converter.coord(new DPoint(position.latitude, position.longitude));
	    	        DPoint    desLatLng = converter.convert();
	    	        position = new LatLng(desLatLng.getLatitude(), desLatLng.getLongitude());
	    	    } catch (Exception e) {
	    	    	e.printStackTrace();
	    	    }
	    	return position;
	    }
	   
	    private void initWidget() {		
	        
	    	comp = new SortComparator();
		}
		/**
		 * back twice within 2 seconds ends the process; firstTime starts at 0, so the first press
		 * only shows the hint.
		 */
		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			boolean flag;
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				long secondTime = System.currentTimeMillis();
				if (secondTime - firstTime > 2000) {
					showTextToast("再按一次退出程序");
					firstTime = secondTime;
					flag  = true;
				} else {
					System.exit(0);
					flag = super.onKeyUp(keyCode, event);
				}
				break;
			default:
				flag = super.onKeyUp(keyCode, event);
				break;
			}
			return flag;

		}
		
		/**
		 * time of the last back press that showed the exit hint.
		 */
		private long firstTime = 0;
		
}
