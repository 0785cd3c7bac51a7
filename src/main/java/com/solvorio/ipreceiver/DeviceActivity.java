/*
 * Logs into a device's web CGI endpoints using stored registration values, fetches its host info
 * and initial status on one background thread, then polls it over UDP every two seconds on a
 * second thread that first joins the login thread. The two threads share the result Bundle and
 * static flags: isRun keeps the poll loop alive, and exitStatus records how it ended (0 for a
 * normal exit or a lost connection, -1 after repeated unstable replies). Every path that stops
 * polling calls finish(). onDestroy clears the shared WampServer fields and sends an exit command
 * on its own thread.
 */
package com.solvorio.ipreceiver;

import android.app.Service;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solvorio.actionbar.ActionBarActivity;
import com.solvorio.core.WampServer;
import com.solvorio.utils.ShakeListener;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

/**
 * Most state is static, so it is shared by every instance and outlives a single activity.
 * onDestroy resets the flags that the next onCreate depends on.
 */
public class DeviceActivity extends ActionBarActivity 
{
	/* 宣告0為連線失敗, 1為連線成功 */
	public final static int CONNECT_FAIL = 0, CONNECT_SUCCESS = 1;
	/* 宣告-1為網路不穩定 */
	public final static int NETWORK_UNSTABLE = -1;
	/* 宣告100為 InitDevice 的 what code */
	public final static int INITDEV = 100;
	/* 宣告103為 ActionBar 之 GetInfo 的 what code */
	public static final int GETINFO = 103;
	/* 宣告104為準備接收連續 polling 的 what code */
	public final static int POLLDEV = 104;
	/* 宣告POLLING_INTERVAL為 polling 的時間間隔, 單位毫秒(ms) */
	public final static int POLLING_INTERVAL = 2000;
	/* 宣告RECONNECT_TIMES為 polling 的時候判斷斷線與網路不穩定的連線次數 */
	public final static int RECONNECT_TIMES = 7;
	
	/* 宣告裝置名稱、密碼、IP及通訊埠的儲存暫存用的 static String */
	public static String regIp, regWebPort, regServerPort;
	/* 宣告menu用的靜態final變數 */
	protected static final int MENU_ADD = 1, MENU_EXIT = 2, MENU_ACCOUNT = 3, MENU_SETTING = 4;
	/* 宣告 polling 執行緒是否繼續執行 */
	public static boolean isRun = false;
	/* 宣告退出程式的狀態, 1為未連線至裝置, 0為正常退出, -1為網路不穩定 */
	public static int exitStatus = 0;
	/* 宣告用來判別 init 第一次進入 polling 的全域變數 */
	public static boolean
			shakingAllowed = false,
			awakeShakeAllowed = false,
			soundAllowed = false,
			initDevFirstTime = false,
			regShakeAllowed = false,
			regSoundAllowed = false,
			regVoiceAllowed = false,
			regSound2Allowed = false;
	/* 宣告系統震動服務 */
	public static Vibrator mVibrator;
	/* 宣告計算網路不穩定時連續重連次數用的值 */
	private static int pollCount = 0;
	/**
	 * Both counters are static, so a run of unstable replies counted in one activity instance
	 * carries into the next.
	 */
	private static int unstableCount = 0;
	/* 宣告static用來接收登入畫面帳號密碼IP埠號的變數 */
	private static String regName, regPassword;
	/* 宣告 DEBUG 用來輸出訊息 */
	private static boolean DEBUG = true;
	/* 宣告 Debug Log 所使用的 TAG */
	private static final String TAG = "DeviceActivity";
	/* 宣告 Wamp Protocol 的執行物件 */
	private WampServer wsInit, wsPoll, wsExit, wsInfo;
	/* 宣告用來接收 Wamp Protocol 回傳結果的 Bundle */
	private Bundle result;
	/* 宣告登入及初始化的執行緒, polling 執行緒等它結束 */
	private Thread deviceThread;
	/* 宣告 InetAddress 物件 */
	private InetAddress ipAddr = null;
	/* 宣告 ShakeListener 物件 */
	public static ShakeListener mShakeListener = null;
	/* 宣告 List<BasicNameValuePair> 物件 */
	private List<BasicNameValuePair> loginPairs = new ArrayList<BasicNameValuePair>();
	/**
	 * The request lists are instance fields that are filled inside initDevice's thread. initPairs
	 * is cleared after use, but loginPairs and devicePairs keep their entries.
	 */
	private List<BasicNameValuePair> devicePairs = new ArrayList<BasicNameValuePair>();
	private List<BasicNameValuePair> initPairs = new ArrayList<BasicNameValuePair>();
	/* 宣告一個 boolean 物件，用來判別是否為橫向 */
	private Boolean landscape;
	/* 宣告一個 LinearLayout 物件 */
	public static LinearLayout layout;
	/* 宣告一個 long 物件用來計算按過BACK後的時間長度 */
	private long mExitTime;
        
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.device);
		
		// The layout is stored in a static field, so it stays reachable after this instance is
		// gone.
		layout = (LinearLayout)findViewById(R.id.layout);

		// Only a portrait instance reads the registration and starts the threads. A landscape
		// instance sets landscape so that onDestroy skips teardown for it.
		if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			landscape = true;
		}
		else
		{
			SharedPreferences regInfo = getSharedPreferences("register_info", MODE_PRIVATE);
			regName = regInfo.getString("register_name", "");
			regPassword = regInfo.getString("register_password", "");
			regIp = regInfo.getString("register_ip", "");
			// The ports fall back to the string resources when nothing was saved. The IP and the
			// credentials fall back to empty strings.
			regWebPort = regInfo.getString("register_web_port", getResources().getString(R.string.web_port_value));
			regServerPort = regInfo.getString("register_server_port", getResources().getString(R.string.server_port_value));
			regShakeAllowed = regInfo.getBoolean("register_shake_check", false);
			regSoundAllowed = regInfo.getBoolean("register_sound_check", false);
			regVoiceAllowed = regInfo.getBoolean("register_voice_check", false);
			regSound2Allowed = regInfo.getBoolean("register_sound2_check", false);
			
			logi("regName:" + regName + ", regIp:" + regIp + ", regWebPort:" + regWebPort);
			
			mVibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
			mShakeListener = new ShakeListener(this);
			
			// initDevice must run first, because it creates deviceThread and sets
			// initDevFirstTime. pollDevice's thread reads both and joins deviceThread before it
			// polls.
			initDevice();
			pollDevice();
		}
	}
	
	private void initDevice()
	{
		initDevFirstTime = true;
		// (該)IP/web port/cgi/cgichecklogin
		final String registerUrl = "http://" + regIp + ":" + regWebPort + "/cgi/cgichecklogin.php";
		final String getDeviceUrl = "http://" + regIp + ":" + regWebPort + "/cgi/cgigethostinfo.php";
		final String initDeviceUrl = "http://" + regIp + ":" + regWebPort + "/cgi/cgigetinithoststatus.php";
		String lang = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		// The language code is sent as is, for example "en". Simplified Chinese in China (zh_CN)
		// is sent as "cn" instead.
		if( lang.equals("zh") && country.equals("CN") )
			lang = "cn";
		
		loginPairs.add(new BasicNameValuePair("user", regName));
		loginPairs.add(new BasicNameValuePair("pwd", regPassword)); // 註冊時儲存的是密碼的 MD5
		loginPairs.add(new BasicNameValuePair("lang", lang));
		
		// 產生物件，送入此 Activity 及 POLLDEV
        wsPoll = new WampServer(DeviceActivity.this, POLLDEV);
    
        // 產生物件，送入此 Activity 及 INITDEV
        wsInit = new WampServer(DeviceActivity.this, INITDEV);

    	// 開啟一個新的執行緒來進行登入及初始化
        deviceThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                logi("<Login> ---> user: " + regName);
                // Each step needs the previous one: login yields WampServer.sessionId, and
                // getDevice yields total_count and account. Any failure finishes the activity, and
                // the poll thread then sees a non-success result and stops.
                result = wsInit.httpConnect(registerUrl, loginPairs, null);
                if (result.getInt("result") != CONNECT_SUCCESS)
                {
                	logi("login fail!");
                	exitStatus = 0;
                	finish();
                	return;
                }
                
                devicePairs.add(new BasicNameValuePair("sessionID", WampServer.sessionId));
                devicePairs.add(new BasicNameValuePair("page", ""));
                devicePairs.add(new BasicNameValuePair("pageRecords", ""));
                // The sub-list starts at index 1, so sessionID is kept out of the log.
                logi("<GetDevice> ---> " + devicePairs.subList(1, devicePairs.size()));
                result = wsInit.httpConnect(getDeviceUrl, devicePairs, null);
                if (result.getInt("result") != CONNECT_SUCCESS)
                {
                	logi("getDevice fail!");
                	exitStatus = 0;
                	finish();
                	return;
                }
                
                if (WampServer.total_count > 0)
                {
	                initPairs.add(new BasicNameValuePair("sessionID", WampServer.sessionId));
	                initPairs.add(new BasicNameValuePair("deviceAccount", WampServer.account));
	                logi("<InitDevice> ---> " + initPairs.subList(1, initPairs.size()));
	                result = wsInit.httpConnect(initDeviceUrl, initPairs, null);
	                initPairs.clear();
                }
                else
                	result.clear(); //沒有裝置, 不進行 polling
            }
        });
        deviceThread.start();
	}
	
	private void pollDevice()
	{
		// exitStatus starts at 1 ("not connected"). It stays 1 only if polling never starts, and
		// the exit block below then turns it into 0.
		exitStatus = 1;
		Thread pollThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
            	// initDevFirstTime is true only on the first entry after initDevice. The join
            	// makes sure result holds the final login or init outcome before it is read.
            	if ( initDevFirstTime )
            	{
					try 
					{
						//等待登入及初始化結束
						deviceThread.join();
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
                	
                	initDevFirstTime = false;
                
                	if(result.getInt("result") == CONNECT_SUCCESS)
                        isRun = true;
                	else
                	{
                		logi("init fail!");
                		isRun = false;
                	}        
            	}
            	
            	int ret;
            	logi("<PollingDevice> ---> ");
            	
            	while(true)
            	{
            		if (!isRun)
            		{
            			logi("isRun == false, exit polling");
            			break;
            		}
            			
            		try 
    				{
    					// The host is resolved again on every cycle. If resolution fails, the
    					// previous ipAddr, which may still be null, is passed on.
    					ipAddr = InetAddress.getByName(regIp);
    				} 
    				catch (UnknownHostException e) 
    				{
    					e.printStackTrace();
    				}
                	ret = wsPoll.udpConnect(ipAddr, Integer.parseInt(regServerPort), null);
                                      	
                	pollCount++;
                	
                	/* 若回傳 CONNECT_FAIL, 表示連線斷開, 結束 polling */
                	/* 若回傳 NETWORK_UNSTABLE, 累計連續不穩定次數 */
                	/* 其餘情況繼續 polling */
                	if (ret == CONNECT_FAIL)
                	{
                		isRun = false;
                		exitStatus = 0;
                		break;
                	}
                	else if (ret == NETWORK_UNSTABLE)
                	{
                		logi("network unstable, continue!");
                		// A reply counts as unstable only while every poll since the last reset
                		// was unstable. Example: polls 1 to 8 all unstable give pollCount 8 and
                		// unstableCount 8, which is more than 7, so polling stops with exitStatus
                		// -1. The pattern unstable, success, unstable gives pollCount 3 and
                		// unstableCount 1, so both counters are reset and the current reply is not
                		// counted.
                		if (pollCount - unstableCount == 1)
                			unstableCount++;
                		else
                		{
                			pollCount = 0;
                			unstableCount = 0;
                		}
                		
                		if (unstableCount > RECONNECT_TIMES)
                		{
                			pollCount = 0;
                			unstableCount = 0;
                			isRun = false;
                			exitStatus = -1;
                			break;
                		}
                	}
                	
                	try 
            		{
            			// A two-second pause follows every poll that did not end the loop,
            			// unstable polls included. An interrupt only shortens this one pause.
            			Thread.sleep(POLLING_INTERVAL);
            		} 
            		catch (InterruptedException e) 
            		{
            			e.printStackTrace();
            		}
                }

                // This block is reached only after a break, so isRun is always false here. Status
                // 1 means polling never started, and it is reported as 0 before finishing.
                if(!isRun)
                {
                    if (exitStatus == 1)
                    	exitStatus = 0;
                    finish();
                }
            }
        });
       
		pollThread.start();
	}
	
	public void startVibrate()
	{
		// The pattern waits 100 ms, vibrates for 200 ms, pauses for 500 ms, then vibrates for 200
		// ms. A repeat index of -1 plays it once.
		mVibrator.vibrate( new long[]{100, 200, 500, 200}, -1);           //依上面的模式震動一次, 不重複
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// The flag is true only while this activity is in the foreground, and onPause clears it.
		awakeShakeAllowed = true;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			landscape = false;
	}
	
	@Override
    public void onPause()
    {
        super.onPause();
        awakeShakeAllowed = false;
    }
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		// A landscape instance never started threads or logged in, so it skips the teardown and
		// exit command.
		if (landscape)
			return;
		
		initDevFirstTime = false;
		// Setting isRun to false stops the poll loop at its next check, which comes at most one
		// interval later.
		isRun = false; //執行緒有檢查此狀態
		WampServer.account = null;
		WampServer.setArmWaitCount = 0;

		if(mShakeListener != null)
			mShakeListener.stop();
		wsExit = new WampServer(DeviceActivity.this, CONNECT_FAIL);
		
		// (該)IP/web port/cgi/cgiexitcontrol
		final String commandUrl = "http://" + regIp + ":" + regWebPort + "/cgi/cgiexitcontrol.php";
		final List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair("sessionID", WampServer.sessionId));
		// The exit request runs on its own thread because network calls are not allowed on the
		// main thread. It uses sessionId, which the resets above leave untouched.
		Thread exitThread = new Thread(new Runnable()
        {
        	@Override
        	public void run()
        	{
        		logi("<Exit> --->");
        		wsExit.httpConnect(commandUrl, pairs, "exit");
        	}
        });
        exitThread.start();
	}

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
				// The Home button ends polling as a normal exit, with exitStatus 0, before
				// finishing.
				isRun = false;
				exitStatus = 0;
				finish();
				break;
			}
			case R.id.menu_refresh:
			{
				getInfo();
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	public void getInfo()
	{
		// The report request needs both sessionId and account from a successful login and
		// getDevice. The Bundle returned by httpConnect is ignored here.
		wsInfo = new WampServer(DeviceActivity.this, GETINFO);
		
		// (該)IP/web port/cgi/cgireport
		final String commandUrl = "http://" + regIp + ":" + regWebPort + "/cgi/cgireport.php";
		
		final List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair("sessionID", WampServer.sessionId));
		pairs.add(new BasicNameValuePair("deviceAccount", WampServer.account));
		Thread connectThread = new Thread(new Runnable()
        {
        	@Override
        	public void run()
        	{
        		logi("<GetInfo> ---> " + pairs.subList(1, pairs.size()));
        		wsInfo.httpConnect(commandUrl, pairs, WampServer.account);
        	}
        });
        connectThread.start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//判斷時間間隔，大於2000即不退出
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, getResources().getString(R.string.press_again), Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public static void logi(String msg)
	{
		if( DEBUG )
		{
			Log.i(TAG, msg);
		}
	}
}
