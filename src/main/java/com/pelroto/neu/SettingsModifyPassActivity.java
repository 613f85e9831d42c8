/*
 * Changes the password of the user held in LoginConfig. A click on reg_btn requires all three
 * fields to be filled and usercode to equal password after trimming. It then runs a FeedTask with
 * the text of the mobilePhone field and the untrimmed password text. The task posts user_id,
 * oldpassword and newpassword to the reset-password endpoint and yields the parsed 200 reply or
 * null. onPostExecute shows a failure toast for null or "fail", and otherwise a success toast
 * followed by finish.
 */
package com.pelroto.neu;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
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

public class SettingsModifyPassActivity extends Activity {

	private Context mContext;
	private TextView back;
	private TextView reg_btn;
	private EditText username;
	private EditText usercode;
	private EditText password;
	private LoginConfig loginConfig = LoginConfig.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifypass);
		mContext = this;
		this.loginConfig.loadConfig(this, Constants.LOGIN_CONFIG);
		
		this.back = (TextView) findViewById(R.id.back);
		this.reg_btn = (TextView) findViewById(R.id.reg_btn);
		// The field held as username is the view with id mobilePhone; its text is sent as
		// params[0], which becomes oldpassword.
		this.username = (EditText) findViewById(R.id.mobilePhone);
		this.usercode = (EditText) findViewById(R.id.usercode);
		this.password = (EditText) findViewById(R.id.password);
		
		this.back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SettingsModifyPassActivity.this.finish();
			}
		});
		
		this.reg_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// check if all information exists!
				if(SettingsModifyPassActivity.this.username.getText()==null||
						SettingsModifyPassActivity.this.usercode.getText()==null||
						SettingsModifyPassActivity.this.password.getText()==null||
						"".equals(SettingsModifyPassActivity.this.username.getText().toString())||
						"".equals(SettingsModifyPassActivity.this.usercode.getText().toString())||
						"".equals(SettingsModifyPassActivity.this.password.getText().toString())){
					Toast.makeText(SettingsModifyPassActivity.this.getBaseContext(), "\u8bf7\u8f93\u5165\u6240\u6709\u4fe1\u606f!", Toast.LENGTH_SHORT).show();
					return;
				}else{
					// check password is equal!
					if(SettingsModifyPassActivity.this.usercode.getText().toString().trim().equals(SettingsModifyPassActivity.this.password.getText().toString().trim())){
						// Argument order matters: index 0 is posted as oldpassword and index 1 as
						// newpassword.
						new FeedTask().execute(SettingsModifyPassActivity.this.username.getText().toString(),SettingsModifyPassActivity.this.password.getText().toString());
					}else{
						Toast.makeText(SettingsModifyPassActivity.this.getBaseContext(), "\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u4e00\u81f4", Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
private class FeedTask extends AsyncTask<String, Void, JSONObject> {
		
		private String method;
		
		@Override
		protected JSONObject doInBackground(String... params) {
			// build url
			String url = new StringBuilder(Constants.WOOLAILA_BASE_URL)
			.append("/index/resetPassword")
			.toString();
			String auth = "?accessToken=";
			// The token is appended as a query parameter only when it is non-null and non-empty;
			// otherwise the bare path is posted.
			if(SettingsModifyPassActivity.this.loginConfig.getAccessToken()!=null&&!SettingsModifyPassActivity.this.loginConfig.getAccessToken().equals("")){
				url = new StringBuilder(url).append(auth).append(SettingsModifyPassActivity.this.loginConfig.getAccessToken()).toString();
			}
			HttpPost post = new HttpPost(url);
			// setup the form parameters
			List<NameValuePair> qparams = new ArrayList<NameValuePair>();
			qparams.add(new BasicNameValuePair("user_id", SettingsModifyPassActivity.this.loginConfig.getUser_id()));
			qparams.add(new BasicNameValuePair("oldpassword", params[0]));
			qparams.add(new BasicNameValuePair("newpassword", params[1]));
			try {
				post.setEntity(new UrlEncodedFormEntity(qparams, "utf-8"));
				post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				HttpResponse response = HttpUtil.httpClient.execute(post);

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// A body that is not a JSON object throws, is caught by the generic handler
					// below, and leads to null.
					return new JSONObject(EntityUtils.toString(response.getEntity()));
				}
				// Consuming the entity for a non-200 reply releases the connection before null is
				// returned.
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
		protected void onPostExecute(JSONObject result) {
			try {
				// The null test comes first so that getString is never called on null; a missing
				// "status" throws and reaches the catch, which shows the same failure toast.
				if(result == null || ("fail".equals(result.getString("status")))){
					Toast.makeText(mContext, "\u4fee\u6539\u5bc6\u7801\u5931\u8d25", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(mContext, "\u4fee\u6539\u6210\u529f\uff01", Toast.LENGTH_SHORT).show();
					// finish runs only on success, so after a failure the screen stays open with
					// the fields filled in for another try.
					SettingsModifyPassActivity.this.finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(mContext, "\u4fee\u6539\u5bc6\u7801\u5931\u8d25", Toast.LENGTH_SHORT).show();
			}
		}

	}
}
