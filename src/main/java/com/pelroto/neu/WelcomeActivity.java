/*
 * Splash screen that checks the device before moving on. It needs a ready SIM, a non-empty value
 * from PhoneInfo.getMainCardIMSI and a connected active network. If any check fails, a dialog
 * closes the login screen and this activity. If all pass, a two-second animation acts as a timer,
 * then redirectTo opens MainActivity when the stored login flag is set. The activity finishes
 * itself in both cases.
 */
package com.pelroto.neu;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.pelroto.neu.utils.Constants;
import com.pelroto.neu.utils.DialogHelper;
import com.pelroto.neu.utils.LoginConfig;
import com.pelroto.neu.utils.PhoneInfo;

public class WelcomeActivity extends Activity {
	private Context mContext;

	private AlphaAnimation start_anima;
	/**
	 * Static, so the last network snapshot and the cached ConnectivityManager are shared by every
	 * instance of this activity.
	 */
	private static NetworkInfo mNetworkInfo;
	private static ConnectivityManager connManager;
	private View view;
	private LoginConfig loginConfig = LoginConfig.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window rejects the title feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

		mContext = this;
		// Loads the stored login state before redirectTo reads isLogin two seconds later.
		loginConfig.loadConfig(this, Constants.LOGIN_CONFIG);
		view = View.inflate(this, R.layout.activity_welcome, null);
		setContentView(view);
		initView();
	}

	private void initView() {
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		// Fetched once per process, because the field is static; later instances reuse it.
		if (connManager == null) {
			connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		// Re-read on each launch so the connection check reflects the current network.
		mNetworkInfo = connManager.getActiveNetworkInfo();
		// 设备接入
		String operatorStr = PhoneInfo.getMainCardIMSI(mContext);
		// Checks run in order (SIM ready, then a non-empty card value, then a connected network);
		// initData is reached only when all three pass.
		if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			if (operatorStr == null || "".equals(operatorStr)) {
				exitDialog();
			} else {
				if (mNetworkInfo == null || !mNetworkInfo.isConnected()) {
					exitDialog();
				} else {
					initData();
				}
				tm.getNetworkType();
			}
		} else {
			exitDialog();
		}

	}

	private void exitDialog() {
		DialogHelper
				.Alert(mContext, "设备异常", "亲，您的手机SIM卡或网络状态异常，请确认后重新登录", "确认",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Instance() can be null when no login screen exists, so finish is
								// guarded.
								if (LoginActivity.Instance() != null) {
									LoginActivity.Instance().finish();
								}
								finish();
							}

						});
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		System.out.println("asdf initdata");
		// Alpha goes from 1.0 to 1.0, so the view never changes; the 2000 ms animation only delays
		// the redirect.
		start_anima = new AlphaAnimation(1.0f, 1.0f);
		start_anima.setDuration(2000);
		view.startAnimation(start_anima);
		start_anima.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				redirectTo();
			}
		});
	}

	private void redirectTo() {
		// When not logged in, no new activity is started and this one just finishes.
		if (loginConfig.isLogin()) {
			Intent intent = new Intent(getApplicationContext(),
					MainActivity.class);
			startActivity(intent);

			if (LoginActivity.Instance() != null) {
				LoginActivity.Instance().finish();
			}

		}
		finish();
	}

	/**
	 * Starts at 0, so the first back press always gives a gap above 2000 and shows the toast.
	 */
	private long exit_time;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		// Menu is consumed, because ret stays true.
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_BACK:
			long current_time = System.currentTimeMillis();
			// With a first press at t=10000, a press at 11500 (gap 1500) finishes; a press at
			// 12500 (gap 2500) shows the toast again and resets the timer.
			if (current_time - exit_time > 2000) {
				Toast.makeText(mContext, "再按一次退出", Toast.LENGTH_SHORT).show();
				exit_time = current_time;
			} else {
				this.finish();
			}
			break;

		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}
	
	
	
}
