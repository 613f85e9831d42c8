/*
 * Drives the login-side screens through Robolectric against the stub API server held in api, and
 * checks toasts, started intents and what the server or LoginConfig stored afterwards. Each test
 * builds its own screen: loginScreen() sets up LoginActivity and throws away the intent it starts
 * on creation, so later getNextStartedActivity() calls see only what the test's own clicks start.
 * logIn chains loginScreen, fill and a click on the login button. It then waits for the loading
 * dialog to close and returns the next screen's short class name or the latest toast, so one test
 * can walk through several server answers in a row. Tests that must get past login first open the
 * company's service with openService.
 */
package com.pelroto.neu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import com.pelroto.neu.utils.Constants;
import com.pelroto.neu.utils.LoginConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** Jobs 2 to 6: the company search, login, password recovery, domain application and device binding. */
public class LoginJobTest extends AppTestBase {

	/**
	 * The screen under test, set by loginScreen(); fill, logIn and findPassword read it, so
	 * loginScreen() must run before any of them.
	 */
	private LoginActivity login;

	/**
	 * Discarding the start-up intent here keeps it from being mistaken for the screen a login
	 * click opens.
	 */
	private LoginActivity loginScreen() {
		login = Robolectric.setupActivity(LoginActivity.class);
		shadowOf(login).getNextStartedActivity();
		return login;
	}

	/**
	 * Writes the fields exactly as given, so an empty string leaves a field empty and reaches the
	 * form's completeness check.
	 */
	private void fill(String domain, String username, String password) {
		((EditText) login.findViewById(R.id.userarea)).setText(domain);
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
	}

	/** Logs in and waits for the server's answer: a toast or the next screen. */
	private String logIn(String domain, String username, String password) throws Exception {
		loginScreen();
		fill(domain, username, password);
		login.findViewById(R.id.login_btn).performClick();
		// The click must raise a loading dialog; asserting it is showing before the wait keeps the
		// wait from passing at once on a dialog that never opened.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		waitFor(() -> !loading.isShowing());
		Intent next = shadowOf(login).getNextStartedActivity();
		// A started activity wins over a toast: success yields a name such as ".MainActivity" or
		// ".BindActivity", and a refusal yields the toast text, such as the wrong-password
		// message.
		return next != null ? next.getComponent().getShortClassName() : ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void searchTakesTheChosenCompanysDomainIntoTheForm() throws Exception {
		loginScreen();
		login.findViewById(R.id.search).performClick();
		// The search is started for a result, so its intent comes from the for-result queue and
		// the result is handed back to the login screen by hand with receiveResult further down.
		Intent searchIntent = shadowOf(login).getNextStartedActivityForResult().intent;
		SearchDomainActivity search = Robolectric.buildActivity(SearchDomainActivity.class, searchIntent).setup().get();
		EditText keyword = search.findViewById(R.id.companycode);
		search.findViewById(R.id.reg_btn).performClick();
		// An empty keyword and a one-character keyword are each answered by a toast; two
		// characters are the shortest keyword that searches.
		assertEquals("请输入企业关键字", ShadowToast.getTextOfLatestToast());
		keyword.setText("青");
		search.findViewById(R.id.reg_btn).performClick();
		assertEquals("企业关键字过短，无法查询", ShadowToast.getTextOfLatestToast());
		keyword.setText("青山");
		search.findViewById(R.id.reg_btn).performClick();
		ListView list = search.findViewById(R.id.list_view);
		waitFor(() -> list.getAdapter() != null);
		// Exactly one company in the stub data matches 青山, and clicking its row must end the
		// search with RESULT_OK.
		assertEquals(1, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		shadowOf(login).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		// The chosen company's domain, qingshan, lands in the form's domain field.
		assertEquals("qingshan", ((EditText) login.findViewById(R.id.userarea)).getText().toString());
	}

	@Test
	public void aSearchWithoutResultsClearsTheRowsOfTheLastOne() throws Exception {
		SearchDomainActivity search = Robolectric.setupActivity(SearchDomainActivity.class);
		EditText keyword = search.findViewById(R.id.companycode);
		ListView list = search.findViewById(R.id.list_view);
		keyword.setText("青山");
		search.findViewById(R.id.reg_btn).performClick();
		// The first search fills one row, so the second search has a stale row to clear.
		waitFor(() -> list.getChildCount() == 1);
		keyword.setText("白云物流");
		search.findViewById(R.id.reg_btn).performClick();
		waitFor(() -> list.getAdapter().getCount() == 0);
		// idle() lets the list lay out again after its adapter empties, so the child count
		// reflects the new, empty result rather than the row from the first search.
		idle();
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void loginOfAnOpenCompanyStoresTheAccountAndAsksToBindTheDevice() throws Exception {
		// Without an open service the server refuses the login with the not-opened message, as the
		// first assertion of loginAnswersOfTheServer shows.
		openService("1");
		assertEquals(".BindActivity", logIn("lanhai", "zhangsan", "123456"));
		LoginConfig config = LoginConfig.getInstance();
		// The password must not be written to the login preferences file, while the user id,
		// device id and logged-in flag are.
		assertFalse(app.getSharedPreferences(Constants.LOGIN_CONFIG, Context.MODE_PRIVATE).contains("password"));
		assertEquals("1", config.getUser_id());
		assertEquals(DEVICE_ID, config.getDeviceid());
		assertTrue(config.isLogin());
	}

	@Test
	public void withoutAPhoneDeviceIdTheHashedFallbackIsSent() throws Exception {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(null);
		logIn("lanhai", "zhangsan", "123456");
		// With the telephony id set to null the app still sends a deviceid, which must be 32
		// lowercase hex digits.
		assertTrue(api.received.get(0).get("deviceid").matches("[0-9a-f]{32}"));
	}

	@Test
	public void loginAnswersOfTheServer() throws Exception {
		// The answers are checked in order on one stub: service closed, wrong password, unknown
		// user, disabled account, then a bound device, another company's user bound elsewhere, an
		// incomplete form and an error status.
		assertEquals("非常抱歉，您的企业未开通打卡服务或者该服务已过期，给您带来不变，敬请谅解", logIn("lanhai", "zhangsan", "123456"));
		openService("1");
		assertEquals("用户密码错误，请确认后重试", logIn("lanhai", "zhangsan", "000000"));
		assertEquals("您的帐号不存在，请联系管理员", logIn("lanhai", "nobody", "123456"));
		assertEquals("您的帐号已被停用，请联系管理员", logIn("lanhai", "wangwu", "111111"));
		// Giving user 1 this phone's device id turns the bind prompt of an unbound account into
		// direct entry to MainActivity.
		ApiServer.find(api.users, "id", "1").put("deviceid", DEVICE_ID);
		assertEquals(".MainActivity", logIn("lanhai", "zhangsan", "123456"));
		openService("2");
		assertEquals("您的帐号已在其他设备绑定，如需更换到当前手机，请联系管理员", logIn("qingshan", "zhaoliu", "222222"));
		loginScreen();
		fill("", "zhangsan", "123456");
		login.findViewById(R.id.login_btn).performClick();
		// An empty domain is refused by a toast on the click itself, with no loading dialog to
		// wait for.
		assertEquals("请确认账号信息是否填写完整！", ShadowToast.getTextOfLatestToast());
		// Paths under /old get an error status from the stub, which the app reports as an abnormal
		// server answer.
		Constants.WOOLAILA_BASE_URL = api.url() + "/old";
		assertEquals("服务器响应异常，请稍后再试！", logIn("lanhai", "zhangsan", "123456"));
	}

	@Test
	public void loginOnAnotherDeviceChangesTheDeviceWhenConfirmed() throws Exception {
		openService("1");
		logIn("lanhai", "lisi", "654321");
		// User 2 is bound to another device in company 1, so login asks whether to make this phone
		// the check-in device instead of entering.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("亲，您愿意用该手机作为打卡设备吗？", shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "更换成功！".equals(ShadowToast.getTextOfLatestToast()));
		// Confirming rewrites the stored device id on the server to this phone's before
		// MainActivity opens.
		assertEquals(DEVICE_ID, ApiServer.find(api.users, "id", "2").getString("deviceid"));
		assertEquals(".MainActivity", shadowOf(login).getNextStartedActivity().getComponent().getShortClassName());
	}

	/**
	 * Taps the recover-password button and confirms the dialog it raises; loginScreen() must have
	 * run first.
	 */
	private void findPassword() {
		login.findViewById(R.id.findpwd_btn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void findPasswordWithoutAPhoneBindsOneWithTheSmsCodeThenSendsANewPassword() throws Exception {
		openService("1");
		ApiServer.find(api.users, "id", "2").put("deviceid", DEVICE_ID);
		LoginConfig config = LoginConfig.getInstance();
		// The form is never filled here, so the recovery request depends on the domain and device
		// id seeded into LoginConfig.
		config.loadConfig(app, Constants.LOGIN_CONFIG);
		config.setUserarea("lanhai");
		config.setDeviceid(DEVICE_ID);
		loginScreen();
		findPassword();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent bindIntent = shadowOf(login).getNextStartedActivity();
		// User 2 has no phone number yet, so the first recovery attempt opens the phone-binding
		// screen instead of resetting anything.
		assertEquals(".BindPhoneNumActivity", bindIntent.getComponent().getShortClassName());
		BindPhoneNumActivity bind = Robolectric.buildActivity(BindPhoneNumActivity.class, bindIntent).setup().get();
		((EditText) bind.findViewById(R.id.mobilePhone)).setText("13612345678");
		bind.findViewById(R.id.code_btn).performClick();
		waitFor(() -> api.codes.containsKey("13612345678"));
		EditText code = bind.findViewById(R.id.usercode);
		// Appending a digit gives a code that cannot equal the one the stub issued, so the bind
		// must fail and the screen must stay open.
		code.setText(api.codes.get("13612345678") + "0");
		bind.findViewById(R.id.reg_btn).performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(bind.isFinishing());
		code.setText(api.codes.get("13612345678"));
		bind.findViewById(R.id.reg_btn).performClick();
		waitFor(bind::isFinishing);
		// With the phone now bound, the same recovery steps reset the password.
		findPassword();
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("密码修改成功"));
		// The toast quotes the last four digits of the bound number, 5678 of 13612345678.
		assertEquals("密码修改成功，新密码已发送到您尾号5678的手机中，请注意查收", ShadowToast.getTextOfLatestToast());
		// Logging in with the password the server now holds proves the reset replaced it.
		assertEquals(".MainActivity", logIn("lanhai", "lisi", ApiServer.find(api.users, "id", "2").getString("password")));
	}

	@Test
	public void applyForADomainShowsTheNewDomain() throws Exception {
		loginScreen();
		login.findViewById(R.id.signin_btn).performClick();
		GetDomainActivity apply = Robolectric
				.buildActivity(GetDomainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		apply.findViewById(R.id.reg_btn).performClick();
		// An empty company name is refused by a toast before any request.
		assertEquals("请输入企业名称", ShadowToast.getTextOfLatestToast());
		((EditText) apply.findViewById(R.id.companycode)).setText("白云物流");
		apply.findViewById(R.id.reg_btn).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
		// The domain is assigned by the stub; the dialog must quote the same domain that is stored
		// with the new company's name.
		assertEquals("您的企业域为：qy3，开通打卡服务后即可用它登录", shadowOf(done).getMessage());
		assertEquals("白云物流", ApiServer.find(api.companies, "domain", "qy3").getString("name"));
	}

	@Test
	public void bindThisPhoneAsTheCheckInDevice() throws Exception {
		loggedIn("1");
		// Clearing user 1's device id on the server gives the bind something to do.
		ApiServer.find(api.users, "id", "1").put("deviceid", "");
		BindActivity bind = Robolectric.setupActivity(BindActivity.class);
		bind.findViewById(R.id.btn_layout).performClick();
		waitFor(bind::isFinishing);
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		assertEquals(DEVICE_ID, ApiServer.find(api.users, "id", "1").getString("deviceid"));
		// A successful bind finishes this screen, confirms with a toast and goes on to
		// MainActivity.
		assertEquals(".MainActivity", shadowOf(bind).getNextStartedActivity().getComponent().getShortClassName());
	}
}
