/*
 * Place search screen. Each text change, and each tap on search, sends the trimmed keyword to the
 * input-tips service asynchronously. A reply replaces both the tip list and the adapter showing
 * name and district. Tapping a row returns that tip's latitude, longitude and name with RESULT_OK.
 */
package cn.selbemex.bike;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Searches places by keyword and returns the picked one's lat, lng and addressName to MainActivity.
 */
public class SearchActivity extends Activity implements Inputtips.InputtipsListener {
	private EditText et_search;
	private ListView lv_tip_list;
	/**
	 * Kept in step with the list rows so a row's position indexes its tip; it is replaced only by
	 * a successful reply.
	 */
	private List<Tip> tipList = new ArrayList<Tip>();

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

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
				SearchActivity.this.finish();
			}
		});

		et_search = (EditText) findViewById(R.id.et_search);
		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Searches on every keystroke, so several requests can be in flight, and the last
				// reply to arrive sets the list.
				search();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		Button btn_search = (Button) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});

		lv_tip_list = (ListView) findViewById(R.id.lv_tip_list);
		lv_tip_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position comes from the adapter built from this same list in onGetInputtips.
				Tip tip = tipList.get(position);
				Intent data = new Intent();
				// The coordinates are doubles, so the caller reads them with getDoubleExtra.
				data.putExtra("lat", tip.getPoint().getLatitude());
				data.putExtra("lng", tip.getPoint().getLongitude());
				data.putExtra("addressName", tip.getName());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	private void search() {
		String keyword = et_search.getText().toString().trim();
		// A blank field sends nothing and leaves the previous results on screen.
		if (keyword.length() > 0) {
			Inputtips inputTips = new Inputtips(this, new InputtipsQuery(keyword, ""));
			inputTips.setInputtipsListener(this);
			inputTips.requestInputtipsAsyn();
		}
	}

	@Override
	public void onGetInputtips(List<Tip> tips, int rCode) {
		// 1000 is the service's success code; on any other code the old list stays and a toast is
		// shown.
		if (rCode != 1000) {
			Toast.makeText(this, "搜索失败,请检查网络", Toast.LENGTH_SHORT).show();
			return;
		}
		// Assigned before the rows are built so clicks index the same list the adapter shows.
		tipList = tips;
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (Tip tip : tips) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", tip.getName());
			map.put("address", tip.getDistrict());
			list.add(map);
		}
		// The two keys map in order onto the item layout's two text views: name to tv_tip,
		// district to tv_tip_area.
		lv_tip_list.setAdapter(new SimpleAdapter(this, list, R.layout.search_tip_item,
				new String[] { "name", "address" }, new int[] { R.id.tv_tip, R.id.tv_tip_area }));
	}
}
