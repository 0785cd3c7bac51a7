/*
 * Shows a pull-to-refresh list of device reports. The first rows come from the starting Intent's
 * indexed extras, recvTime0, desc0, uid0, gid0 and so on, up to report_count. A refresh requests
 * cgireport on a background thread with the shared sessionId and account, builds the new rows
 * there, and hands them to myHandler. The handler swaps them into listData on the UI thread and
 * ends the refresh animation.
 */
package com.solvorio.ipreceiver;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.solvorio.actionbar.ActionBarActivity;
import com.solvorio.core.WampServer;
import com.solvorio.utils.RTPullListView;
import com.solvorio.utils.ReportAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class DeviceReportActivity extends ActionBarActivity 
{
	/* 宣告連線成功 */
	private static final int CONNECT_SUCCESS = 1, LOAD_NEW_INFO = 10, REFRESH = 105;
	
	private final static String TAG = "DeviceReportActivity";
	/* 宣告 DEBUG 用來輸出訊息 */
	private static boolean DEBUG = true;
	
	/**
	 * The count defaults to 0 when the extra is missing, which gives an empty list.
	 */
	private int report_count;
	private ArrayList<HashMap<String, Object>> listData;
	private ReportAdapter listItemAdapter;
	private RTPullListView pullListView;
	private String regIp, regWebPort;
	private WampServer wsInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report);
		
		SharedPreferences regInfo = getSharedPreferences("register_info", MODE_PRIVATE);
		regIp = regInfo.getString("register_ip", "");
		regWebPort = regInfo.getString("register_web_port", getResources().getString(R.string.web_port_value));
		listData = new ArrayList<HashMap<String, Object>>();
		pullListView = (RTPullListView) findViewById(R.id.pullListView);
		report_count = getIntent().getIntExtra("report_count", 0);
		
		for (int i=0 ; i<report_count ; i++)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("receive_time", getIntent().getStringExtra("recvTime" + i));
			map.put("description", getIntent().getStringExtra("desc" + i));
			// The user and group IDs are shown prefixed with their localised labels, for example
			// "<user_id label> : 42".
			map.put("user_id", getResources().getString(R.string.user_id) + " : " + getIntent().getStringExtra("uid" + i));
			map.put("g_id", getResources().getString(R.string.group_id) + " : " + getIntent().getStringExtra("gid" + i));
			listData.add(map);
		}
		
		// A single WampServer is shared by every refresh thread, so overlapping pulls all use it.
		wsInfo = new WampServer(DeviceReportActivity.this, REFRESH);
		listItemAdapter = new ReportAdapter(DeviceReportActivity.this, listData);
		pullListView.setAdapter(listItemAdapter);
	
		// 設定監聽器，重新整理時激活執行緒進行更新操作。
		pullListView.setonRefreshListener(new RTPullListView.OnRefreshListener() 
		{
			public void onRefresh() 
			{ 
				new Thread(new Runnable()
				{
					  public void run() 
					  {
						  // (該)IP/web port/cgi/cgireport
							final String commandUrl = "http://" + regIp + ":" + regWebPort + "/cgi/cgireport.php";
							
							final List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
							pairs.add(new BasicNameValuePair("sessionID", WampServer.sessionId));
							pairs.add(new BasicNameValuePair("deviceAccount", WampServer.account));
							logi("<RefreshInfo> ---> " + pairs.subList(1, pairs.size()));
							Bundle result = wsInfo.httpConnect(commandUrl, pairs, WampServer.account);
							//新數據先放入新的 list, 由 UI 執行緒替換 listData
							ArrayList<HashMap<String, Object>> newData = null;
							// New rows are built only on success. On failure newData stays null,
							// and the handler keeps the old rows but still ends the refresh.
							if (result.getInt("result") == CONNECT_SUCCESS)
							{
								logi("<Refreshed>");
								newData = new ArrayList<HashMap<String, Object>>();
								for (int i=0 ; i<result.getInt("report_count") ; i++)
								{
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("receive_time", result.getString("recvTime" + i));
									map.put("description", result.getString("desc" + i));
									map.put("user_id", getResources().getString(R.string.user_id) + " : " + result.getString("uid" + i));
									map.put("g_id", getResources().getString(R.string.group_id) + " : " + result.getString("gid" + i));
									newData.add(map);
								}
							}
							//發送拉動更新的訊息。
					        myHandler.obtainMessage(LOAD_NEW_INFO, newData).sendToTarget();
					  }
				}).start();
			}
		});
	}
	
	/**
	 * The handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs on the UI thread. There listData can be changed safely alongside the
	 * adapter.
	 */
	private Handler myHandler = new Handler() 
	{
		 public void handleMessage(Message msg) 
		 {
			 super.handleMessage(msg);
			 switch (msg.what) 
			 {
			     case LOAD_NEW_INFO: 
			     {
			    	 //新增數據加入listItem中
			    	 if (msg.obj != null)
			    	 {
			    		 // The current rows are replaced, not appended to. This keeps the same
			    		 // list object that the adapter was built with.
			    		 listData.clear();
			    		 listData.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
			    	 }
			    	 //更新數據改變，提示adapter更新。
			    	 listItemAdapter.notifyDataSetChanged();
			    	 //更新完成調用該方法完成更新
			    	 pullListView.onRefreshComplete();
			    	 break;
			     }
			     default:
			    	 break;
			 }
		}
	 };

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.main, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			
			case android.R.id.home:
			{
				finish();
				break;
			}
			// The refresh menu item closes this screen, just like Home.
			case R.id.menu_refresh:
			{
				finish();
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	public static void logi(String msg)
	{
		if( DEBUG )
		{
			Log.i(TAG, msg);
		}
	}

}
