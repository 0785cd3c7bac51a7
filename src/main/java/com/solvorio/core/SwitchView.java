/*
 * Shows one alarm device's armed, disarmed or offline state and lets the user toggle it with a
 * button, by shaking the phone, or by speaking into the iFlytek recognizer dialog. Every state
 * change goes through sendMessageToUI, whose Handler sets the cursor level, label and button,
 * stores the status in the static mStatus and may play a spoken confirmation. setArm and getInfo
 * send their requests through WampServer on new threads and do not touch the view themselves;
 * changeView is the entry point for pushing a new status in. Static flags on DeviceActivity decide
 * whether shaking, sounds and voice input are active.
 */
package com.solvorio.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SpeechUser;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.solvorio.ipreceiver.DeviceActivity;
import com.solvorio.ipreceiver.R;
import com.solvorio.utils.ShakeListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

/**
 * Implements RecognizerDialogListener so showIsrDialog can register this view and receive
 * recognition results in onResults.
 */
@SuppressLint("ViewConstructor")
public class SwitchView extends LinearLayout implements RecognizerDialogListener{
    private static final String TAG = "SwitchView";
    private static boolean DEBUG = true;
    
    private ImageView iv_switch_cursor;
    private TextView iv_switch_text;
    
    private ImageView clock_cursor;
    private ImageView time_bar;
    private TextView time_info;
    private Button iv_switch_button;
    private TextView device_user;
    private TextView device_addr;
    private WampServer wsInfo;
    private Context mContext;
    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundPoolMap;
    /**
     * Set by onResults so that the next arm or disarm message plays a spoken confirmation once,
     * then cleared by the handler.
     */
    private boolean sound2Allowed = false;
    /**
     * Starts false and becomes true only at the end of handleMessage, so setArm drops every
     * command until the handler has processed the initial layout message posted from the
     * constructor.
     */
    private boolean isSet = false;
    /**
     * These fields are static, so every SwitchView shares them and the most recently constructed
     * instance's values win.
     */
    private static String mDev, mAddr;
    /** 讯飞语音识别，语法构建ID */
    private static final String KEY_GRAMMAR_ID = "isr_grammar_id";
    /**
     * Static, so the iFlytek login in armClick runs once per process rather than once per view.
     */
    private static Boolean xunFeiLogin = false;
    private String mGrammarId;
    private static final String ARM = "1";
    private static final String DISARM = "0";
    private static final String OFFLINE = "2";
    /**
     * Holds "1", "0" or "2"; the shake callback, the button and the voice results all read it to
     * decide which command to send.
     */
    private static String mStatus = OFFLINE;
    /**
     * Passed to the WampServer constructor so it knows which command the request carries.
     */
    private static final int SETARM = 101;
    private static final int SETDISARM = 102;
    /**
     * Captured by the constructor and shown only by initView2; changeView shows the current time
     * instead.
     */
    private static int initType = -1;
    private static String initTime;
    /** 设防报警等状态改变 */
    private static final int MSG_LAYOUT_CHANGE = 55;
    /** 语音识别对话框 */
    public static RecognizerDialog isrDialog = null;
    /**
     * A no-argument Handler is bound to the looper of the thread that builds the view, so messages
     * from sendMessageToUI are handled there one at a time.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            isSet = false;
            Bundle bundle = msg.getData();
            switch (msg.what){
                case MSG_LAYOUT_CHANGE:
                    // Level 1 selects the armed image. A shake-triggered sound (soundAllowed)
                    // takes priority over a voice-triggered one (sound2Allowed), and each flag is
                    // cleared before the language check, so it yields at most one confirmation
                    // even when the matching reg flag disables playback.
                    if (bundle.getString("info").equals("arm")) {
                        iv_switch_cursor.getDrawable().setLevel(1);   //setLevel() 参数0-10000
                        changeTextAndButton("arm");
                        mStatus = ARM;
                        if (DeviceActivity.soundAllowed) {
                            DeviceActivity.soundAllowed = false;
                            String lan = Locale.getDefault().getLanguage();
                            if (DeviceActivity.regSoundAllowed) {
                                if (lan.equals("zh")) {// 中文语音
                                    startPlaySound(4, 0);
                                } else {// 英文语音
                                    startPlaySound(2, 0);
                                }
                            }
                        } else if (sound2Allowed) {
                            sound2Allowed = false;
                            String lan = Locale.getDefault().getLanguage();
                            if (DeviceActivity.regSound2Allowed) {
                                if (lan.equals("zh")) {// 中文语音
                                    startPlaySound(4, 0);
                                } else {// 英文语音
                                    startPlaySound(2, 0);
                                }
                            }
                        }
                    } else if (bundle.getString("info").equals("disarm")) {
                        iv_switch_cursor.getDrawable().setLevel(0);
                        changeTextAndButton("disarm");
                        mStatus = DISARM;
                        if (DeviceActivity.soundAllowed) {
                            DeviceActivity.soundAllowed = false;
                            String lan = Locale.getDefault().getLanguage();
                            if (DeviceActivity.regSoundAllowed) {
                                if (lan.equals("zh")) {// 中文语音
                                    startPlaySound(5, 0);
                                } else {// 英文语音
                                    startPlaySound(3, 0);
                                }
                            }
                        } else if (sound2Allowed) {
                            sound2Allowed = false;
                            String lan = Locale.getDefault().getLanguage();
                            if (DeviceActivity.regSound2Allowed) {
                                if (lan.equals("zh")) {// 中文语音
                                    startPlaySound(5, 0);
                                } else {// 英文语音
                                    startPlaySound(3, 0);
                                }
                            }
                        }
                    } else if (bundle.getString("info").equals("offline")) {
                        iv_switch_cursor.getDrawable().setLevel(2);
                        changeTextAndButton("offline");
                        mStatus = OFFLINE;
                    }
                    break;
            }
            // Opens the gate in setArm; because the handler and the click and shake callbacks run
            // on one looper here, isSet is false only until the first message has been handled.
            isSet = true;
        }
    };

    public SwitchView(Context context, String account, String address, int reportType, int reportTime,
            String status) {
        super(context);
        mContext = context;
        mDev = account;
        mAddr = address;
        initType = reportType;
        // The report time is in seconds and is shifted by WampServer.delTime before formatting;
        // with reportTime 100 and delTime 20, "120" becomes 120000 ms in TimeStamp2Date.
        initTime = TimeStamp2Date(String.valueOf(reportTime+WampServer.delTime));
        mStatus = status;
        // mContext and the static fields must be assigned before initView, because initView2 reads
        // initTime and initType. The layout message it posts is handled only after the constructor
        // returns, so initSounds has already built the pool by then.
        initView(status);
        initSounds();

        // Arms the shake gesture for this view and clears soundAllowed, so the initial layout
        // message plays no sound.
        DeviceActivity.shakingAllowed = true;
        DeviceActivity.soundAllowed = false;
        // 摇一摇监听接口
        DeviceActivity.mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
            public void onShake() {
                logi("shakingAllowed:"+DeviceActivity.shakingAllowed
                        +" awakeShakeAllowed:"+DeviceActivity.awakeShakeAllowed
                        +" regShakeAllowed:"+DeviceActivity.regShakeAllowed
                        +" regSoundAllowed:"+DeviceActivity.regSoundAllowed);
                // All three flags must hold. shakingAllowed is cleared right away, so a second
                // shake cannot toggle again until something sets it back.
                if (DeviceActivity.shakingAllowed 
                        && DeviceActivity.awakeShakeAllowed
                        && DeviceActivity.regShakeAllowed) {
                    DeviceActivity.shakingAllowed = false;
                    DeviceActivity.soundAllowed = true;
                    // 必须关闭监听器，否则会多次振动
                    DeviceActivity.mShakeListener.stop();
                    startVibrate(); // 开始 震动
                    if (DeviceActivity.regSoundAllowed) {
                        startPlaySound(1, 0);
                    }
                    Handler handler = new Handler();
                    // The vibration pattern is a 100 ms delay, 200 ms on, 500 ms off and 200 ms
                    // on, 1000 ms in total, so the toggle fires as the pattern ends. soundAllowed
                    // then makes the resulting status message announce the new state.
                    handler.postDelayed(new Runnable() {
                        public void run() { // 震动完毕之后 设防/撤防一次
                        // An offline device ("2") is not toggled.
                        if (mStatus.equals(ARM)) {
                                setArm(DISARM);
                            } else if (mStatus.equals(DISARM)) {
                                setArm(ARM);
                            }
                        }
                    }, 1000); // 1000ms后执行设防/撤防
                }
            }
        }); // end of mShakeListener.setOnShakeListener
    }

    // 摇一摇振动事件
    public void startVibrate() {
        // 第一个｛｝里面是节奏数组， 第二个参数是重复次数，-1为不重复，0一直震动
        DeviceActivity.mVibrator.vibrate(new long[]{100, 200, 500, 200}, -1); 
    }
    
    //初始化视图
    public void initView(String status) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated layout to this LinearLayout, so lookups
        // through view or through this find the same children.
        View view = inflater.inflate(R.layout.view, this);
        
        iv_switch_text = (TextView) view.findViewById(R.id.iv_switch_text);
        iv_switch_cursor = (ImageView) view.findViewById(R.id.iv_switch_cursor);
        clock_cursor = (ImageView) view.findViewById(R.id.clock);
        time_bar = (ImageView) view.findViewById(R.id.time_bar);
        iv_switch_button = (Button) view.findViewById(R.id.iv_switch_button);
        iv_switch_button.setOnClickListener(armClick);
        time_info = (TextView) view.findViewById(R.id.text_time_info);
        
        device_user = (TextView) this.findViewById(R.id.text_device_user);
        device_addr = (TextView) this.findViewById(R.id.text_device_address);
        device_user.setText(mDev);
        device_addr.setText(mAddr);
        //获得焦点保持滚动，动画效果
        device_addr.requestFocus();
        device_addr.requestFocusFromTouch();

        // Runs last because displayArmedTime and the posted message both use the views bound
        // above.
        initView2(status);
    }
    
    public void initView2(String status) {
        // initType 0 shows the disarm-time label, 1 shows the arm-time label, and any other value
        // blanks the text.
        displayArmedTime(initTime, initType);
        if (status.equals(ARM)) {
            sendMessageToUI(MSG_LAYOUT_CHANGE, "arm");
        } else if (status.equals(DISARM)) {
            sendMessageToUI(MSG_LAYOUT_CHANGE, "disarm");
         } else if (status.equals(OFFLINE)) {
             sendMessageToUI(MSG_LAYOUT_CHANGE, "offline");
         }
    }

    public void changeView(String status) {
        // Divides by 1000 because TimeStamp2Date expects seconds and multiplies them back to
        // milliseconds.
        String nowTime = String.valueOf(System.currentTimeMillis() / 1000);
        // The status string doubles as the setting code: "1" shows the arm-time label with the
        // current time, "2" blanks the text, and a non-numeric status makes Integer.parseInt throw
        // NumberFormatException before any message is sent.
        displayArmedTime(TimeStamp2Date(nowTime), Integer.parseInt(status));

        if (status.equals(ARM)) {
            sendMessageToUI(MSG_LAYOUT_CHANGE, "arm");
        } else if (status.equals(DISARM)) {
            sendMessageToUI(MSG_LAYOUT_CHANGE, "disarm");
         } else if (status.equals(OFFLINE)) {
             sendMessageToUI(MSG_LAYOUT_CHANGE, "offline");
         }
    }
    /**
     * 设防/撤防
     */
    public void setArm(String commandText) {
        if (isSet) {  // 上一次状态更新完毕才发送下一次命令
            int setDev = 0;
            // The host and port are read from DeviceActivity on every call, so the request always
            // goes to the currently registered receiver.
            String commandUrl = "http://"+DeviceActivity.regIp+":"+DeviceActivity.regWebPort+ "/cgi/cgicommand.php";
            List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
            pairs.add(new BasicNameValuePair("sessionID", WampServer.sessionId));
            pairs.add(new BasicNameValuePair("account", mDev));
            pairs.add(new BasicNameValuePair("commandType", ""));
            if (commandText.equals(ARM)) {  // arm/disarm
                pairs.add(new BasicNameValuePair("command", "arm"));
                setDev = SETARM;
            } else if (commandText.equals(DISARM)) {
                pairs.add(new BasicNameValuePair("command", "disarm"));
                setDev = SETDISARM;
            }
            // The WampServer is built on the calling thread and only the network call runs on the
            // new thread.
            final WampServer ws = new WampServer(mContext, setDev);
            Thread setArmThread = new Thread(new Runnable() {
                public void run() {
                    // sessionID 不写入日志
                    logi("<SetDevice> ---> " + pairs.subList(1, pairs.size()));
                    ws.httpConnect(commandUrl, pairs, null);
                }
            });
            // Returns at once without changing the view; the displayed status changes only when a
            // later changeView or sendMessageToUI call delivers it.
            setArmThread.start();
        }
    }
    
    /**
     * When armed or disarmed, the button shows the opposite action, or the speak prompt when voice
     * control is on, so a press in armClick does what the label says.
     */
    private void changeTextAndButton(String status){
        Resources resource = mContext.getResources();
        
        if (status.equals("arm")) {
            iv_switch_text.setText(mContext.getString(R.string.armed));
            ColorStateList csl = resource.getColorStateList(R.color.arm_red);
            iv_switch_text.setTextColor(csl);
            iv_switch_button.setVisibility(View.VISIBLE);
            iv_switch_button.setBackgroundResource(R.drawable.arm_button);
            if (DeviceActivity.regVoiceAllowed) {
                iv_switch_button.setText(mContext.getString(R.string.speak));
            } else {
                iv_switch_button.setText(mContext.getString(R.string.disarm));
            }
            iv_switch_button.setTextColor(Color.WHITE);
        } else if (status.equals("disarm")) {
            iv_switch_text.setText(mContext.getString(R.string.disarmed));
            ColorStateList csl = resource.getColorStateList(R.color.disarm_green);
            iv_switch_text.setTextColor(csl);
            iv_switch_button.setVisibility(View.VISIBLE);
            iv_switch_button.setBackgroundResource(R.drawable.disarm_button);
            if (DeviceActivity.regVoiceAllowed) {
                iv_switch_button.setText(mContext.getString(R.string.speak));
            } else {
                iv_switch_button.setText(mContext.getString(R.string.arm));
            }
            iv_switch_button.setTextColor(Color.WHITE);
        } else if (status.equals("offline")) {
            iv_switch_text.setText(mContext.getString(R.string.offline));
            ColorStateList csl = resource.getColorStateList(R.color.actionbar_title_color);
            iv_switch_text.setTextColor(csl);
            // INVISIBLE keeps the button's layout space, and an offline view offers no toggle.
            iv_switch_button.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 显示上次设防或撤防时间
     */
    private void displayArmedTime(String reportTime, int setting) {
        // Both drawables are reset on every call, so the clock and bar appear even when the text
        // is blanked.
        time_bar.setBackgroundResource(R.drawable.timing_bar);
        clock_cursor.setBackgroundResource(R.drawable.clock);
        if (setting == 0) {
            time_info.setText(new StringBuilder(mContext.getString(R.string.disarm_time)).append(" ").append(reportTime).toString());
        } else if (setting == 1) {
            time_info.setText(new StringBuilder(mContext.getString(R.string.arm_time)).append(" ").append(reportTime).toString());
        } else {
            time_info.setText("");
        }
    }

    // 语音事件
    public void initSounds() {
        // At most 4 sounds play at once. The keys 1 to 8 are the ids that callers pass to
        // startPlaySound: 1 for the shake, 2 to 5 for state announcements, and 6 to 8 for voice
        // start, accepted and rejected.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundPoolMap = new HashMap<Integer, Integer>();
        soundPoolMap.put(1, soundPool.load(mContext, R.raw.shake_sound, 1));  // 生成一个索引，可以多次播放
        soundPoolMap.put(2, soundPool.load(mContext, R.raw.armed, 1));
        soundPoolMap.put(3, soundPool.load(mContext, R.raw.disarmed, 1));
        soundPoolMap.put(4, soundPool.load(mContext, R.raw.armed_cn, 1));
        soundPoolMap.put(5, soundPool.load(mContext, R.raw.disarmed_cn, 1));
        soundPoolMap.put(6, soundPool.load(mContext, R.raw.voice_start, 1));
        soundPoolMap.put(7, soundPool.load(mContext, R.raw.voice_recognition, 1));
        soundPoolMap.put(8, soundPool.load(mContext, R.raw.voice_fail, 1));
    }

    // 视图移除(画面销毁)时释放音效
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The pool is released when the view leaves its window.
        soundPool.release();
    }

    public void startPlaySound(int sound, int number) {
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE); // 实例化AudioManager对象
        // The current music-stream volume is used for both the left and the right channel.
        float volumnCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);   // 返回当前AudioManager对象的音量值
        // 第一个参数为资源索引，第二个为左声道音量，第三个为右声道音量，第四个为优先级
        // 第五个为循环次数，第六个为速率，速率为0.5~2.0，0.5为一半速率
        soundPool.play(soundPoolMap.get(sound), volumnCurrent, volumnCurrent, 1, number, 1);
    }

    /**
     * 显示语音识别对话框
     */
    public void showIsrDialog() {
        SharedPreferences mSharedPreferences = mContext.getSharedPreferences("register_info", Context.MODE_PRIVATE);
        // Holds null when no grammar id has been stored under "register_info"; it is passed
        // unchanged to setEngine.
        mGrammarId = mSharedPreferences.getString(SwitchView.KEY_GRAMMAR_ID, null);
        // A new dialog is built for each press, and the public static field keeps only the latest
        // one.
        isrDialog = new RecognizerDialog(mContext, "appid=" + mContext.getString(R.string.app_id));
        isrDialog.setListener(this);   // 设置回调接口监听，回调语音识别结果
        isrDialog.setSampleRate(SpeechConfig.RATE.rate16k);   // 设置采样率
        isrDialog.setEngine(null, null, mGrammarId);
        isrDialog.show();
    }

    /**
     * Callback
     */
    public void onEnd(SpeechError error) {
    }

    /**
     * 结果回调
     */
    public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
        // Each result becomes one line of text, a colon, all semanteme values and the confidence
        // in parentheses; a result "arm" with no semanteme and confidence 80 gives "arm:(80)\n".
        StringBuilder recognizerResult = new StringBuilder();
        for (RecognizerResult result : results) {
            recognizerResult.append(result.text);   // 语音识别结果出来以后，有一个结果回调函数
            recognizerResult.append(":");
            for (HashMap<String, String> hashMap : result.semanteme) {
                for (String value : hashMap.values()) {
                    recognizerResult.append(value);
                }
            }
            recognizerResult.append("(");
            recognizerResult.append(result.confidence);
            recognizerResult.append(")\n");
        }

        // Set before matching, so it stays true even when no command matches, until the next arm
        // or disarm message consumes it.
        sound2Allowed = true;
        String voiceStr = recognizerResult.toString();
        logi("result:" + voiceStr);
        // startsWith tests only the start of the joined string, that is, the first result's text.
        // The three Chinese keyword branches repeat the bodies of the English arm, disarm and
        // report branches. Sound 7 marks an accepted command and sound 8 a rejected one.
        if (voiceStr.startsWith("布防")) {
            if (mStatus.equals(DISARM)) {
                if (DeviceActivity.regSound2Allowed) {
                    startPlaySound(7, 0);
                }
                setArm(ARM);
            } else {
                if (DeviceActivity.regSound2Allowed) {
                    startPlaySound(8, 0);
                }
                Toast.makeText(mContext, getResources().getString(R.string.already_armed), Toast.LENGTH_SHORT).show();
            }
        } else if (voiceStr.startsWith("撤防")) {
            if (mStatus.equals(ARM)) {
                if (DeviceActivity.regSound2Allowed) {
                    startPlaySound(7, 0);
                }
                setArm(DISARM);
            } else {
                if (DeviceActivity.regSound2Allowed) {
                    startPlaySound(8, 0);
                }
                Toast.makeText(mContext, getResources().getString(R.string.already_disarmed), Toast.LENGTH_SHORT).show();
            }
        } else if (voiceStr.startsWith("报告")) {
            if (DeviceActivity.regSound2Allowed) {
                startPlaySound(7, 0);
            }
            getInfo();
        } else if (voiceStr.startsWith("arm")) {
            if (mStatus.equals(DISARM)) {
                if (DeviceActivity.regSound2Allowed) {
                    startPlaySound(7, 0);
                }
                setArm(ARM);
            } else {
                if (DeviceActivity.regSound2Allowed) {
                    startPlaySound(8, 0);
                }
                Toast.makeText(mContext, getResources().getString(R.string.already_armed), Toast.LENGTH_SHORT).show();
            }
        } else if (voiceStr.startsWith("disarm")) {
            if (mStatus.equals(ARM)) {
                if (DeviceActivity.regSound2Allowed) {
                    startPlaySound(7, 0);
                }
                setArm(DISARM);
            } else {
                if (DeviceActivity.regSound2Allowed) {
                    startPlaySound(8, 0);
                }
                Toast.makeText(mContext, getResources().getString(R.string.already_disarmed), Toast.LENGTH_SHORT).show();
            }
        } else if (voiceStr.startsWith("report")) {
            if (DeviceActivity.regSound2Allowed) {
                startPlaySound(7, 0);
            }
            getInfo();
        }
    }
    
    //defence/disarm
    View.OnClickListener armClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // In voice mode a press opens the recognizer. Otherwise it toggles the device directly
            // and turns off the shake toggle for this session.
            if (DeviceActivity.regVoiceAllowed) {
                if (DeviceActivity.regSound2Allowed) {
                    startPlaySound(6, 0);
                }
                if (!xunFeiLogin) { // 用户每次登录只用验证一次
                    SpeechUser.getUser().login(mContext, null, null, "appid=" + mContext.getString(R.string.app_id), null);
                    xunFeiLogin = true;
                    logi("Xun Fei login success");
                }
                showIsrDialog();
            } else {
                DeviceActivity.shakingAllowed = false;
                // Nothing is sent while offline; the button is hidden in that state anyway.
                if (mStatus.equals(ARM)) {
                    setArm(DISARM);
                } else if (mStatus.equals(DISARM)) {
                    setArm(ARM);
                }
            }
        }
    };

    public void sendMessageToUI(int what, String info) {
        // The message is always queued rather than handled inline, so the view updates on the
        // handler's next turn even when the caller is on that same thread.
        Message msg = mHandler.obtainMessage();
        Bundle bundle = new Bundle();
        msg.what = what;
        bundle.putString("info", info);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    // log显示日志
    public static void logi(String string) {
        // DEBUG is static and not final, so logging can be switched off at runtime for every
        // instance.
        if (DEBUG) {
            Log.i(TAG, string);
        }
    }

    public String TimeStamp2Date(String timestampString) {
        Long timestamp = Long.parseLong(timestampString) * 1000;
        // Formats in the default time zone and drops the year; 60 seconds becomes 60000 ms, shown
        // as "01-01 00:01" in a UTC zone.
        String date = new SimpleDateFormat("MM-dd HH:mm").format(new Date(timestamp));
        return date;
    } 
    
    /**
     * 获取设备详细信息
     */
    public void getInfo() {
        // Kept in a field and read by the thread below; each call replaces it.
        wsInfo = new WampServer(mContext, DeviceActivity.GETINFO);
        final String commandUrl = "http://" + DeviceActivity.regIp + ":" + DeviceActivity.regWebPort+ "/cgi/cgireport.php";
        final List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
        pairs.add(new BasicNameValuePair("sessionID", WampServer.sessionId));
        // The account is taken from WampServer.account, not from this view's mDev.
        pairs.add(new BasicNameValuePair("deviceAccount", WampServer.account));
        Thread connectThread = new Thread(new Runnable() {
            public void run() {
                // sessionID 不写入日志
                logi("<GetInfo> ---> " + pairs.subList(1, pairs.size()));
                // Unlike setArm, which passes null, this call passes the account as the third
                // argument.
                wsInfo.httpConnect(commandUrl, pairs, WampServer.account);
            }
        });
        connectThread.start();
    }
}
