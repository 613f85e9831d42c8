/*
 * Shows the outcome of a check-in from values passed in the launching Intent, and picks one of
 * three screens. An empty dataStr gives a failure screen that shows the minimum interval from
 * LoginConfig. A rank of -1 gives a daily summary with today's records in a list. Any other rank
 * gives a ranking panel based on percent. onCreate must load LoginConfig and read the extras
 * before initView and then initData run, since both depend on them. The share button builds a
 * OnekeyShare post from rank, the ranking text and an asset image copied to internal storage.
 * FeedBindTask posts device binding data and returns to MainActivity unless the server reports
 * "fail".
 */
package com.pelroto.neu;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.pelroto.neu.bean.BeaconListItemBean;
import com.pelroto.neu.utils.Constants;
import com.pelroto.neu.utils.HttpUtil;
import com.pelroto.neu.utils.LoginConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 打卡结果页面
 */

public class ResultActivity extends Activity {

	/**
	 * Lookup table for bytesToHex: index 0 to 15 maps to one uppercase hex digit.
	 */
	static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	private TextView header_text;
	
	private View view;
	
	private TextView btn_share;
	private RelativeLayout btn_layout;
	private RelativeLayout data_layout;
	
	private TextView back;
	
	private ImageView btn_icon;
	private TextView btn_text;
	private TextView btn_text1;
	
	private ListView list_view;
	private ResultListAdapter mResultListAdapter;

	private TextView data_msg;
	private TextView data_text;
	private TextView date1;
	private TextView date2;
	
	private String deviceid;
	private String user_id;
	private String company_id;
	
	private AlphaAnimation start_anima;

	private BluetoothAdapter mBluetoothAdapter;
	private Context mContext;
	private Activity activity;
	
	private LoginConfig loginConfig = LoginConfig.getInstance();
	
	/**
	 * The -1 sentinel selects the daily summary screen in initData; onCreate overwrites it from
	 * the "rank" extra, which also defaults to -1.
	 */
	private int rank = -1;
	private double percent = -1;
	/**
	 * Empty means the check-in failed; a null from a missing extra is not equal to "" and so leads
	 * to the success branches.
	 */
	private String dataStr = "";
	private int num = 0;
	private String share_url="";
	
	private ArrayList<BeaconListItemBean> resultData= new ArrayList<BeaconListItemBean>();

	// 初始化UI相关
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws when the
		// feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			//透明状态栏
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			//透明导航栏
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

		mContext = this;
		activity = this;
		// Loaded here so that initData can read getFreq and FeedBindTask can read the token and
		// ids.
		loginConfig.loadConfig(this, Constants.LOGIN_CONFIG);
		
		rank = getIntent().getIntExtra("rank", -1);
		percent = getIntent().getDoubleExtra("percent", -1);
		num = getIntent().getIntExtra("num", -1);
		dataStr = getIntent().getStringExtra("dataStr");
		share_url = getIntent().getStringExtra("share_url");
		// The list is cast unchecked from the Serializable extra and passed to the adapter, which
		// treats null as an empty list.
		resultData = (ArrayList<BeaconListItemBean>) getIntent().getExtras().getSerializable("resultData");
		
		view = View.inflate(this, R.layout.activity_result, null);
		setContentView(view);
        
		initView();
		initData();
		
	}					

	/**
	 * Each byte becomes two hex chars, high nibble first; masking with 0xFF stops sign extension,
	 * so byte -81 gives v=175, which yields 'A' (175>>>4=10) and 'F' (175&15=15), that is "AF".
	 */
	private static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}


	/**
	 * Estimates distance from the signal ratio rssi/txPower, and returns -1.0 when rssi is 0; for
	 * example txPower -59 and rssi -59 give ratio 1.0, so 0.89976*1+0.111 = 1.01076, while rssi
	 * -30 gives ratio about 0.508, so 0.508^10 is about 0.00114.
	 */
	protected static double calculateAccuracy(int txPower, double rssi) {
		if (rssi == 0) {
			return -1.0; // if we cannot determine accuracy, return -1.
		}

		double ratio = rssi*1.0/txPower;
		if (ratio < 1.0) {
			return Math.pow(ratio,10);
		}
		else {
			return (0.89976)*Math.pow(ratio,7.7095) + 0.111;
		}
	}
	
	/**
	 * Binds the view fields that initData and updateViewInfo write to, so it must run first; back
	 * closes the screen and the share button calls showShare.
	 */
	private void initView(){
		header_text = (TextView) findViewById(R.id.header_text);
		
		btn_layout = (RelativeLayout) findViewById(R.id.btn_layout);
		data_layout = (RelativeLayout) findViewById(R.id.data_layout);
		btn_text = (TextView) findViewById(R.id.btn_text);
		btn_text1 = (TextView) findViewById(R.id.btn_text1);
		btn_share = (TextView) findViewById(R.id.btn_share);
		btn_icon = (ImageView) findViewById(R.id.btn_icon);
		
		list_view = (ListView) findViewById(R.id.list_view);
		data_msg = (TextView) findViewById(R.id.data_msg);
		data_text = (TextView) findViewById(R.id.data_text);
		date1 = (TextView) findViewById(R.id.date1);
		date2 = (TextView) findViewById(R.id.date2);
		
		back = (TextView) findViewById(R.id.back);
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
				//点击分享
		btn_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showShare(); 
			}
		});

	}

	private void initData(){
		
		// Set to success first and replaced only in the failure branch.
		header_text.setText("打卡成功");
		
		if ("".equals(dataStr)) {
			header_text.setText("打卡失败");
			btn_layout.setVisibility(View.VISIBLE);
			data_layout.setVisibility(View.GONE);
			

			btn_icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.timefail));
			btn_text.setText("您超速了..");
			//当前时间和上次签到时间差，时间间隔
			
			if (loginConfig.getFreq()>0) {
				
				btn_text1.setText("两次打卡间隔不能小于"+loginConfig.getFreq()+"分钟");
			}else {
				btn_text1.setText("");
			}
			
			btn_share.setText("骚年，请稍安勿躁");
			
			// Sharing is blocked on failure; updateViewInfo turns it back on for the ranking
			// screen.
			btn_share.setEnabled(false);
			
		}else {
			if (rank == -1) {
				btn_layout.setVisibility(View.GONE);
				data_layout.setVisibility(View.VISIBLE);
				
				//字体颜色
				ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.YELLOW);
				
				// num is shown in yellow, so num 3 gives "您今天已经打卡 3 次了" with only "3" coloured; a
				// missing extra shows -1.
				String percentStr1 = new StringBuilder().append(num).toString();
				SpannableString span_percent = new SpannableString(percentStr1);
				span_percent.setSpan(foregroundColorSpan, 0, percentStr1.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				
				data_msg.setText("");
				data_msg.append("您今天已经打卡 ");
				data_msg.append(span_percent);
				data_msg.append(" 次了");
					
					Calendar ca = Calendar.getInstance();//得到一个Calendar的实例
					switch (ca.get(Calendar.DAY_OF_WEEK)) {
					case Calendar.SUNDAY:
						date1.setText("今天-星期日");
						break;
					case Calendar.MONDAY:
						date1.setText("今天-星期一");
						break;
					case Calendar.TUESDAY:
						date1.setText("今天-星期二");
						break;
					case Calendar.WEDNESDAY:
						date1.setText("今天-星期三");
						break;
					case Calendar.THURSDAY:
						date1.setText("今天-星期四");
						break;
					case Calendar.FRIDAY:
						date1.setText("今天-星期五");
						break;
					case Calendar.SATURDAY:
						date1.setText("今天-星期六");
						break;

					default:
						break;
					}
					      // Calendar.MONTH is zero-based, hence the +1, so January shows as 1.
					      date2.setText(new StringBuilder().append(ca.get(Calendar.YEAR)).append("/")
					              .append((ca.get(Calendar.MONTH)+1)).append("/")
					              .append((ca.get(Calendar.DAY_OF_MONTH)))
					              .toString());
					data_text.setText(dataStr);
					
					mResultListAdapter = new ResultListAdapter(activity, resultData);
					list_view.setAdapter(mResultListAdapter);
			}else {
				updateViewInfo();
			}
		}
		
	}
	
	/**
	 * Shows the ranking panel in place of the summary and fills the icon and both texts by percent
	 * band.
	 */
	private void updateViewInfo() {
		btn_layout.setVisibility(View.VISIBLE);
		data_layout.setVisibility(View.GONE);
		
		//字体颜色
		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.YELLOW);
				
				// StringBuilder.append(double) keeps the decimal, so percent 75 becomes "75.0%".
				String percentStr = new StringBuilder().append(percent).append("%").toString();
				SpannableString span_percent = new SpannableString(percentStr);
				span_percent.setSpan(foregroundColorSpan, 0, percentStr.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				
				// A percent below 50 shows the lowest picture; above 100 matches no branch, and the
				// icon and texts then keep whatever the layout sets. Exactly 100 gets its own
				// message without the number.
				if (percent<50) {
					btn_icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.top80));
					btn_text.setText("白天不懂夜的黑..");
					
					btn_text1.setText("");
					btn_text1.append("低于全公司 ");
					btn_text1.append(span_percent);
					btn_text1.append(" 的员工");
					
				}else if (percent>=50 && percent<80) {
					btn_icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.top50));
					btn_text.setText("带了三块表，非常准时");
					
					btn_text1.setText("");
					btn_text1.append("打败全公司 ");
					btn_text1.append(span_percent);
					btn_text1.append(" 的员工");
				}else if (percent>=80 && percent<100) {
					btn_icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.top20));
					btn_text.setText("找了半天停机位，不然还能快！");
					
					btn_text1.setText("");
					btn_text1.append("超越了全公司 ");
					btn_text1.append(span_percent);
					btn_text1.append(" 的员工");
				}else if (percent==100) {
					btn_icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.top1));
					btn_text.setText("一次高大上的秒杀..");
					
					btn_text1.setText("");
					btn_text1.append("神奇的超越了全公司");
					btn_text1.append("的员工，真汉子");
				}
				
				
		btn_share.setEnabled(true);
		btn_share.setText("炫耀一下");
	}
	
	/**
	 * Shows one row per BeaconListItemBean with the record time and area name, reusing row views
	 * through ViewHolder tags.
	 */
	public class ResultListAdapter extends BaseAdapter {
		LayoutInflater inflater = null;
		List<BeaconListItemBean> recordList;
		Activity activity;
		int num = 0;
		
		public ResultListAdapter(Activity hostActivity,
				List<BeaconListItemBean> recordList) {
			this.activity = hostActivity;
			this.recordList = recordList;
			inflater = (LayoutInflater) hostActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			return recordList == null ? 0 : recordList
					.size();
		}

		@Override
		public Object getItem(int position) {

			// Only a null or empty list returns null; any other out-of-range position goes
			// straight to List.get.
			if (recordList == null
					|| recordList.size() == 0)
				return null;

			return recordList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder mHolder;

			// A new row is inflated only when there is no recycled view; its child views are
			// cached in the tag so later calls skip findViewById.
			if (view == null) {
				view = inflater.inflate(R.layout.result_info_item,
						null);
				mHolder = new ViewHolder();
				mHolder.time_icon = (ImageView) view.findViewById(R.id.time_icon);
				mHolder.time_text = (TextView) view.findViewById(R.id.time_text);
				mHolder.location_text = (TextView) view.findViewById(R.id.location_text);
				mHolder.location_icon = (TextView) view.findViewById(R.id.location_icon);
				view.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) view.getTag();
			}
			BeaconListItemBean recordBean = recordList
					.get(position);
			
			// create_time holds seconds since the epoch as text, which are multiplied by 1000 for
			// milliseconds, so "3600" becomes 3600000; a non-numeric value makes parseLong throw
			// NumberFormatException.
			long time  = Long.parseLong(recordBean.getCreate_time());
			
			mHolder.time_text.setText(getLongToDateForStyle(time*1000));
			
			// The icon font is loaded from assets on every getView call, and the single character
			// "n" is drawn with it.
			Typeface typeFace = Typeface.createFromAsset(getAssets(), "font/icomoon.ttf");
			mHolder.location_icon.setTypeface(typeFace);
			mHolder.location_icon.setText("n");
			
			mHolder.location_text.setText(recordBean.getAreaname());
			
			return view;
		}

		class ViewHolder {
			ImageView time_icon;
			TextView time_text;
			TextView location_icon; 
			TextView location_text;
		}

	}
	
	/**
	 * Formats epoch milliseconds as 24-hour "HH:mm" in the device's default time zone.
	 */
	public static String  getLongToDateForStyle(long date)
	  {
	        java.text.SimpleDateFormat sdf=new java.text.SimpleDateFormat("HH:mm"); 
	        return sdf.format(new Date(date));
	  }
	
	
	/**
	 * Posts user_id, company_id and deviceid from LoginConfig as a UTF-8 form through the shared
	 * HttpUtil.httpClient, and yields parsed JSON only on HTTP 200.
	 */
	private class FeedBindTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			String url=Constants.WOOLAILA_BASE_URL+"/index/deviceBinding";

			String token = "?accessToken=";
			// The accessToken query parameter is added only when the stored token is neither null
			// nor empty.
			if(loginConfig.getAccessToken()!=null && !loginConfig.getAccessToken().equals("")){
				url = url + token + loginConfig.getAccessToken();
			}
			HttpPost httpPost = new HttpPost(url);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("user_id",loginConfig.getUser_id()));
			nameValuePairs.add(new BasicNameValuePair("company_id",loginConfig.getCompany_id()));
			nameValuePairs.add(new BasicNameValuePair("deviceid",loginConfig.getDeviceid()));

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
				httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				HttpResponse response = HttpUtil.httpClient.execute(httpPost);

				if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
					return new JSONObject(EntityUtils.toString(response.getEntity()));
				}
				// A non-200 response has its entity consumed so the shared client's connection is
				// released; null is then returned.
				EntityUtils.consume(response.getEntity());

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any exception in the request also ends with null.
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				// A null result or a missing "info" key throws, the exception is caught and
				// printed, and no toast or navigation happens.
				String msg = result.getString("info");

				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();

				// Any status other than "fail" opens MainActivity and closes this screen; a
				// missing "status" key throws JSONException and the screen stays open.
				if(!"fail".equals(result.getString("status"))){
					startActivity(new Intent(getApplicationContext(),
							MainActivity.class));
					ResultActivity.this.finish();
				}


			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void showShare() {
        // ShareSDK is initialised before OnekeyShare is built; each callback only shows a toast.
        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
        
        oks.setCallback(new PlatformActionListener() {
			
			@Override
			public void onError(Platform platform, int action, Throwable t) {
				Toast.makeText(mContext, "分享失败", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				Toast.makeText(mContext, "分享成功", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onCancel(Platform platform, int action) {
				Toast.makeText(mContext, "取消分享", Toast.LENGTH_SHORT).show();
			}
		});
        
        
        
        // rank+1 turns rank 0 into "第1个"; the text also reuses whatever btn_text1 currently shows,
        // which updateViewInfo fills with the ranking line.
        String str = "我是今天第"+(rank+1)+"个使用“我来啦”考勤的人，"+btn_text1.getText().toString();
        oks.setTitle("我今天用“我来啦”考勤，真是太方便了");
        oks.setText(str);
        
        testCopy(mContext);
        // The share image is the launcher icon copied into internal storage, passed as a file
        // path.
        oks.setImagePath(testCopy(mContext));
        oks.setUrl(share_url);
        
        oks.show(mContext);
    }
    
    // 复制文件的方法
	public static String copy(Context myContext, String ASSETS_NAME,
			String savePath, String saveName) {

		// The target path is savePath plus "/" plus saveName; mkdir creates only the last
		// directory level.
		String filename = savePath + "/" + saveName;
		File dir = new File(savePath);
		if (!dir.exists()) {
			dir.mkdir();
		}
		try {

				// An existing file is kept as is, so the asset is copied only once.
				if (!(new File(filename)).exists()) {
					InputStream is = myContext.getResources().getAssets()
							.open(ASSETS_NAME);
					FileOutputStream fos = new FileOutputStream(filename);
					byte[] buffer = new byte[7168];
					int count = 0;
					// Copies in chunks of up to 7168 bytes until read returns -1 at end of stream.
					while ((count = is.read(buffer)) > 0) {
						fos.write(buffer, 0, count);
					}
					fos.close();
					is.close();
				}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// The path is returned even when an exception stopped the copy, so the file may be missing
		// or partly written.
		return filename;
	}

	// 调用复制文件的方法
	public String testCopy(Context context) {
		String name = "ic_launcher.png";
		String path = context.getFilesDir().getAbsolutePath();
		
		return copy(context, name, path, name);
	}
    
    
}
