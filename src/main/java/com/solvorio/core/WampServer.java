/*
 * Talks to a remote web service over HTTP POST and to a device over UDP, turning the replies into
 * shared static state and UI messages. Each instance is built for one operation code: the
 * constructor either queues a progress dialog or, for polling, opens a UDP socket. httpConnect
 * posts form fields, branches on the JSON "response" name, fills static fields (session id, host
 * account, category, web_index) and returns a Bundle holding a "result" code. udpConnect then uses
 * web_index to build its request and category to read status bits, so the info and init requests
 * must have succeeded first. All UI work goes through sendMessageToUI and the inner handler, which
 * shows toasts, dismisses the shared dialog, and adds or updates the device view.
 */
package com.solvorio.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.solvorio.ipreceiver.DeviceActivity;
import com.solvorio.ipreceiver.DeviceReportActivity;
import com.solvorio.ipreceiver.R;
import com.solvorio.ipreceiver.RegisterActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is static, so it outlives each instance and is shared by all of them: values one
 * request stores (sessionId, account, category, web_index) are read by later instances, and the
 * arm-wait flags are written both here and by the handler.
 */
public class WampServer {

	private static final String TAG = "WampServer";

	/**
	 * Status strings that parseStatus returns; a host whose category is 1 or unknown always gets
	 * OFFLINE.
	 */
	private static final String ARM = "1";
	private static final String DISARM = "0";
	private static final String OFFLINE = "2";
	
	/**
	 * Set by a "com" reply with code 100. udpConnect then counts unchanged polls in
	 * setArmWaitCount, and once the count passes RETRY while the flag is set it reports the
	 * failure; a status change or any "rept" reply resets the count.
	 */
	public static boolean setArmWaitForChange = false;
	public static int setArmWaitCount = 0;
	
	private static final int NETWORK_UNSTABLE = -1;
	private static final int PROGRESS_DIALOG = 11;
	
    /**
     * Operation codes given to the constructor and kept in mInfo. They choose the progress text,
     * whether a UDP socket is opened (POLLDEV), and whether a "rept" reply starts the report
     * screen (GETINFO) or is only returned (REFRESH).
     */
    private static final int PRELOGIN = 98;
	private static final int LOGIN = 99;
	private static final int INITDEV = 100;
	private static final int SETARM = 101;
	private static final int SETDISARM = 102;
	private static final int GETINFO = 103;
	private static final int POLLDEV = 104;
	private static final int REFRESH = 105;
	private static final int PASSWORD = 106;
	
	/**
	 * Handler "what" codes read by MainHandler. CONNECT_SUCCESS and CONNECT_FAIL are instead the
	 * "result" values in httpConnect's Bundle and udpConnect's return, and RETRY is a poll-count
	 * limit, not a message, even though it shares the value 7 with MSG_SET_FAIL.
	 */
	private static final int MSG_FAIL = 2;
	private static final int MSG_ADD_DEV = 3;
	private static final int MSG_UPDATE_DEV = 4;
	private static final int MSG_REG_SUCCESS = 5;
	private static final int MSG_SET_SUCCESS = 6;
	private static final int MSG_SET_FAIL = 7;
	private static final int CONNECT_SUCCESS = 1;
	private static final int CONNECT_FAIL = 0;
	private static final int RETRY = 7;
	private static final int MSG_INIT_SUCCESS = 8;
	private static final int MSG_INFO_SUCCESS = 9;
	private static final int MSG_PASSWORD = 10;

	/**
	 * Both HTTP timeouts are 25 s; a UDP receive gives up after 3 s.
	 */
	private static final int HTTP_REQUEST_TIMEOUT = 25000;
	private static final int UDP_SOCKET_TIMEOUT = 3000;
	
	/**
	 * BUFFSIZE is the length of both the request and the reply datagram, so byte 31 is the last
	 * byte parseStatus reads.
	 */
	private static final int UDP_POLLING_TIMES = 30;
	private static final int BUFFSIZE = 32;
	
	/**
	 * Shared by every instance: each PROGRESS_DIALOG message replaces it, and most handler
	 * branches dismiss it.
	 */
	private static ProgressDialog dialog;

	private static boolean DEBUG = true;

	public static String sessionId;
	public static String calleeID;

	public static String version;
	public static String recvType;
	/**
	 * Read from the "register_info" preferences when MSG_REG_SUCCESS is handled; 0 means the
	 * progress dialog is dismissed.
	 */
	private static int regResult;
	public static int total_count;
	/**
	 * account, address and category come from the first host of an "info" reply, and only while
	 * account is still null.
	 */
	private static String address;
	public static String account;
	private static int web_index;
	private static int host_status;
	
	/**
	 * Chooses which reply bytes parseStatus and setArmError read: 0 and 2 have their own layouts,
	 * and 1 or any other value gives OFFLINE or a fixed error.
	 */
	private static int category;
	
	public static int report_count;
	
	private Context mContext;

	public static ArrayList<String> recvTime = new ArrayList<String>();
	public static ArrayList<String> desc = new ArrayList<String>();
	public static ArrayList<String> gid = new ArrayList<String>();
	public static ArrayList<String> uid = new ArrayList<String>();
	private static int report_type;
	private static int report_time;
	/**
	 * Sized to total_count when the first device is added; updates index into it.
	 */
	private static SwitchView[] sv;
	/**
	 * Static, so one socket serves every poll. It is opened by a POLLDEV instance and closed when
	 * a send fails.
	 */
	private static DatagramSocket dSocket = null;
	
	/**
	 * Seconds that the local clock is ahead of the server's "time" field.
	 */
	public static long delTime;

	private int mInfo;

	/**
	 * Per instance, and null until the first reply that carries a status. That first status adds
	 * the device view; later ones only update it.
	 */
	private String real_status;

	/**
	 * Built with no Looper, so it binds to the constructing thread's looper. The instance must be
	 * created on a thread with a looper, such as the UI thread, for its dialog and toast work to
	 * run there.
	 */
	private final Handler mHandler = new MainHandler();
	
	/**
	 * Reused on every call, which is why udpConnect clears its tail each time.
	 */
	private byte[] sendBuffer = new byte[BUFFSIZE];

	public WampServer(Context ctx, int info) {
		this.mContext = ctx;
		this.mInfo = info;
		if(info == PRELOGIN){
			sendMessageToUI(PROGRESS_DIALOG,mContext.getString(R.string.prelogging_in)); 
		} else if (info == LOGIN) {
			sendMessageToUI(PROGRESS_DIALOG,mContext.getString(R.string.logging_in));
		} else if (info == INITDEV) {
			sendMessageToUI(PROGRESS_DIALOG,mContext.getString(R.string.initting_device));
		} else if (info == SETARM) {
			sendMessageToUI(PROGRESS_DIALOG,mContext.getString(R.string.setting_arm));
		} else if (info == SETDISARM) {
			sendMessageToUI(PROGRESS_DIALOG,mContext.getString(R.string.setting_disarm));
		} else if (info == GETINFO) {
			sendMessageToUI(PROGRESS_DIALOG,mContext.getString(R.string.getting_info));
		} else if (info == PASSWORD) {
			sendMessageToUI(PROGRESS_DIALOG,mContext.getString(R.string.changing_pass));
		} else if(info == POLLDEV){
			// A new socket replaces the static one for each POLLDEV instance; if creation fails,
			// dSocket keeps its previous value.
			try {
				dSocket = new DatagramSocket();
				dSocket.setSoTimeout(UDP_SOCKET_TIMEOUT);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Blocks on network I/O, so it must run off the UI thread. dev is copied into a "rept" result,
	 * and the value "exit" sends the request but returns null without reading the reply. With a
	 * non-200 status "result" is never set, so getInt("result") returns its default 0, the same
	 * value as CONNECT_FAIL.
	 */
	public Bundle httpConnect(String url, List<BasicNameValuePair> paramsList,
			String dev) {

		Bundle result = new Bundle();

		// A fresh client with 25 s connect and read timeouts is built for every call.
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params,
				HTTP_REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, HTTP_REQUEST_TIMEOUT);
		DefaultHttpClient mHttpClient = new DefaultHttpClient(params);
		HttpPost mPost = new HttpPost(url);
		
		// If encoding fails, an error is shown and the post still goes out, with no body.
		try {
			mPost.setEntity(new UrlEncodedFormEntity(paramsList, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			sendMessageToUI(MSG_FAIL, "UnsupportedEncodingException");
			e.printStackTrace();
		}

		HttpResponse response;
		String r_res;
		String r_code;

		try {
			response = mHttpClient.execute(mPost);
			if (dev != null && dev.equals("exit")) {
				result = null;
			} else {
				int res = response.getStatusLine().getStatusCode();
				if (res == 200) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						String info = EntityUtils.toString(entity);
						try {
							JSONObject jo = new JSONObject(info);
							// Exactly one block below can match, because each compares the same
							// "response" string. A missing key makes a JSONException, which shows
							// error9 and sets CONNECT_FAIL. An unknown response name leaves
							// "result" unset.
							r_res = jo.getString("response");
							
							if (r_res.equals("prelogin")) {
								logi("<wamp> <--- " + info);
								r_code = jo.getString("code");
								if (r_code.equals("100")) {
									String r_data = jo.getString("data");
									// Here "data" is a string that holds JSON, so it is parsed a
									// second time.
									JSONObject jb = new JSONObject(r_data);
									recvType = jb.getString("receiver_type");
									version = jb.getString("version");
									// On the UI side this dismisses the dialog only when the
									// stored register_result is 0.
									mHandler.sendEmptyMessage(MSG_REG_SUCCESS);
									result.putInt("result", CONNECT_SUCCESS);
								} else if (r_code.equals("102")) {
									sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error2));
									result.putInt("result", CONNECT_FAIL);
								} else {
									result.putInt("result", CONNECT_FAIL);
								}
							}
							if (r_res.equals("login")) {
								// the body carries the session id, so it is not logged
								logi("<wamp> <--- login");
								r_code = jo.getString("code");
								if (r_code.equals("100")) {
									String r_data = jo.getString("data");
									JSONObject jb = new JSONObject(r_data);
									sessionId = jb.getString("session_id");
									mHandler.sendEmptyMessage(MSG_REG_SUCCESS);
									result.putInt("result", CONNECT_SUCCESS);
								} else if(r_code.equals("101")){
									sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error1));
									result.putInt("result", CONNECT_FAIL);
								} else if (r_code.equals("102")) {
									sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error2));
									result.putInt("result", CONNECT_FAIL);
								} else if (r_code.equals("105")) {
									sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error3));
									result.putInt("result", CONNECT_FAIL);
								} else if (r_code.equals("106")) {
									sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error4));
									result.putInt("result", CONNECT_FAIL);
								} else if (r_code.equals("107")) {
									sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error17));
									result.putInt("result", CONNECT_FAIL);
								} else {
									result.putInt("result", CONNECT_FAIL);
									sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error8));
								}
							}
							if (r_res.equals("info")) {
								logi("<wamp> <--- " + info);
								r_code = jo.getString("code");
								if (r_code.equals("100")) {
									// Here "data" is a nested object, but "pagination" inside it
									// is again a string parsed as JSON.
									JSONObject jo_data = jo.getJSONObject("data");
									String pagination = jo_data.getString("pagination");
									JSONObject jo_pagination = new JSONObject(
											pagination);
									// total_count later sizes the sv array and bounds the update
									// loop in the handler.
									total_count = jo_pagination
											.getInt("total_count");
									JSONArray ja_host = jo_data
											.getJSONArray("host");

									// only the first host is taken
									if (account == null) {
										int i = 0;
										if (i < ja_host.length()) {
											JSONObject jo_host = (JSONObject) ja_host
													.get(i);
											account = jo_host.getString("account");
											address = jo_host.getString("address");
											category = jo_host.getInt("category");
										}
									}
									// For example, a local clock of 1000500 s and a server time of
									// 1000000 s give 500.
									delTime = System.currentTimeMillis() / 1000 - jo_data.getInt("time");
									result.putInt("result", CONNECT_SUCCESS);
								} else if (r_code.equals("102")) {
									sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error2));
									result.putInt("result", CONNECT_FAIL);
								} else if (r_code.equals("103")) {
									sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error5));
									result.putInt("result", CONNECT_FAIL);
								} else if (r_code.equals("105")) {
									sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error6));
									result.putInt("result", CONNECT_FAIL);
								} else {
									sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error8));
									result.putInt("result", CONNECT_FAIL);
								}
							}
							if (r_res.equals("com")) {
								logi("<wamp> <--- " + info);
								r_code = jo.getString("code");
								if (r_code.equals("100")) {
									// Code 100 only means the command was accepted. Success is
									// reported later, when a UDP poll sees the status change;
									// otherwise it is reported as a failure after RETRY unchanged
									// polls.
									setArmWaitForChange = true;
									setArmWaitCount = 0;
									result.putInt("result", CONNECT_SUCCESS);
								} else if (r_code.equals("104")) {
									sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error8));
									result.putInt("result", CONNECT_FAIL);
								} else {
									sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error8));
									result.putInt("result", CONNECT_FAIL);
								}
							}
							if (r_res.equals("init")) {
								logi("<wamp> <--- " + info);
								r_code = jo.getString("code");
								if (r_code.equals("100")) {
									JSONObject jo_data = jo.getJSONObject("data");
									host_status = jo_data.getInt("host_status");
									web_index = jo_data.getInt("web_index");
									// An empty string means there is no report, and both values
									// become -1. Otherwise the same key is read again as an
									// object.
									if (jo_data.getString("latest_report").equals("")) {
										report_type = -1;
										report_time = -1;
									} else {
										JSONObject jo_report = jo_data.getJSONObject("latest_report");
										report_type = jo_report.getInt("report_type");
										report_time = jo_report.getInt("report_time");
									}
									// Only host_status 1 counts as success; each other value shows
									// its own error.
									if (host_status == 1) {
										mHandler.sendEmptyMessage(MSG_INIT_SUCCESS);
										result.putInt("result",CONNECT_SUCCESS);
									} else if (host_status == 0) {
										sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error13));
										result.putInt("result",CONNECT_FAIL);
									} else if (host_status == 2) {
										sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error14));
										result.putInt("result",CONNECT_FAIL);
									} else if (host_status == 3) {
										sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error15));
										result.putInt("result",CONNECT_FAIL);
									} else if (host_status == 4) {
										sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error16));
										result.putInt("result",CONNECT_FAIL);
									} else {
										result.putInt("result", CONNECT_FAIL);
										sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error17));
									}
								} else if (r_code.equals("103")) {
									sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error5));
									result.putInt("result",CONNECT_FAIL);
								} else if (r_code.equals("104")) {
									// category comes from an earlier "info" reply and picks the
									// message.
									if(category == 1){
										sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error24));
									}else{
										sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error8));
									}
									result.putInt("result",CONNECT_FAIL);
								} else {
									sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error8));
									result.putInt("result",CONNECT_FAIL);
								}
							}
							if (r_res.equals("rept")) {
								logd("<wamp> <--- " + info);
								// Any "rept" reply, even a failed one, restarts the count of
								// unchanged polls.
								setArmWaitCount = 0;
								r_code = jo.getString("code");
								if (r_code.equals("100")) {
									mHandler.sendEmptyMessage(MSG_INFO_SUCCESS);
									JSONObject jo_data = jo.getJSONObject("data");
									report_count = jo_data.getInt("total_count");
									JSONArray ja_report = jo_data.getJSONArray("report");

									// The intent and the result Bundle get the same indexed keys,
									// such as recvTime0, desc0, gid0 and uid0 for the first
									// report, one set per array element.
									Intent intent = new Intent();
									intent.putExtra("device", dev);
									intent.putExtra("report_count", report_count);
									result.putInt("result", CONNECT_SUCCESS);
									result.putString("device", dev);
									result.putInt("report_count", report_count);

									for (int i = 0; i < ja_report.length(); i++) {
										JSONObject jo_report = (JSONObject) ja_report.get(i);
										intent.putExtra("recvTime" + i, jo_report.getString("recvtime"));
										intent.putExtra("desc" + i, jo_report.getString("description"));
										intent.putExtra("gid" + i, jo_report.getString("groupid"));
										intent.putExtra("uid" + i, jo_report.getString("dot"));
										result.putString("recvTime" + i, jo_report.getString("recvtime"));
										result.putString("desc" + i, jo_report.getString("description"));
										result.putString("gid" + i, jo_report.getString("groupid"));
										result.putString("uid" + i, jo_report.getString("dot"));
									}
									
									// GETINFO opens the report screen and then falls through to
									// return the same Bundle. REFRESH returns at once, and any
									// other mode just returns it.
									if(mInfo == GETINFO){
										intent.setClass(mContext, DeviceReportActivity.class);
										mContext.startActivity(intent);
									}else if(mInfo == REFRESH){
										result.putInt("result", CONNECT_SUCCESS);
										return result;
									}
								} else if (r_code.equals("103")) {
									sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error5));
									result.putInt("result", CONNECT_FAIL);
								} else if (r_code.equals("105")) {
									sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error6));
									result.putInt("result", CONNECT_FAIL);
								} else {
									sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error8));
									result.putInt("result", CONNECT_FAIL);
								}
							}
							if (r_res.equals("pwd")) {
								logi("<wamp> <--- " + info);
								r_code = jo.getString("code");
								if (r_code.equals("100")) {
									sendMessageToUI(MSG_PASSWORD,mContext.getString(R.string.set_succ));
									result.putInt("result", CONNECT_SUCCESS);
								} else if (r_code.equals("101")) {
									sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error23));
									result.putInt("result", CONNECT_FAIL);
								} else if (r_code.equals("104")) {
									sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error8));
									result.putInt("result", CONNECT_FAIL);
								} else {
									sendMessageToUI(MSG_FAIL, mContext.getString(R.string.error8));
									result.putInt("result", CONNECT_FAIL);
								}
							}
						} catch (JSONException e) {
							sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error9));
							e.printStackTrace();
							result.putInt("result", CONNECT_FAIL);
						}
					} else {
						sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error10));
						result.putInt("result", CONNECT_FAIL);
					}
				}
			}
		} catch (ClientProtocolException e) {
			sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error11));
			e.printStackTrace();
			result.putInt("result", CONNECT_FAIL);
		} catch (IOException e) {
			sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error12));
			e.printStackTrace();
			result.putInt("result", CONNECT_FAIL);
		} finally {
			// A new client is built for each request, so its connections are closed here.
			mHttpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Sends one 32-byte request and waits up to 3 s for a 32-byte reply. Returns CONNECT_SUCCESS
	 * (1) when the reply carries a status, -1 on a timeout or a reply with no status, and 0 on any
	 * other send or receive error, after a toast. It needs dSocket from a POLLDEV instance and
	 * web_index from an init reply.
	 */
	public int udpConnect(InetAddress ipAddr, int port, String dev) {
		Message msg = mHandler.obtainMessage();
		Bundle bundle = new Bundle();
		
		logv("udpConnect");
		
		// Bytes 0–4 and 7 are fixed. Bytes 5–6 hold the low 16 bits of web_index, high byte first;
		// for example, 300 (0x012C) gives 0x01 then 0x2C. Bytes 8–31 are cleared because the
		// buffer is reused between calls.
		sendBuffer[0] = (byte) 0xa0;
		sendBuffer[1] = (byte) 0x05;
		sendBuffer[2] = (byte) 0x00;
		sendBuffer[3] = (byte) 0x00;
		sendBuffer[4] = (byte) 0x00;
		sendBuffer[5] = (byte) ((web_index >> 8) & 0xff);
		sendBuffer[6] = (byte) (web_index & 0xff);
		sendBuffer[7] = (byte) 0x01;
		for(int i=8; i<BUFFSIZE; i++){
			sendBuffer[i] = (byte) 0x00;
		}

		DatagramPacket sendPacket = new DatagramPacket(sendBuffer,
				sendBuffer.length, ipAddr, port);

		try {
			dSocket.send(sendPacket);
			dSocket.setSoTimeout(UDP_SOCKET_TIMEOUT);
		} catch (IOException e) {
			sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error12));
			e.printStackTrace();
			// Closing the static socket makes later sends on it throw and return 0 too, until a
			// new POLLDEV instance opens another.
			dSocket.close();
			return 0;
		}

		logv("\n->send command to server: " + ipAddr + "\nport: " + port);

		byte[] recvData = new byte[BUFFSIZE];
		String parseData = "";

		DatagramPacket recvPacket = new DatagramPacket(recvData,
				recvData.length);
		try {
			logv("\n<-start receiving...");
			// Blocks for up to 3 s; any bytes of a reply beyond 32 are dropped.
			dSocket.receive(recvPacket);
			logv("\n<-receive data from: "
					+ recvPacket.getAddress().toString() + "("
					+ recvPacket.getPort() + ")");
		
			// Bytes print as signed decimals, so 0xA0 shows as -96.
			for (int i = 0; i < recvData.length; i++) {
				parseData = parseData + recvData[i] + " ";
			}
			logv("receive data: " + parseData);
			
		} catch (SocketTimeoutException e){
			e.printStackTrace();
			// A timeout returns -1 without a toast, so a silent device only skips this poll.
			return -1;
		} catch (Exception e) {
			sendMessageToUI(MSG_FAIL,mContext.getString(R.string.error12));
			e.printStackTrace();
			return 0;
		}

		if (real_status == null) {
			real_status = parseStatus(recvData);
			logv("real_status: " + real_status);
			if(real_status == null){
				return -1;
			}
			// The first device is sent under index 0 keys, matching the handler, which only adds
			// sv[0].
			msg.what = MSG_ADD_DEV;
			bundle.putInt("total_count", total_count);
			bundle.putString("account0", account);
			bundle.putString("address0", address);
			bundle.putInt("type0", report_type);
			bundle.putInt("time0", report_time);
			bundle.putString("real_status0", real_status);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		} else {
			// Later polls either send the new status to the view or count one more unchanged poll.
			// A reply with no status is not a change: real_status stays, so the view is not added again.
			String new_status = parseStatus(recvData);
			if (new_status == null) {
				return -1;
			}
			// A new status goes to the handler, which updates the view and, if a command is
			// waiting, reports success and clears the wait.
			if (real_status != new_status) {
				real_status = new_status;
				bundle.putString("real_status0", real_status);
				if (!bundle.isEmpty()) {
					msg.what = MSG_UPDATE_DEV;
					msg.setData(bundle);
					mHandler.sendMessage(msg);
				}
			}else {
				// For example, after a "com" success, the 8th unchanged poll makes the count 8,
				// which is greater than RETRY (7), so setArmError reports the failure and the wait
				// ends.
				setArmWaitCount++;
				logv("=====setArmWaitCount:"+setArmWaitCount);
				if(setArmWaitCount > RETRY && setArmWaitForChange){
					setArmError(recvData);
					setArmWaitCount = 0;
					setArmWaitForChange = false;
					// Restores shake detection and stops vibration if it had been switched off.
					if(!DeviceActivity.shakingAllowed){
						DeviceActivity.shakingAllowed = true;
						DeviceActivity.soundAllowed = false;
						DeviceActivity.mVibrator.cancel();
						DeviceActivity.mShakeListener.start();					
					}
				}
				// While a command is waiting the count is reset at 8, so this limit is reached
				// only without a pending command: after 31 unchanged polls the device screen is
				// told to stop, with exitStatus -2.
				if(setArmWaitCount > UDP_POLLING_TIMES){
					setArmWaitCount = 0;
					DeviceActivity.isRun = false;
					DeviceActivity.exitStatus = -2;
				}
			}
		}
		return CONNECT_SUCCESS;
	}
	
	/**
	 * Returns null when byte 31 is zero, meaning the reply has no status. Otherwise the status
	 * depends on category: for 0, the top bit of byte 13; for 2, the low bit of byte 9; for
	 * anything else, OFFLINE. data must hold at least 32 bytes.
	 */
	private String parseStatus(byte[] data) {
		String status = null;

		if(data[31] == 0x00){
			return status;
		}
		if(category == 0){
			// Bytes are signed, so the shift sign-extends. For example, 0x80 is -128, -128 >> 7 is
			// -1, and -1 & 1 is 1, giving "1".
			int BIT7_0X0D = (data[13] >> 7) & 0x01;
			if (BIT7_0X0D == 0) {
				status = "0";
			} else {
				status = "1";
			}
		}else if(category == 1){
			logi("category is vista");
			status = OFFLINE;
		}else if(category == 2){
			int BIT0_0X09 = data[9] & 0x01;
			if (BIT0_0X09 == 1){
				status = "1";
			}else{
				status = "0";
			}
		}else{
			logi("category is wrong");
			status = OFFLINE;
		}

		return status;
	}
	
	/**
	 * Always sends exactly one MSG_SET_FAIL. The first check that matches, in the order written,
	 * picks the message, and a reply with none of the checked bits set still gets error8.
	 */
	private void setArmError(byte[] data) {
		logi("setArmError");
		if(category == 0){
			// Whole bytes are compared with 0, so any set bit, including a negative signed value,
			// counts.
			int BIT4_0X0E = (data[14] >> 4) & 0x01;
			int BYTE_0X09 = data[9];
			int BYTE_0X10 = data[16];
			int BYTE_0X0C = data[12];
			int BYTE_0X13 = data[19];
			if (BIT4_0X0E == 1) {
				sendMessageToUI(MSG_SET_FAIL, mContext.getString(R.string.error18));
				return;
			} else if (BYTE_0X09 != 0) {
				sendMessageToUI(MSG_SET_FAIL, mContext.getString(R.string.error19));
				return;
			} else if (BYTE_0X10 != 0) {
				sendMessageToUI(MSG_SET_FAIL, mContext.getString(R.string.error19));
				return;
			} else if (BYTE_0X0C != 0) {
				sendMessageToUI(MSG_SET_FAIL, mContext.getString(R.string.error21));
				return;
			} else if (BYTE_0X13 != 0) {
				sendMessageToUI(MSG_SET_FAIL, mContext.getString(R.string.error21));
				return;
			} else {
				sendMessageToUI(MSG_SET_FAIL, mContext.getString(R.string.error8));
				return;
			}
		}else if(category == 1){
			logi("category is vista");
			sendMessageToUI(MSG_SET_FAIL, mContext.getString(R.string.error24));
		}else if(category == 2){
			int BIT4_0X0C = (data[12] >> 4) & 0x01;
			int BYTE_0X11 = data[17];
			int BYTE_0X12 = data[18];
			int BYTE_0X0F = data[15];
			int BYTE_0X10 = data[16];
			if (BIT4_0X0C == 1) {
				sendMessageToUI(MSG_SET_FAIL, mContext.getString(R.string.error18));
				return;
			} else if (BYTE_0X11 != 0) {
				sendMessageToUI(MSG_SET_FAIL, mContext.getString(R.string.error19));
				return;
			} else if (BYTE_0X12 != 0) {
				sendMessageToUI(MSG_SET_FAIL, mContext.getString(R.string.error19));
				return;
			} else if (BYTE_0X0F != 0) {
				sendMessageToUI(MSG_SET_FAIL, mContext.getString(R.string.error21));
				return;
			} else if (BYTE_0X10 != 0) {
				sendMessageToUI(MSG_SET_FAIL, mContext.getString(R.string.error21));
				return;
			} else {
				sendMessageToUI(MSG_SET_FAIL, mContext.getString(R.string.error8));
				return;
			}
		}else{
			logi("category is wrong");
			sendMessageToUI(MSG_SET_FAIL, mContext.getString(R.string.error8));
		}
	}
	
	/**
	 * Safe to call from a worker thread: the message is handled on mHandler's looper, with the
	 * text stored under "info".
	 */
	public void sendMessageToUI(int flag,String txt){
		Message msg = mHandler.obtainMessage();
		Bundle bundle = new Bundle();
		msg.what = flag;
		bundle.putString("info", txt);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	
	private class MainHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			int msgWhat = msg.what;
			Bundle bundle = msg.getData();

			switch (msgWhat) {
			// When RegisterActivity.regResult is 1 and shaking is off, a failure also stops
			// vibration and turns shake detection back on.
			case MSG_FAIL:
				logi("<UI> MSG_FAIL");
				if(dialog != null){
					dialog.dismiss();
				}
				Toast.makeText(mContext, bundle.getString("info"),
						Toast.LENGTH_LONG).show();
				if(RegisterActivity.regResult == 1 && !DeviceActivity.shakingAllowed){
					DeviceActivity.shakingAllowed = true;
					DeviceActivity.soundAllowed = false;
					DeviceActivity.mVibrator.cancel();
					DeviceActivity.mShakeListener.start();
				}
				break;
			case MSG_INIT_SUCCESS:
				logi("<UI> MSG_INIT_SUCCESS");
				break;
			case MSG_INFO_SUCCESS:
				logi("<UI> MSG_INFO_SUCCESS");
				// Dismisses the dialog that this GETINFO or REFRESH instance's constructor showed.
				dialog.dismiss();
				break;
			case PROGRESS_DIALOG:
				logi("<UI> PROGRESS_DIALOG");
				// The new dialog replaces the shared reference, so later dismiss calls act on it
				// alone.
				dialog = ProgressDialog.show(mContext,
						bundle.getString("info"),
						mContext.getString(R.string.pls_wait));
				break;
			case MSG_ADD_DEV:
				logi("<UI> MSG_ADD_DEV");
				if(dialog != null){
					dialog.dismiss();
				}
				// With total_count 0, the array is empty and no view is added, and later update
				// messages find no index to update.
				sv = new SwitchView[total_count];
				// only the first device is added
				int i = 0;
				if (i < total_count) {
					sv[i] = new SwitchView(mContext,
							bundle.getString("account" + i),
							bundle.getString("address" + i),
							bundle.getInt("type" + i), bundle.getInt("time" + i),
							bundle.getString("real_status" + i));
					DeviceActivity.layout.addView(sv[i]);
				}
				break;
			case MSG_UPDATE_DEV:
				// stops after the first device that could be handled
				for (int j = 0; j < total_count; j++) {
					// A NullPointerException, such as one from sv[j] never being created, is
					// caught and the loop moves to the next index; every other path reaches the
					// break.
					try {
						if (bundle.getString("real_status" + j) != null) {
							sv[j].changeView(bundle.getString("real_status" + j));
							logi("<UI> MSG_UPDATE_DEV:"+j+" status:"+bundle.getString("real_status" + j)+" setArmWaitForChange:"+setArmWaitForChange);
							// Success is announced only while a command is waiting, so a status
							// change seen during plain polling shows no toast.
							if(setArmWaitForChange){
								mHandler.sendEmptyMessage(MSG_SET_SUCCESS);
							}
							setArmWaitCount = 0;
							setArmWaitForChange = false;
							
							if(!DeviceActivity.shakingAllowed){
								DeviceActivity.shakingAllowed = true;
								DeviceActivity.mVibrator.cancel();
								DeviceActivity.mShakeListener.start();
							}
						}
						break;
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
				break;
			case MSG_REG_SUCCESS:
				logi("<UI> MSG_REG_SUCCESS");
				SharedPreferences sharedPreferences = mContext.getSharedPreferences("register_info", 
						Context.MODE_PRIVATE);
				regResult = sharedPreferences.getInt("register_result", 0);
				if(regResult == 0){
					dialog.dismiss();
				}
				break;
			// Shows the short success toast after a status change confirms an arm or disarm
			// command.
			case MSG_SET_SUCCESS:
				logi("<UI> MSG_SET_SUCCESS");
				dialog.dismiss();
				Toast.makeText(mContext, mContext.getString(R.string.set_succ), Toast.LENGTH_SHORT).show();
				break;
			case MSG_SET_FAIL:
				logi("<UI> MSG_SET_FAIL");
				if(dialog != null){
					dialog.dismiss();
				}
				Toast.makeText(mContext, bundle.getString("info"),
						Toast.LENGTH_LONG).show();
				break;
			case MSG_PASSWORD:
				logi("<UI> MSG_PASSWORD");
				if(dialog != null){
					dialog.dismiss();
				}
				Toast.makeText(mContext, bundle.getString("info"),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * These helpers log only while DEBUG is true, and it is set true here.
	 */
	public static void logi(String msg) {
		if (DEBUG) {
			Log.i(TAG, msg);
		}
	}

	public static void logd(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}

	public static void logv(String msg) {
		if (DEBUG) {
			Log.v(TAG, msg);
		}
	}
}
