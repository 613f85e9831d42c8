/*
 * Tracks which of the server's attendance beacons the phone is nearest to, and lets the user check
 * in by shaking the phone or tapping a button while inside a check-in area. The ZalvaNiaManager
 * ranging callback stores the raw beacon list and posts to `handler`. `handler` matches those
 * beacons against `mBeaconList`, picks the closest, updates the screen and sets `isCanShake`. The
 * accelerometer listener and the button both gate on `isCanShake`, `isFinished4Shake` and the
 * stored check-in time against the server interval before starting `FeedKQTask`. `FeedKQTask`
 * posts the check-in, records the time and opens `ResultActivity`; other `AsyncTask`s load the
 * beacon list, the interval, the record history and the app version.
 */
package com.pelroto.neu;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.ZalvaNiaManager;
import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.MonitoringListener;
import com.zalvania.sdk.RangingListener;
import com.zalvania.sdk.ServiceReadyCallback;
import com.zalvania.sdk.Utils;
import com.zalvania.sdk.service.RangingResult;
import com.pelroto.neu.bean.BeaconListItemBean;
import com.pelroto.neu.tools.MyListView;
import com.pelroto.neu.utils.Constants;
import com.pelroto.neu.utils.DialogHelper;
import com.pelroto.neu.utils.Hex;
import com.pelroto.neu.utils.HttpUtil;
import com.pelroto.neu.utils.LoginConfig;
import com.veldelio.beacon.data.BluetoothDeviceAndRssi;
import com.veldelio.manager.MinewManager;
import com.veldelio.manager.MinewManagerListener;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single activity that hosts three panels (`body`, `body_result`, `body_setting`), toggled by the
 * popup menu, plus the beacon ranging, monitoring and shake detection that drive check-in.
 */
public class MainActivity extends Activity {
	public static final String EXTRAS_BEACON = "extrasBeacon";
	public static final String EXTRAS_TARGET_ACTIVITY = "extrasTargetActivity";
	private static final int REQUEST_ENABLE_BT = 1234;
    private static final int SENSOR_SHAKE = 10;
    private long mExitTime;
    private Context mContext;
    private Activity activity;
    private LoginConfig loginConfig = LoginConfig.getInstance();
    /**
     * Indexed by `Calendar.DAY_OF_WEEK - 1`, so position 0 is Sunday and position 6 is Saturday,
     * in the same order `getWeekOfDate` expects.
     */
    private String[] weekDays = {"星期日","星期一", "星期二","星期三","星期四","星期五","星期六"};
    private RelativeLayout body;

    private RelativeLayout body_setting;
    private RelativeLayout layout1;
    private RelativeLayout layout2;
    private RelativeLayout layout3;
    private RelativeLayout layout4;
    private TextView header_text;
    private RelativeLayout body_result;

	private TextView menu;

	private RelativeLayout btn_layout;
	private ListView list_view;
	private TextView date;
	private TextView empty;
	private TextView location_icon;
	private TextView location_text;
	private FrameLayout yes_status_layout;
	private ImageView status_yes;
	private TextView btn_icon;
	private TextView btn_text;
    private ImageView status_no;
	private ResultListAdapter mAdapter;
	/**
	 * Beacons configured on the server for this user, appended by `FeedGetIBeaconsTask`; major and
	 * minor are held as strings and compared against the ranged values converted to strings.
	 */
	private ArrayList<BeaconListItemBean> mBeaconList = new ArrayList<BeaconListItemBean>();
	/**
	 * Day-by-day check-in history shown in `list_view`, refilled by `FeedGetSignResultsTask` and
	 * shared by reference with `ResultListAdapter`.
	 */
	private ArrayList<BeaconListItemBean> resultList = new ArrayList<BeaconListItemBean>();
	private ArrayList<BeaconListItemBean> sysBeaconList = new ArrayList<BeaconListItemBean>();
	/**
	 * Server entry matching the nearest beacon; only `handler` assigns it, and clears it when no
	 * ranged beacon matches a server entry.
	 */
	private BeaconListItemBean curBeaconBean;
	/**
	 * Latest raw list from the ranging callback; it is replaced, not appended, each time beacons
	 * are found.
	 */
	private List<ZalvaNia> curBeaconList = new ArrayList<ZalvaNia>();
	/**
	 * Ranged beacons that also appear in `mBeaconList`, rebuilt on every handler message.
	 */
	private List<ZalvaNia> mCBeaconList = new ArrayList<ZalvaNia>();
	private double distance = 0;
	/**
	 * Minor of the beacon whose region is being monitored; -1 cannot equal a real minor, so the
	 * first nearest beacon always starts monitoring.
	 */
	private int intMinor = -1;
	private static final BRTRegion ALL_BRIGHT_BEACONS_REGION = new BRTRegion("rid", null, null, null, null);
	private static final String BRIGHT_PROXIMITY_UUID = "FDA50697-A4E7-4FB7-AFCF-C6EB07647827";
	private static final BRTRegion BRIGHT_BEACONS_REGION = new BRTRegion("rid", BRIGHT_PROXIMITY_UUID, null, null, null);
	/**
	 * Region built around the nearest beacon's uuid, MAC, major and minor, used only for enter and
	 * exit notifications; ranging uses `mCurRegion` instead.
	 */
	private BRTRegion region;
	/**
	 * True while the UI shows the user inside a check-in area; both the shake path and the button
	 * path do nothing without it.
	 */
	private boolean isCanShake = false;
	/**
	 * Guards against sending a second check-in while one is pending; it is set when a request is
	 * sent and cleared when its answer arrives, or when the interval has not elapsed.
	 */
	private boolean isFinished4Shake = false;
	private boolean isKqOk = false;
	/**
	 * Today's records from the last successful check-in, reused when the user shakes or taps again
	 * before the interval has passed.
	 */
	private ArrayList<BeaconListItemBean> resultData = new ArrayList<BeaconListItemBean>();
	/**
	 * Stay -1 until a successful check-in response supplies rank and percent.
	 */
	private int rank = -1;
	private double percent = -1;
	private long lastKQtime = 0;
	private String share_url = "";
    /**
     * Static so the same region object is passed to `startRanging` and later to `stopRanging` in
     * `onPause` and `onDestroy`.
     */
    private static BRTRegion mCurRegion;
    private static String mCurUUID;
	
	private SensorManager sensorManager;
	private Vibrator vibrator;
	private ZalvaNia nearBeacon;
	
	/**
	 * Runs on the main thread for every ranging result: what 0 means beacons were seen, 1 means
	 * none; the match and nearest-beacon steps run before the switch regardless of `what`.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Keep only beacons whose minor and major both match a server entry; a beacon listed
			// twice on the server is added twice, which does not change the nearest choice.
			mCBeaconList.clear();
			for (int i = 0; i< curBeaconList.size(); i++){
				String curMinor = curBeaconList.get(i).getMinor()+"";
				String curMajor = curBeaconList.get(i).getMajor()+"";
				for (int j = 0; j < mBeaconList.size();j++){
					if (curMinor.equals(mBeaconList.get(j).getMinor()) && curMajor.equals(mBeaconList.get(j).getMajor())){
						mCBeaconList.add(curBeaconList.get(i));
					}
				}
			}
			// Pick the smallest `computeAccuracy` distance; `>=` lets later entries win ties, e.g.
			// distances 2.0, 1.5, 1.5 select the third beacon. When nothing matches, there is no
			// nearest beacon and no matched area.
			if (mCBeaconList.size()>0){
				distance = Utils.computeAccuracy(mCBeaconList.get(0));
				nearBeacon = mCBeaconList.get(0);
				for(int a = 0; a<mCBeaconList.size(); a++){
					if (distance >= Utils.computeAccuracy(mCBeaconList.get(a))){
						distance = Utils.computeAccuracy(mCBeaconList.get(a));
						nearBeacon = mCBeaconList.get(a);
					}
				}
			}else{
				nearBeacon = null;
				curBeaconBean = null;
			}
			// Map the nearest beacon back to its server entry so the area name can be shown; with
			// duplicates, the last matching entry is kept.
			if (nearBeacon != null && mBeaconList.size()>0){
				
				String curMinor = nearBeacon.minor+"";
				String curMajor = nearBeacon.major+"";
				for(int j = 0; j< mBeaconList.size();j++){
					if (curMinor.equals(mBeaconList.get(j).getMinor()) && curMajor.equals(mBeaconList.get(j).getMajor())){
						curBeaconBean = mBeaconList.get(j);
					}
				}
				// Re-register monitoring only when the nearest beacon's minor changes, so enter
				// and exit notifications follow the beacon the user is closest to.
				if (intMinor != nearBeacon.getMinor()){
					region = new BRTRegion("regionId",nearBeacon.getUuid(), nearBeacon.getMacAddress(), nearBeacon.getMajor(),nearBeacon.getMinor());
					connectToNotification();
					intMinor = nearBeacon.getMinor();
				}
			}
			// Case 0 shows the area and enables check-in only when a server entry was matched;
			// case 1 and any other value reset the screen to the out-of-area state and disable
			// shaking.
			switch (msg.what) {
			case 0:
				if (curBeaconBean != null){
					location_text.setText(curBeaconBean.getAreaname().toString());
					yes_status_layout.setVisibility(View.VISIBLE);
					status_no.setVisibility(View.GONE);
					btn_layout.setVisibility(View.VISIBLE);
					btn_layout.setEnabled(true);
					btn_icon.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.style_enter_button));
					btn_text.setText("摇一摇或点击进行打卡");
					isCanShake = true;
				}else{
					location_text.setText("未进入打卡区域");
					yes_status_layout.setVisibility(View.GONE);
					status_no.setVisibility(View.VISIBLE);
					btn_layout.setVisibility(View.GONE);
					btn_layout.setEnabled(false);
					btn_icon.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.style_noenter_button));
					btn_text.setText("未进入打卡区域");
					isCanShake = false;
				}
				break;
			case 1:
				location_text.setText("未进入打卡区域");
				yes_status_layout.setVisibility(View.GONE);
				status_no.setVisibility(View.VISIBLE);
				btn_layout.setVisibility(View.GONE);
				btn_layout.setEnabled(false);
				btn_icon.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.style_noenter_button));
				btn_text.setText("未进入打卡区域");
				isCanShake = false;
				break;
			default:
				location_text.setText("未进入打卡区域");
				yes_status_layout.setVisibility(View.GONE);
				status_no.setVisibility(View.VISIBLE);
				btn_layout.setVisibility(View.GONE);
				btn_layout.setEnabled(false);
				btn_icon.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.style_noenter_button));
				btn_text.setText("未进入打卡区域");
				isCanShake = false;
				break;
			}
		}
	};
	/**
	 * Detects a shake from raw accelerometer values and then applies the same interval and in-area
	 * rules as the button click listener in `initView`.
	 */
	private SensorEventListener sensorEventListener = new SensorEventListener() {
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			float[] values = event.values;
			float x = values[0];
			float y = values[1];
			float z = values[2];
			// Compared against each axis separately in m/s²; gravity alone (about 9.8) stays under
			// it, so only a sharp movement passes.
			int medumValue = 18;
			if (Math.abs(x) > medumValue || Math.abs(y) > medumValue
					|| Math.abs(z) > medumValue) {
			     Date curdate = new Date();
			     // Whole minutes since the stored check-in time. Example: stored 10:00, now 10:35
			     // gives 35; with a frequency of 30 a new check-in is allowed, while with 40 the
			     // last result screen is reopened instead.
			     long timedifferent = ((curdate.getTime() - loginConfig.getKqtime())/ 1000L/ 60);
				if (timedifferent>= loginConfig.getFreq()) {
					// The flag is set only when a check-in is sent from inside the area.
					if (!isFinished4Shake){
						if (isCanShake){
							isFinished4Shake = true;
							Message msg = new Message();
							msg.what = SENSOR_SHAKE;
							shakehandler.sendMessage(msg);
						}
					}
				}else{
					// Inside the interval, a shake reopens `ResultActivity` with the cached
					// `resultData` and an empty summary text and clears the pending flag. Shake
					// detection stops until `onResume`, so a sustained shake starts it only once.
					if (isCanShake){
						isFinished4Shake = false;
						sensorManager.unregisterListener(sensorEventListener);
						Intent intent = new Intent(mContext, ResultActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("resultData", resultData);
						intent.putExtras(bundle);
						intent.putExtra("rank", rank);
						intent.putExtra("percent", percent);
						intent.putExtra("dataStr", "");
						intent.putExtra("num", resultData.size());
						startActivity(intent);
					}
				}
			}
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
	};
	
	/**
	 * Receives the shake message on the main thread, where the vibration and the check-in task are
	 * started.
	 */
	Handler shakehandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SENSOR_SHAKE:
				vibrator.vibrate(200);
				// `AsyncTask.execute` must be called from the main thread, which is why the shake
				// is routed through this handler and not started in the sensor callback.
				new FeedKQTask().execute("");
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Translucent status and navigation bars need API 19 or later, so older devices keep the
		// default bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		mContext = this;
		activity = this;
		loginConfig.loadConfig(this, Constants.LOGIN_CONFIG);
		// A stored uuid scopes ranging to that beacon uuid; otherwise, for the company id checked
		// here, the built-in uuid is used. For any other company the uuid stays null or empty when
		// the region is built.
		mCurUUID =  loginConfig.getUuid();
		if (mCurUUID == null || "".equals(mCurUUID)) {
			if ("3".equals(loginConfig.getCompany_id())){
				mCurUUID = BRIGHT_PROXIMITY_UUID;
			}
		}
		// Must be built before `onStart`, which runs after `onCreate` and passes this region to
		// `startRanging`.
		mCurRegion = new BRTRegion("rid", mCurUUID, null, null, null);
		setContentView(R.layout.activity_main);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		beaconManager = new ZalvaNiaManager(this);
		// The SDK may call this off the main thread, so the result is moved onto it before the
		// shared list fields are touched.
		beaconManager.setRangingListener(new RangingListener() {
			@Override
			public void onBeaconsDiscovered(final RangingResult rangingResult) {
            	runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
    					try {
    						Message msg = new Message();
	    					// Any exception here is swallowed, so one bad ranging result skips
	    					// only that UI update.
	    					if (rangingResult.beacons.size() > 0){
								curBeaconList = rangingResult.beacons;
								msg.what = 0;
	    					}else{
	    						msg.what = 1;
	    					}
							handler.sendMessage(msg);
    					} catch (Exception e) {
    					}
                    }
				});
			}

		});
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notifications are posted only while the stored state says the user has not yet checked
		// in; `FeedKQTask` sets that state after a successful check-in.
		beaconManager.setMonitoringListener(new MonitoringListener() {
			@Override
			public void onEnteredRegion(BRTRegion enteredRegion, List<ZalvaNia> beaconList) {
				// Only fires for `region`, which `connectToNotification` starts monitoring once
				// `handler` has chosen a nearest beacon.
				if (!loginConfig.isKqed()){
					postNotification(("进入打卡区域"));
				}
			}

			@Override
			public void onExitedRegion(BRTRegion exitedRegion, List<ZalvaNia> beaconList) {
				if (!loginConfig.isKqed()){
					postNotification(("离开打卡区域"));
				}
			}
		});
		initView();
		initViewSetting();
		initData();
		
		// Loads `mBeaconList`; until it arrives every ranging result matches nothing and the
		// screen stays in the out-of-area state.
		new FeedGetIBeaconsTask().execute("");
		new FeedGetAndroidVersionTask().execute("");
        
		BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
        // Uses request code 1, which `onActivityResult` does not handle, so ranging is not started
        // from this prompt's result; `onStart` will try again.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
	  //当扫描到新设备，则会调用到
        if (mBluetoothAdapter != null) {
            // Registers the raw scan callback that parses iBeacon adverts.
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
		//实例化对象
		 MinewManager minewmanager=MinewManager.getInstance(mContext);
		 System.gc();
		 //判断蓝牙是否开启，没开则请求开启
		 if (!minewmanager.isBluetoothEnabled()) {
		  // The second enable request uses `REQUEST_ENABLE_BT`, so an accepted result here does
		  // reach `connectToService`.
		  Toast.makeText(this, "aaa蓝牙没开", Toast.LENGTH_SHORT).show();
		  Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		  startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		 }
		 //开启服务
		 minewmanager.startService();
		 //创建广播接收器回调
		 MinewManagerListener lis=new MinewManagerListener() {

		  @Override
		  public void onNewBeacon(BluetoothDeviceAndRssi beacon) {
		   
		  }

		  @Override
		  public void onUpdateBeacon(final ArrayList<BluetoothDeviceAndRssi> beacon) {
			  // Replaces the whole list with the latest Minew scan snapshot; `FeedKQTask` reads it
			  // to find the nearest beacon's battery level.
			  runOnUiThread(new Runnable(){
				  @Override
				  public void run() {
					  mBluetoothDeviceAndRssiList = beacon;
				  }
			  });
		  }

		  @Override
		  public void onNewBeaconDataChang(BluetoothDeviceAndRssi beacon) {
		   
		  }
		 };
		 //设置广播接收器回调
		 minewmanager.setMinewManagerListener(lis);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Check if device supports Bluetooth Low Energy.
		if (!beaconManager.hasBluetoothle()) {
			// Without BLE, ranging is never started and the screen stays in the out-of-area state.
			Toast.makeText(this, "该设备没有BLE,不支持本软件.", Toast.LENGTH_LONG).show();
		}
		// If Bluetooth is not enabled, let user enable it.
		else if (!beaconManager.isBluetoothEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		} else {
			// Reached every time the activity becomes visible with Bluetooth on, so ranging
			// stopped in `onPause` resumes after the activity is stopped and started again.
			connectToService();
		}
	}

	/**
	 * Ranging starts only inside the ready callback, because the manager's service must be bound
	 * before `startRanging` can be called.
	 */
	private void connectToService() {
		beaconManager.connect(new ServiceReadyCallback() {
			@Override
			public void onServiceReady() {
				try {
					beaconManager.startRanging(mCurRegion);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Reads the `region` field when the service becomes ready, so the region must be assigned
	 * before this is called, as `handler` does.
	 */
	private void connectToNotification() {
		beaconManager.connect(new ServiceReadyCallback() {
			@Override
			public void onServiceReady() {
				try {
					beaconManager.startMonitoring(region);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for `REQUEST_ENABLE_BT` are acted on; all other codes pass straight to the
		// superclass.
		if (requestCode == REQUEST_ENABLE_BT) {
			if (resultCode == RESULT_OK) {
				connectToService();
			} else {
				Toast.makeText(this, "设备蓝牙未打开", Toast.LENGTH_LONG).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Binds the results and settings panels and their click actions, then shows the check-in panel
	 * first; it runs after `initView` in `onCreate`.
	 */
	public void initViewSetting(){
		body = (RelativeLayout) activity.findViewById(R.id.body);
		body_setting = (RelativeLayout) activity.findViewById(R.id.body_setting);
		layout1 = (RelativeLayout) activity.findViewById(R.id.layout1);
		layout2 = (RelativeLayout) activity.findViewById(R.id.layout2);
		layout3 = (RelativeLayout) activity.findViewById(R.id.layout3);
		layout4 = (RelativeLayout) activity.findViewById(R.id.layout4);
		header_text = (TextView) activity.findViewById(R.id.header_text);
		body_result = (RelativeLayout) activity.findViewById(R.id.body_result);
		list_view = (ListView) activity.findViewById(R.id.list_view);
		empty = (TextView) activity.findViewById(R.id.empty);
		empty.setVisibility(View.GONE);
		layout1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, SettingsModifyPassActivity.class));
			}
		});
		layout2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, SettingsCommentActivity.class));
			}
		});
		layout3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Logging out keeps username, area, device id and uuid across `clear()` by saving
				// them first and writing them back after reloading the config.
				DialogHelper.Confirm(mContext, "退出登录", "是否确认退出？", "是", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String username = loginConfig.getUsername();
						String userarea = loginConfig.getUserarea();
						String deviceid = loginConfig.getDeviceid();
						String uuid = loginConfig.getUuid();
						// The config is reloaded from storage after clearing so the logout flags
						// and the saved values are written onto a fresh state.
						loginConfig.clear();
						loginConfig.loadConfig(mContext, Constants.LOGIN_CONFIG);
						loginConfig.setLogout(true);
						loginConfig.setLogin(false);
						loginConfig.setHasTuya(false);
						loginConfig.setUsername(username);
						loginConfig.setUserarea(userarea);
						loginConfig.setDeviceid(deviceid);
						loginConfig.setUuid(uuid);
		                Intent intent = new Intent(mContext, LoginActivity.class);
		                startActivity(intent);
		                finish();
					}
				}, "否", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
			}
		});
		layout4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, ShowPhoneNumActivity.class));
			}
		});
		// Start on the check-in panel with the history list hidden until `FeedGetSignResultsTask`
		// fills it.
		body.setVisibility(View.VISIBLE);
		body_setting.setVisibility(View.GONE);
		body_result.setVisibility(View.GONE);
		list_view.setVisibility(View.GONE);
	}
	
	/**
	 * Binds the check-in panel; the button starts hidden and disabled until `handler` reports the
	 * user inside an area.
	 */
	public void initView(){
		btn_layout = (RelativeLayout) activity.findViewById(R.id.btn_layout);
		date = (TextView) activity.findViewById(R.id.date);
		location_icon = (TextView) activity.findViewById(R.id.location_icon);
		location_text = (TextView) activity.findViewById(R.id.location_text);
		btn_icon = (TextView) activity.findViewById(R.id.btn_icon);
		btn_text = (TextView) activity.findViewById(R.id.btn_text);
		
		yes_status_layout = (FrameLayout) activity.findViewById(R.id.yes_status_layout);
		status_yes = (ImageView) activity.findViewById(R.id.status_yes);
		
		status_no = (ImageView) activity.findViewById(R.id.status_no);
		
		menu = (TextView) activity.findViewById(R.id.menu);
		menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new MenuWindows(mContext, v);
			}
		});
		
		btn_layout.setVisibility(View.GONE);
		btn_layout.setEnabled(false);
		// Mirrors the shake listener; it also disables the button while the request is in flight,
		// and `FeedKQTask` enables it again when a response arrives.
		btn_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
			     Date curdate = new Date();
			     // Same minute arithmetic as the shake path: milliseconds since the stored
			     // check-in time are divided by 1000 and then by 60.
			     long timedifferent = ((curdate.getTime() - loginConfig.getKqtime())/ 1000L/ 60);
				if (timedifferent >= loginConfig.getFreq()) {
		            if (!isFinished4Shake){
		            	if (isCanShake){
		            		isFinished4Shake = true;
		            		btn_layout.setEnabled(false);
		            		new FeedKQTask().execute("");
		            	}
		            }
				}else{
					if (isCanShake){
						isFinished4Shake = false;
						Intent intent = new Intent(mContext, ResultActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("resultData", resultData);
						intent.putExtras(bundle);
						intent.putExtra("rank", rank);
						intent.putExtra("percent", percent);
						intent.putExtra("dataStr", "");
						intent.putExtra("num", resultData.size());
						startActivity(intent);
					}
				}
            }
		});
	}
	
	/**
	 * Fills the date label, applies the icon font to the location and menu icons, and fetches the
	 * check-in interval from the server.
	 */
	public void initData(){
		date.setText(getWeekOfDate());
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "font/icomoon.ttf");
		location_icon.setTypeface(typeFace);
		menu.setTypeface(typeFace);
		new FeedGetFreqTask().execute("");
	}
	
	/**
	 * Returns today's month and day followed by a tab and the weekday name.
	 */
	public String getWeekOfDate() {        
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        SimpleDateFormat sdf=new SimpleDateFormat("MM月dd日");
        // `DAY_OF_WEEK` runs from 1 for Sunday to 7 for Saturday, so subtracting one gives a valid
        // index into `weekDays`; for example Wednesday is 4, giving index 3.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0)
            w = 0;
        return sdf.format(new Date()).toString()+"\t"+weekDays[w];
    }
	/**
	 * Removes any pending area notification, stops the LE scan started in `onCreate` and ends
	 * ranging before the beacon service is unbound.
	 */
	@Override
	protected void onDestroy() {
		notificationManager.cancel(NOTIFICATION_ID);
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		try {
			beaconManager.stopRanging(mCurRegion);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		beaconManager.disconnect();
		super.onDestroy();
	}
	/**
	 * Stops shake detection and ranging while the activity is not in the foreground; monitoring of
	 * `region` is not stopped here.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (sensorManager != null)
			sensorManager.unregisterListener(sensorEventListener);
		try {
			beaconManager.stopRanging(mCurRegion);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Restarts shake detection; ranging is not restarted here but in `onStart`.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (sensorManager != null)
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		// Clears an area notification once the user is back in this screen.
		notificationManager.cancel(NOTIFICATION_ID);
		
	}

	private static final int NOTIFICATION_ID = 123;
	private ZalvaNiaManager beaconManager;
	private BluetoothAdapter mBluetoothAdapter;
	private NotificationManager notificationManager;
	private ArrayList<BluetoothDeviceAndRssi> mBluetoothDeviceAndRssiList;
	/**
	 * Every call reuses `NOTIFICATION_ID`, so a new enter or exit message replaces the previous
	 * one.
	 */
	private void postNotification(String msg) {
		Intent notifyIntent = new Intent(mContext, MainActivity.class);
		// `SINGLE_TOP` lets a tap on the notification reuse a running instance when it is already
		// on top.
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent pendingIntent = PendingIntent.getActivities(this, 0, new Intent[] { notifyIntent },
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("打卡通知").setContentText(msg).setAutoCancel(true).setContentIntent(pendingIntent).build();
		// Sound and vibration are added to the builder's result.
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
	
  /**
   * The menu key is consumed and does nothing; back needs two presses within 2000 ms to finish the
   * activity.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean result = true;
      switch(keyCode){
      case KeyEvent.KEYCODE_MENU: {

      };
      break;
      case KeyEvent.KEYCODE_BACK: {
    	  // Example: the first press at t=0 shows the toast and stores 0; a second press at t=1500
    	  // is within 2000 ms and finishes, while one at t=2500 shows the toast again.
    	  if((System.currentTimeMillis() - mExitTime) >2000){
          	Toast.makeText(mContext, "再按一次退出", Toast.LENGTH_SHORT).show();
          	mExitTime = System.currentTimeMillis();
          }else{
          	finish();
          }
      }
      break;
      default: {
          result = super.onKeyDown(keyCode, event);
      }
      }
      return result;
  }
	
	/**
	 * Formats epoch milliseconds as hour:minute; callers holding server times in seconds multiply
	 * by 1000 first.
	 */
	public static String getLongToDateForStyle(long date){
		SimpleDateFormat sdf=new SimpleDateFormat("HH:mm");
		return sdf.format(new java.util.Date(date)).toString();
	}
	
    /**
     * Returns the installed version name, or an empty string when the package lookup fails, which
     * makes the update check skip its prompt.
     */
    public static String getVersion(Context context)  
    {  
        String versionName;
        try {  
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);  
            versionName = info.versionName;  
        } catch (PackageManager.NameNotFoundException e) {  
            e.printStackTrace();
            versionName = "";
        }
		return versionName;  
    } 
    /**
     * Lookup table mapping a value from 0 to 15 to its uppercase hex digit.
     */
    static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two characters, high nibble first. For example, byte 0xA7 gives v=167;
     * 167>>>4 is 10, giving 'A', and 167&0x0F is 7, giving '7'.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns a negative Java byte into 0..255 before it is shifted.
            v = bytes[j] & 0xFF;
            hexChars[j*2] = hexArray[v>>>4];
            hexChars[j*2 + 1] = hexArray[v&0x0F];
        }
        return new String(hexChars);
    }
    //解析扫描到的iBeacon广播数据
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        	if (scanRecord == null) {
        		return;
        	}
        	int startByte = 2;
        	boolean patternFound = false;
        	while (startByte <= 5 && startByte + 3 < scanRecord.length) {
	            if ((scanRecord[startByte + 2] & 0xff) == 0x02 &&
	                (scanRecord[startByte + 3] & 0xff) == 0x15) {
	                patternFound = true;
	                break;
	            }
	            startByte++;
	        }
			if (patternFound && startByte + 24 < scanRecord.length) {
	            byte[] uuidBytes = new byte[16];
	            System.arraycopy(scanRecord, startByte+4, uuidBytes, 0, 16);
	            String hexString = bytesToHex(uuidBytes);
	            String uuid = hexString.substring(0,8) + "-" +
	                   hexString.substring(8,12) + "-" +
	                   hexString.substring(12,16) + "-" +
	                   hexString.substring(16,20) + "-" +
	                   hexString.substring(20,32);

	            int major = (scanRecord[startByte+20] & 0xff) * 0x100 + (scanRecord[startByte+21] & 0xff);
	            int minor = (scanRecord[startByte+22] & 0xff) * 0x100 + (scanRecord[startByte+23] & 0xff);
	            String name  = device.getName();
	            String macAdr = device.getAddress();
	            byte restPower = scanRecord[startByte+24];
	        }
        }
    };
    protected static double calculateAccuracy(int txPower, double rssi) {
        if (rssi == 0) {
            return -1.0; // if we cannot determine accuracy, return -1.
        }

        double ratio = rssi*1.0/txPower;
        if (ratio < 1.0) {
          return Math.pow(ratio,10);
        }
        else {
          return (0.89976)*Math.pow(ratio,7.7095)+0.111;
        }
    }
    
	/**
	 * Full-screen popup menu whose three buttons switch between the check-in, history and settings
	 * panels and then close the popup.
	 */
	public class MenuWindows extends PopupWindow {

		public MenuWindows(Context mContext, View parent) {
			View view = View.inflate(mContext, R.layout.item_menu_kq_windows, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_up_out));
			LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_up_out));

			// Filling the whole window with a background and outside-touch enabled lets a tap
			// anywhere dismiss the popup.
			setWidth(ViewGroup.LayoutParams.FILL_PARENT);
			setHeight(ViewGroup.LayoutParams.FILL_PARENT);
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			// Anchored to its own content view with the offsets given here, not to the `parent`
			// passed in.
			showAsDropDown(view, 44, 190);
			update();

			Button bt1 = (Button) view.findViewById(R.id.popupwindow_kq);
			Button bt2 = (Button) view.findViewById(R.id.popupwindow_result);
			Button bt5 = (Button) view.findViewById(R.id.popupwindow_setting);
			bt1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					header_text.setText("考勤");
					body.setVisibility(View.VISIBLE);
					body_setting.setVisibility(View.GONE);
					body_result.setVisibility(View.GONE);
					dismiss();
				}
			});
			// The list stays hidden until `FeedGetSignResultsTask` decides whether to show it or
			// the empty text.
			bt2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					header_text.setText("考勤记录");
					body.setVisibility(View.GONE);
					body_setting.setVisibility(View.GONE);
					body_result.setVisibility(View.VISIBLE);
					list_view.setVisibility(View.GONE);
					new FeedGetSignResultsTask().execute("");
					dismiss();
				}
			});
			bt5.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					header_text.setText("设置");
					body.setVisibility(View.GONE);
					body_setting.setVisibility(View.VISIBLE);
					body_result.setVisibility(View.GONE);
					dismiss();
				}
			});
		}
	}
	
	/**
	 * Asks the server for the current app version and offers to open the download url when it
	 * differs from the installed one.
	 */
	private class FeedGetAndroidVersionTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String url = Constants.WOOLAILA_BASE_URL + "/index/geiAndroidVersion";
			String token = "?accessToken=";
			if (loginConfig.getAccessToken() != null
					&& !loginConfig.getAccessToken().equals("")){
				url += token+loginConfig.getAccessToken();
			}
			HttpPost post = new HttpPost(url);
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			try {
				post.setEntity(new UrlEncodedFormEntity(postParams, "utf-8"));
				post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				HttpResponse httpResponse = HttpUtil.httpClient.execute(post);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return EntityUtils.toString(httpResponse.getEntity());
				}
				EntityUtils.consume(httpResponse.getEntity());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			if (result != null) {
				try {
					JSONObject res = new JSONObject(result);
					JSONObject data = res.getJSONObject("data");
					String version = data.getString("version");
					String description = data.getString("description");
					final String url = data.getString("url");
					// Any difference in the version string prompts, whether the server version is
					// newer or older.
					if (!("".equals(getVersion(mContext))) && !getVersion(mContext).equals(version)){
						DialogHelper.Confirm(mContext, "检查更新", description, "是", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent( "android.intent.action.VIEW");
										intent.setData(Uri.parse(url));
						                mContext.startActivity(intent);
									}
								}, "否",new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Loads the minimum number of minutes between check-ins for the user's company; until it
	 * arrives, both check-in paths use whatever frequency the config already holds.
	 */
	private class FeedGetFreqTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String url = Constants.WOOLAILA_BASE_URL + "/index/getFreq";
			String token = "?accessToken=";
			if (loginConfig.getAccessToken() != null
					&& !loginConfig.getAccessToken().equals("")){
				url += token+loginConfig.getAccessToken();
			}
			HttpPost post = new HttpPost(url);
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("company_id", loginConfig.getCompany_id()));
			try {
				post.setEntity(new UrlEncodedFormEntity(postParams, "utf-8"));
				post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				HttpResponse httpResponse = HttpUtil.httpClient.execute(post);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String result = EntityUtils.toString(httpResponse.getEntity());
					System.out.println("getFreq is result " +result);
					return result;
				}
				EntityUtils.consume(httpResponse.getEntity());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			if (result != null) {
				try {
					JSONObject res = new JSONObject(result);
					JSONObject data = res.getJSONObject("data");
					// Parse errors are swallowed, leaving the previous frequency in place.
					loginConfig.setFreq(Integer.parseInt(data.getString("freq").toString()));
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Fetches the beacons assigned to this user; it runs once from `onCreate` and its results are
	 * only appended, never cleared.
	 */
	private class FeedGetIBeaconsTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			String url = Constants.WOOLAILA_BASE_URL + "/index/getIBeacons";
			String token = "?accessToken=";
			if (loginConfig.getAccessToken() != null
					&& !loginConfig.getAccessToken().equals("")){
				url += token+loginConfig.getAccessToken();
			}
			HttpPost post = new HttpPost(url);
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("user_id", loginConfig.getUser_id()));
			try {
				post.setEntity(new UrlEncodedFormEntity(postParams, "utf-8"));
				post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				HttpResponse httpResponse = HttpUtil.httpClient.execute(post);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
				}
				EntityUtils.consume(httpResponse.getEntity());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * A null result or a missing `data` array throws inside the try and is only logged,
		 * leaving `mBeaconList` as it was.
		 */
		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				// Each entry becomes a `BeaconListItemBean` whose major and minor strings are
				// later compared with ranged beacons in `handler`.
				JSONArray  beaconList = result.getJSONArray("data");
				for (int i = 0; i < beaconList.length(); i++) {
					mBeaconList.add(new BeaconListItemBean((JSONObject) beaconList.get(i)));
				}
				if ("fail".equals(result.getString("status"))){
				}else{
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends one check-in for the nearest beacon and, on success, stores the time, marks the user
	 * as checked in and opens `ResultActivity` with today's records.
	 */
	private class FeedKQTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			// Read once, so the ranging handler can't swap the beacon while the request is built.
			final ZalvaNia nearBeacon = MainActivity.this.nearBeacon;
			String url = Constants.WOOLAILA_BASE_URL + "/index/signResultsSave";
			String token = "?accessToken=";
			if (loginConfig.getAccessToken() != null
					&& !loginConfig.getAccessToken().equals("")){
				url += token+loginConfig.getAccessToken();
			}

			HttpPost post = new HttpPost(url);
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("user_id", loginConfig.getUser_id()));
			postParams.add(new BasicNameValuePair("company_id", loginConfig.getCompany_id()));
			try {
				// Without a nearest beacon, only user and company ids are sent.
				if (nearBeacon != null){
					postParams.add(new BasicNameValuePair("uuid", nearBeacon.getUuid()));
					postParams.add(new BasicNameValuePair("major", nearBeacon.getMajor()+""));
					postParams.add(new BasicNameValuePair("minor", nearBeacon.getMinor()+""));
					// Before the first Minew update the list field is still null; the resulting
					// exception is caught here, so the request is still sent, just without
					// `battery_level`.
					if (mBluetoothDeviceAndRssiList.size()>0){
						for (int i=0; i<mBluetoothDeviceAndRssiList.size();i++){
							// The Minew uuid is lowercased before comparing, and major and minor
							// go through `Hex.hexToInt` so they can be compared as strings with the
							// ranged beacon's numbers.
							if (mBluetoothDeviceAndRssiList.get(i).getUuid().toString().toLowerCase().equals(nearBeacon.getUuid().toString()) 
									&& (Hex.hexToInt(mBluetoothDeviceAndRssiList.get(i).getMajor())+"").equals(nearBeacon.getMajor()+"") 
									&& (Hex.hexToInt(mBluetoothDeviceAndRssiList.get(i).getMinor())+"").equals(nearBeacon.getMinor()+"")){
								System.out.println("bettery level "+mBluetoothDeviceAndRssiList.get(i).getBattery());
								 postParams.add(new BasicNameValuePair("battery_level", mBluetoothDeviceAndRssiList.get(i).getBattery()+""));
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sent on the background thread; any non-200 status or exception returns null, and
			// then `onPostExecute` only clears the pending flag.
			try {
				post.setEntity(new UrlEncodedFormEntity(postParams, "utf-8"));
				post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				HttpResponse httpResponse = HttpUtil.httpClient.execute(post);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String result = EntityUtils.toString(httpResponse.getEntity());
					System.out.println("kq result is "+result);
					return new JSONObject(result);
				}
				EntityUtils.consume(httpResponse.getEntity());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Runs on the main thread, so it can show the toast and change the button and the shared
		 * fields.
		 */
		@Override
		protected void onPostExecute(JSONObject result) {
			isFinished4Shake = false;
			try {
				if (result != null){
					String msg = result.getString("info");
					Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
					btn_layout.setEnabled(true);
					// The time is stored for any parsed response, including a fail status, so both
					// check-in paths wait a full interval from this moment.
					lastKQtime = new Date().getTime();
					loginConfig.setKqtime(lastKQtime);
					// A fail status only shows the server's info text; rank, percent and the
					// records are updated only on the else branch.
					if ("fail".equals(result.getString("status"))){
					}else{
						JSONObject data = result.getJSONObject("data");
						rank = data.getInt("rank");
						percent = data.getDouble("percent");
						JSONArray todaySignData = data.getJSONArray("todaySignData");
						try {
							share_url = data.getString("share_url");
						} catch (Exception e) {
						}
						String dataStr = "";
						resultData.clear();
						for (int i = 0; i < todaySignData.length(); i++) {
							resultData.add(new BeaconListItemBean((JSONObject) todaySignData.get(i), "data"));
						}
						for (int j = 0; j < resultData.size(); j++){
							// `create_time` is in seconds; for example 3600 becomes 3,600,000 ms
							// before being formatted as hour:minute.
							long timel = Long.parseLong(resultData.get(j).getCreate_time().toString());
							String time = getLongToDateForStyle(timel * 1000);
							String area = resultData.get(j).getAreaname().toString();
							dataStr += "时间:"+"   "+time+"   "+"地点:"+"   "+area+"\n";
						}
						loginConfig.setKqed(true);
						Intent intent = new Intent(mContext, ResultActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("resultData", resultData);
						intent.putExtras(bundle);
						intent.putExtra("rank", rank);
						intent.putExtra("percent", percent);
						intent.putExtra("dataStr", dataStr);
						intent.putExtra("share_url", share_url);
						intent.putExtra("num", resultData.size());
						startActivity(intent);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Loads the user's check-in history for the history panel opened from the menu.
	 */
	private class FeedGetSignResultsTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String url = Constants.WOOLAILA_BASE_URL + "/index/getSignResults";
			String token = "?accessToken=";
			if (loginConfig.getAccessToken() != null
					&& !loginConfig.getAccessToken().equals("")){
				url += token+loginConfig.getAccessToken();
			}
			HttpPost post = new HttpPost(url);
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("user_id", loginConfig.getUser_id()));
			try {
				post.setEntity(new UrlEncodedFormEntity(postParams, "utf-8"));
				post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				HttpResponse httpResponse = HttpUtil.httpClient.execute(post);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return EntityUtils.toString(httpResponse.getEntity());
				}
				EntityUtils.consume(httpResponse.getEntity());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * A null result makes the JSONObject constructor throw; the catch then shows the empty
		 * text if no records are held.
		 */
		@Override
		protected void onPostExecute(String result) {
			try {
				resultList.clear();
				JSONObject res = new JSONObject(result);
				JSONArray  dataList = res.getJSONArray("data");
				for (int i = 0; i < dataList.length(); i++) {
					resultList.add(new BeaconListItemBean((JSONObject) dataList.get(i), 1));
				}
				// The list is cleared and refilled in place, so an existing adapter sharing it
				// must be told before it redraws.
				if (mAdapter != null){
					mAdapter.notifyDataSetChanged();
				}
				// Each non-empty load builds a fresh adapter, so the list view always shows the
				// newest `resultList` contents.
				if (resultList.size()>0){
					list_view.setVisibility(View.VISIBLE);
					empty.setVisibility(View.GONE);
					mAdapter = new ResultListAdapter(activity, resultList);
					list_view.setAdapter(mAdapter);
				}
				// An empty load shows the empty text, even after an earlier non-empty one.
				if (resultList.size()>0){
					mAdapter.notifyDataSetInvalidated();
				}else{
					list_view.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				}
				
				if ("fail".equals(res.getString("status"))){
				}else{
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(resultList.size() <= 0){
					list_view.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * One row per day: the weekday, the date and a nested list of that day's check-in records.
	 */
	public class ResultListAdapter extends BaseAdapter {

		Activity activity;
		LayoutInflater inflater = null;
		List<BeaconListItemBean> dayList;
		int num = 0;

		public ResultListAdapter(Activity ownerActivity, List<BeaconListItemBean> dayList) {
			activity = ownerActivity;
			this.dayList = dayList;
			inflater = (LayoutInflater) ownerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the list view shows no rows.
			if (dayList == null) {
				return 0;
			}
			return dayList.size();
		}

		@Override
		public Object getItem(int position) {
			if (dayList == null || dayList.size() == 0) {
				return null;
			}
			return dayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses row views through `ViewHolder`, so every field that depends on the item must be
		 * set again on each call.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final ViewHolder mHolder;
			// Lookups happen once per new row view and are stored in the tag.
			if (view == null) {
				view = inflater.inflate(R.layout.kq_result_info_view, null);
				mHolder = new ViewHolder();
				mHolder.result_item_main_view = (RelativeLayout) view.findViewById(R.id.result_item_main_view);
				mHolder.result_layout = (RelativeLayout) view.findViewById(R.id.result_layout);
				mHolder.img_layout = (RelativeLayout) view.findViewById(R.id.img_layout);
				mHolder.img = (ImageView) view.findViewById(R.id.img);
				mHolder.date1 = (TextView) view.findViewById(R.id.date1);
				mHolder.date2 = (TextView) view.findViewById(R.id.date2);
				mHolder.list_view = (MyListView) view.findViewById(R.id.list_view);
				view.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) view.getTag();
			}
			final BeaconListItemBean dayBean = dayList.get(position);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date1 = new Date();
			// A day string that fails to parse leaves `date1` as the current date, so the weekday
			// shown is today's.
			try {
				date1 = sdf.parse(dayBean.getSignday().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// `getDay()` returns 0 for Sunday through 6 for Saturday; adding one maps that to
			// cases 1 to 7.
			switch (date1.getDay() + 1) {
			case 1:
				mHolder.date1.setText("星期日");
				break;
			case 2:
				mHolder.date1.setText("星期一");
				break;
			case 3:
				mHolder.date1.setText("星期二");
				break;
			case 4:
				mHolder.date1.setText("星期三");
				break;
			case 5:
				mHolder.date1.setText("星期四");
				break;
			case 6:
				mHolder.date1.setText("星期五");
				break;
			case 7:
				mHolder.date1.setText("星期六");
				break;
			default:mHolder.date1.setText("星期日");
				break;
			}
			mHolder.date2.setText(dayBean.getSignday());
			ResultItemAdapter childAdapter = new ResultItemAdapter(activity, dayBean.get_childList());
			mHolder.list_view.setAdapter(childAdapter);
			// Color and icon follow the day's records; a day without records gets the row's
			// layout defaults back, so a recycled row shows nothing of its previous day.
			if (dayBean.get_childList().size()>0){
				// An even record count chooses green with `dui`, an odd count red with `wen`; for
				// example 2 records give green and 3 give red.
				if (dayBean.get_childList().size()%2 == 0){
					mHolder.img_layout.setBackgroundColor(mContext.getResources().getColor(R.color.result_icon_green));
					mHolder.result_item_main_view.setBackgroundColor(mContext.getResources().getColor(R.color.result_icon_green));
					mHolder.img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.dui));
				}else{
					mHolder.img_layout.setBackgroundColor(mContext.getResources().getColor(R.color.result_icon_red));
					mHolder.result_item_main_view.setBackgroundColor(mContext.getResources().getColor(R.color.result_icon_red));
					mHolder.img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.wen));
				}
			}else{
				mHolder.img_layout.setBackgroundDrawable(null);
				mHolder.result_item_main_view.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
				mHolder.img.setImageDrawable(null);
			}
			if (childAdapter != null){
				childAdapter.notifyDataSetInvalidated();
			}
			return view;
		}

		class ViewHolder {
			TextView date1;
			TextView date2;
			ImageView img;
			RelativeLayout img_layout;
			MyListView list_view;
			RelativeLayout result_layout;
			RelativeLayout result_item_main_view;
		}
	}
	
	/**
	 * Lists the records of one day with the time and the area name.
	 */
	public class ResultItemAdapter extends BaseAdapter {

		Activity activity;
		LayoutInflater inflater = null;
		List<BeaconListItemBean> recordList;
		int num = 0;

		public ResultItemAdapter(Activity ownerActivity, List<BeaconListItemBean> recordList) {
			activity = ownerActivity;
			this.recordList = recordList;
			inflater = (LayoutInflater) ownerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			if (recordList == null) {
				return 0;
			}
			return recordList.size();
		}

		@Override
		public Object getItem(int position) {
			if (recordList == null || recordList.size() == 0) {
				return null;
			}
			return recordList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Uses the same recycling pattern as `ResultListAdapter`, with a holder for the time and
		 * location views.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final ViewHolder mHolder;
			if (view == null) {
				view = inflater.inflate(R.layout.result_info_item1, null);
				mHolder = new ViewHolder();
				mHolder.time_icon = (ImageView) view.findViewById(R.id.time_icon);
				mHolder.time_text = (TextView) view.findViewById(R.id.time_text);
				mHolder.location_text = (TextView) view.findViewById(R.id.location_text);
				mHolder.location_icon = (TextView) view.findViewById(R.id.location_icon);
				view.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) view.getTag();
			}
			final BeaconListItemBean recordBean = recordList.get(position);
			if (recordBean != null) {
				// `create_time` holds seconds and is scaled to milliseconds; a value that is not a
				// number throws `NumberFormatException` from `getView`.
				long time = Long.parseLong(recordBean.getCreate_time());
				mHolder.time_text.setText(getLongToDateForStyle(time * 1000));
				Typeface typeFace = Typeface.createFromAsset(getAssets(), "font/icomoon.ttf");
				mHolder.location_icon.setTypeface(typeFace);
				mHolder.location_icon.setText("n");
				mHolder.location_text.setText(recordBean.getAreaname());
			}
			return view;
		}

		class ViewHolder {
			ImageView time_icon;
			TextView time_text;
			TextView location_text;
			TextView location_icon;
		}
	}
}
