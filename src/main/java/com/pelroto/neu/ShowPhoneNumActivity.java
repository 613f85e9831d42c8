/*
 * Shows whether a phone number is bound to the account and opens BindPhoneNumActivity to bind one.
 * onResume picks the icon and text from the phone number in LoginConfig. onActivityResult, for
 * request code 5 with RESULT_OK, shows the "mobilePhone" extra returned by the binding screen. The
 * handleMessage and onClick methods from the implemented interfaces do nothing.
 */
package com.pelroto.neu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelroto.neu.utils.Constants;
import com.pelroto.neu.utils.LoginConfig;

public class ShowPhoneNumActivity extends Activity implements Handler.Callback,View.OnClickListener {

	/**
	 * Pairs the launch of the binding screen with its result in onActivityResult.
	 */
	private static final int BIND_PHONE_REQUEST_CODE = 5;
	private Context mContext;
	private TextView back;
	private TextView icontext;
	private TextView reg_btn;
	private ImageView icon;
	private LoginConfig loginConfig = LoginConfig.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showphonenum);
		mContext = this;
		this.loginConfig.loadConfig(mContext, Constants.LOGIN_CONFIG);
		
		this.back = (TextView) findViewById(R.id.back);
		this.icontext = (TextView) findViewById(R.id.icontext);
		this.reg_btn = (TextView) findViewById(R.id.reg_btn);
		this.icon = (ImageView) findViewById(R.id.icon);
		
		this.back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ShowPhoneNumActivity.this.finish();
			}
		});
		
		this.reg_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, BindPhoneNumActivity.class);
				Bundle bundle = new Bundle();
				intent.putExtras(bundle);
				startActivityForResult(intent, BIND_PHONE_REQUEST_CODE);// open the phone binding screen
			}
		});
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only an exactly empty number counts as unbound; null takes the bound branch. Android
		// calls onActivityResult before onResume, so after a return from binding this runs last
		// and replaces the text set there with whatever LoginConfig holds.
		if("".equals(this.loginConfig.getPhoneNum())){
			this.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.phonenobind));
			this.icontext.setText("\u60a8\u5c1a\u672a\u7ed1\u5b9a\u624b\u673a\u53f7"+this.loginConfig.getPhoneNum());
		}else{
			this.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.phonebind));
			this.icontext.setText("\u60a8\u7684\u624b\u673a\u53f7\uff1a"+this.loginConfig.getPhoneNum());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case BIND_PHONE_REQUEST_CODE:			// show the newly bound phone number
			if (resultCode == RESULT_OK) {
				// Reads the returned number from the result intent's extras under "mobilePhone".
				Bundle bundle = data.getExtras();
				this.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.phonebind));
				this.icontext.setText("\u60a8\u7684\u624b\u673a\u53f7\uff1a"+bundle.getString("mobilePhone"));
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}
	
}
