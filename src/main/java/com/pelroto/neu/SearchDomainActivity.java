/*
 * Lets the user search companies by keyword and hand the chosen row's domain back to the screen
 * that launched this one. A click on reg_btn checks the text in companycode and starts a FeedTask,
 * which posts the keyword to the company-list endpoint off the main thread and adds the stored
 * access token when there is one. On the UI thread, onPostExecute refills the shared mDomainList
 * from the reply's "data" array and attaches a CompanyAdapter over that same list. Tapping a row
 * stores its domain under "companyname" in the launching intent, sets RESULT_OK and finishes.
 * LoginConfig is loaded in onCreate before any task can run, because each task reads the token
 * from it.
 */
package com.pelroto.neu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelroto.neu.bean.BeaconListItemBean;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchDomainActivity extends Activity {

	private CompanyAdapter mCompanyAdapter;
	/**
	 * Owned by the activity and handed by reference to each CompanyAdapter, so clearing or filling
	 * it changes what an attached adapter shows without building a new adapter.
	 */
	private ArrayList<BeaconListItemBean> mDomainList = new ArrayList<BeaconListItemBean>();
	private Context mContext;
	private Activity mActivity;
	private TextView back;
	private TextView reg_btn;
	private EditText companycode;
	private ListView list_view;
	private String domainStr;
	private LoginConfig loginConfig = LoginConfig.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchdomain);
		mContext = this;
		mActivity = this;
		// Loaded before the click listeners are wired, so every FeedTask reads its token from a
		// filled config.
		this.loginConfig.loadConfig(this, Constants.LOGIN_CONFIG);
		
		this.back = (TextView) findViewById(R.id.back);
		this.reg_btn = (TextView) findViewById(R.id.reg_btn);
		this.companycode = (EditText) findViewById(R.id.companycode);
		this.list_view = (ListView) findViewById(R.id.list_view);
		
		this.back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SearchDomainActivity.this.finish();
			}
		});
		
		this.reg_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// check that a keyword of at least two characters was entered
				if(SearchDomainActivity.this.companycode.getText()==null||
						"".equals(SearchDomainActivity.this.companycode.getText().toString())){
					// An empty field only shows a toast and sends no request.
					Toast.makeText(SearchDomainActivity.this.getBaseContext(), "\u8bf7\u8f93\u5165\u4f01\u4e1a\u5173\u952e\u5b57", Toast.LENGTH_SHORT).show();
				}else if(SearchDomainActivity.this.companycode.getText().length()>=2){
					// Each valid click starts its own task, and no reference to earlier tasks is
					// kept.
					new FeedTask().execute(SearchDomainActivity.this.companycode.getText().toString());
				}else{
					Toast.makeText(SearchDomainActivity.this.getBaseContext(), "\u4f01\u4e1a\u5173\u952e\u5b57\u8fc7\u77ed\uff0c\u65e0\u6cd5\u67e5\u8be2", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Takes the keyword as params[0] and returns the parsed reply, or null on any failure, for
	 * onPostExecute to handle on the UI thread.
	 */
	private class FeedTask extends AsyncTask<String, Void, JSONObject> {
		
		private String method;
		
		@Override
		protected JSONObject doInBackground(String... params) {
			// build url
			String url = new StringBuilder(Constants.WOOLAILA_BASE_URL)
			.append("/Company/getList")
			.toString();
			String auth = "?accessToken=";
			// The token is added as a query parameter only when it is non-null and non-empty: a
			// token "abc" gives ".../Company/getList?accessToken=abc", otherwise the bare path is
			// used.
			if(SearchDomainActivity.this.loginConfig.getAccessToken()!=null&&!SearchDomainActivity.this.loginConfig.getAccessToken().equals("")){
				url = new StringBuilder(url).append(auth).append(SearchDomainActivity.this.loginConfig.getAccessToken()).toString();
			}
			HttpPost post = new HttpPost(url);
			// setup the form parameters
			List<NameValuePair> qparams = new ArrayList<NameValuePair>();
			// The keyword goes in the body, form-encoded as UTF-8, and the header set below
			// declares the same charset.
			qparams.add(new BasicNameValuePair("keyword",params[0]));
			try {
				post.setEntity(new UrlEncodedFormEntity(qparams, "utf-8"));
				post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				HttpResponse response = HttpUtil.httpClient.execute(post);

				// Only a 200 body is parsed; for any other status the entity is consumed to
				// release the connection, and null is returned.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String result = EntityUtils.toString(response.getEntity());
					System.out.println("getcompanyList " + result);
					// A body that is not a JSON object throws here, is caught by the generic
					// handler, and yields null.
					return new JSONObject(result);
				}
				EntityUtils.consume(response.getEntity());
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch(Exception e){
				e.printStackTrace();
			}
			// Reached for a non-200 status or any thrown exception; onPostExecute treats both as a
			// failed request.
			return null;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				// The old results are cleared before the null check, so a failed search still
				// empties the backing list of any adapter already set, which is told of it.
				mDomainList.clear();
				if (mCompanyAdapter != null) {
					mCompanyAdapter.notifyDataSetChanged();
				}
				
				if(result == null){
					Toast.makeText(mContext, "\u8bf7\u6c42\u4f01\u4e1a\u57df\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
					return;
				}
				// getString throws JSONException when "status" is absent, which leads to the catch
				// below; any present value other than "fail" counts as success.
				if(!("fail".equals(result.getString("status")))){
					JSONArray feedArr = result.getJSONArray("data");
	                for (int i = 0; i < feedArr.length(); i++) {
	                	JSONObject feed = (JSONObject)feedArr.get(i);
	                	// Each object in "data" becomes one row, in array order.
	                	mDomainList.add(new BeaconListItemBean(feed,0,""));
	                }
	                // A new adapter is set only when there are results. On an empty result the
	                // previous adapter stays attached and shows its shared list, now empty.
	                if(mDomainList.size()>0){
	                	mCompanyAdapter = new CompanyAdapter(mDomainList);
						list_view.setAdapter(mCompanyAdapter);
	                }
				}else{
					Toast.makeText(mContext, "\u83b7\u53d6\u4f01\u4e1a\u57df\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(mContext, "\u8bf7\u6c42\u4f01\u4e1a\u57df\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
			}
		}

	}
	
	/**
	 * Binds a list of beans to rows of domain_search_result_item, each showing a company name and
	 * domain.
	 */
	public class CompanyAdapter extends BaseAdapter {
		List<BeaconListItemBean> companyList;
		Activity activity;
		LayoutInflater inflater = null;
		int num=0;

		public CompanyAdapter(List<BeaconListItemBean> list) {
			this.companyList = list;
			inflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {

			int count = 0;

			// A null list gives zero rows rather than an exception.
			if (null != companyList) {
				count = companyList.size();
			}

			return count;
		}

		@Override
		public Object getItem(int position) {
			Object object = null;

			// Gives null for a null or empty list; otherwise get(position) throws for a position
			// outside the list.
			if (null != companyList && companyList.size() != 0) {
				object = companyList.get(position);
			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, so ids are not tied to a company and change when the
			// list is refilled.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			// New rows are inflated and their children looked up once; recycled rows take the same
			// holder back from their tag.
			if(convertView==null){
				convertView = inflater.inflate(R.layout.domain_search_result_item,null);
				mHolder = new ViewHolder();
				mHolder.result_info_item_layout = (LinearLayout) convertView.findViewById(R.id.result_info_item_layout);
				mHolder.company_name = (TextView)convertView.findViewById(R.id.company_name);
				mHolder.company_domain = (TextView)convertView.findViewById(R.id.company_domain);
				
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder)convertView.getTag();
			}
			
			final BeaconListItemBean companyInfoBean = companyList.get(position);
			mHolder.company_name.setText(companyInfoBean.getName());
			mHolder.company_domain.setText(companyInfoBean.getDomain());
			// The listener is set again on every bind, so a recycled row acts on the bean it now
			// shows, not on the one it first showed.
			mHolder.result_info_item_layout.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// The intent that started this activity is reused as the result, so its
					// existing extras go back along with "companyname".
					Intent returnCompany = SearchDomainActivity.this.getIntent();
		            Bundle bundle = new Bundle();
		            bundle.putString("companyname", companyInfoBean.getDomain());
		            returnCompany.putExtras(bundle);
		            // setResult has to come before finish for the caller's onActivityResult to
		            // receive RESULT_OK with this intent.
		            SearchDomainActivity.this.mActivity.setResult(RESULT_OK, returnCompany);
		            SearchDomainActivity.this.finish();
				}
				
			});
			return convertView;
		}
		
		class ViewHolder{
			LinearLayout result_info_item_layout;
			TextView company_name;
			TextView company_domain;
		}
		
	}
	
}
