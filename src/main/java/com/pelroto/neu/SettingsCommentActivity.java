/*
 * Collects a feedback message and posts it, with the user id, to the message-save endpoint.
 * onCreate loads LoginConfig, reads the "progressId" extra and builds a white FrameLayout in code;
 * initView wires the back and send buttons on the inflated activity_comment layout and then adds
 * that layout to the frame. Send trims the text, starts a FeedTask with it and finishes the
 * activity at once, and the task's onPostExecute later shows a toast chosen by the HTTP status,
 * the JSON parse and the "status" value.
 */
package com.pelroto.neu;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelroto.neu.utils.Constants;
import com.pelroto.neu.utils.HttpUtil;
import com.pelroto.neu.utils.LoginConfig;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsCommentActivity extends Activity {

	Activity activity;
	
	private FrameLayout frame;
	private View view;
	private TextView title;
	private TextView back;
	private TextView send;
	private EditText jindumsg;
	private String progressId;
	private LoginConfig loginConfig = LoginConfig.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, because Android throws if a
		// window feature is requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity = this;
		this.loginConfig.loadConfig(activity, Constants.LOGIN_CONFIG);
		progressId = getIntent().getStringExtra("progressId");
		
		frame = new FrameLayout(this);
		frame.setBackgroundColor(activity.getResources().getColor(R.color.white));
		setContentView(frame);
		// Inflated with a null parent, so the layout root's params are not resolved against frame;
		// the view is attached in initView.
		view = LayoutInflater.from(activity).inflate(R.layout.activity_comment, null);
		initView(view);
	}

	private void initView(View view){
		title = (TextView) view.findViewById(R.id.title);
		back = (TextView) view.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		send = (TextView) view.findViewById(R.id.send);
		jindumsg = (EditText) view.findViewById(R.id.jindumsg);
		send.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The text is trimmed before the check, so input of only spaces counts as empty
				// and shows a toast instead of sending.
				if(!"".equals(jindumsg.getText().toString().trim())){
					new FeedTask().execute(jindumsg.getText().toString().trim());
					// The screen closes right after the task starts, without waiting for the
					// reply; the task keeps the activity reference for its toasts.
					finish();
				}else{
					Toast.makeText(activity, "\u8bf7\u8f93\u5165\u5185\u5bb9\u54e6\uff0c\u4eb2", Toast.LENGTH_SHORT).show();
				}
			}
		});
		frame.addView(view);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Returns the raw body of a 200 reply or null; the JSON is parsed on the UI thread in
	 * onPostExecute.
	 */
	private class FeedTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// build url
			String url = new StringBuilder(Constants.WOOLAILA_BASE_URL)
			.append("/index/messageSave")
			.toString();
			String auth = "?accessToken=";
			if(SettingsCommentActivity.this.loginConfig.getAccessToken()!=null&&!SettingsCommentActivity.this.loginConfig.getAccessToken().equals("")){
				url = new StringBuilder(url).append(auth).append(SettingsCommentActivity.this.loginConfig.getAccessToken()).toString();
			}
			HttpPost post = new HttpPost(url);
			// setup the form parameters
			List<NameValuePair> qparams = new ArrayList<NameValuePair>();
			// user_id comes from LoginConfig as loaded in onCreate, and content is the trimmed
			// message passed as params[0].
			qparams.add(new BasicNameValuePair("user_id", SettingsCommentActivity.this.loginConfig.getUser_id()));
			qparams.add(new BasicNameValuePair("content", params[0]));
			try {
				post.setEntity(new UrlEncodedFormEntity(qparams, "utf-8"));
				post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				HttpResponse response = HttpUtil.httpClient.execute(post);

				// For any non-200 status the entity is consumed to release the connection, and the
				// method falls through to return null.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return EntityUtils.toString(response.getEntity());
				}
				EntityUtils.consume(response.getEntity());
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// null covers both a non-200 reply and any exception in doInBackground, and it gets
			// the same toast as a "fail" status.
			if(result == null){
				Toast.makeText(activity, "\u53cd\u9988\u5931\u8d25\u4e86", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject resultJson = new JSONObject(result);
				// Only a parsed status other than "fail" gives the success toast. A "fail" status
				// gives the failure toast, and unparsable text falls to the catch.
				if(!("fail".equals(resultJson.getString("status")))){
					Toast.makeText(activity, "\u611f\u8c22\u60a8\u7684\u652f\u6301\uff0c\u53cd\u9988\u6210\u529f", Toast.LENGTH_SHORT).show();
					activity.finish();
				}else{
					Toast.makeText(activity, "\u53cd\u9988\u5931\u8d25\u4e86", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(activity, "\u53cd\u9988\u5931\u8d25\u4e86", Toast.LENGTH_SHORT).show();
			} 
		}
	}

}
