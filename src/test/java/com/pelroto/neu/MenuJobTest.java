/*
 * Logs in, opens MainActivity's popup menu and follows its history and settings items, and also
 * covers the phone-binding screen, all against the stub server. openMenuItem does the login as
 * user 1, builds the main screen, taps the menu button and then a popup entry, and leaves the
 * screen in main for the test to inspect. Each test seeds stub data before opening the screen,
 * then checks views, toasts, and what the server or LoginConfig now hold.
 */
package com.pelroto.neu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelroto.neu.tools.MyListView;
import com.pelroto.neu.utils.Constants;
import com.pelroto.neu.utils.LoginConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** Jobs 10 and 11: the check-in history and the settings panel, reached from the menu. */
public class MenuJobTest extends AppTestBase {

	/**
	 * Set by openMenuItem; the tests read views from it only after that call.
	 */
	private MainActivity main;

	private void openMenuItem(int button) throws Exception {
		loggedIn("1");
		main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.menu).performClick();
		// The popup is looked up through the application shadow, since the menu button shows it
		// outside the activity's view tree.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(button).performClick();
	}

	@Test
	public void historyListsEachDayWithItsRecords() throws Exception {
		// Three records of user 1 with the current time all fall on one day, so the history shows
		// one day row holding three records.
		for (int i = 1; i <= 3; i++) {
			api.records.put(new JSONObject().put("id", "" + i).put("areaname", "一楼大厅").put("name", "zhangsan")
					.put("area_ibeacon_id", "1").put("area_id", "1").put("create_time", System.currentTimeMillis() / 1000)
					.put("company_id", "1").put("user_id", "1"));
		}
		openMenuItem(R.id.popupwindow_result);
		ListView list = main.findViewById(R.id.list_view);
		waitFor(() -> list.getVisibility() == View.VISIBLE);
		assertEquals("考勤记录", ((TextView) main.findViewById(R.id.header_text)).getText().toString());
		View day = list.getAdapter().getView(0, null, list);
		MyListView records = day.findViewById(R.id.list_view);
		assertEquals(3, records.getAdapter().getCount());
		// The day row is measured at a fixed width of 480 so that the nested list gets a measured
		// height.
		day.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		View row = records.getAdapter().getView(0, null, records);
		row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		// The nested MyListView must measure at least three row heights, so every record of the
		// day shows without scrolling inside the row.
		assertTrue(records.getMeasuredHeight() >= 3 * row.getMeasuredHeight());
	}

	@Test
	public void emptyHistoryShowsTheEmptyText() throws Exception {
		openMenuItem(R.id.popupwindow_result);
		waitFor(() -> main.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		// With no records the empty text shows and the list stays gone.
		assertEquals(View.GONE, main.findViewById(R.id.list_view).getVisibility());
	}

	@Test
	public void settingsChangePasswordRefusesMismatchThenChangesIt() throws Exception {
		openMenuItem(R.id.popupwindow_setting);
		assertEquals(View.VISIBLE, main.findViewById(R.id.body_setting).getVisibility());
		main.findViewById(R.id.layout1).performClick();
		// The password screen is built from the intent the settings entry started.
		SettingsModifyPassActivity modify = Robolectric
				.buildActivity(SettingsModifyPassActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((EditText) modify.findViewById(R.id.mobilePhone)).setText("123456");
		((EditText) modify.findViewById(R.id.usercode)).setText("abcdef");
		((EditText) modify.findViewById(R.id.password)).setText("abcdeg");
		modify.findViewById(R.id.reg_btn).performClick();
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		((EditText) modify.findViewById(R.id.password)).setText("abcdef");
		modify.findViewById(R.id.reg_btn).performClick();
		waitFor(modify::isFinishing);
		assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
		// The server must now hold the new password for user 1.
		assertEquals("abcdef", ApiServer.find(api.users, "id", "1").getString("password"));
	}

	@Test
	public void settingsFeedbackReachesTheServer() throws Exception {
		openMenuItem(R.id.popupwindow_setting);
		main.findViewById(R.id.layout2).performClick();
		SettingsCommentActivity comment = Robolectric
				.buildActivity(SettingsCommentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The views are looked up through the window's decor view, where the send button and the
		// text field are found.
		comment.getWindow().getDecorView().findViewById(R.id.send).performClick();
		assertEquals("请输入内容哦，亲", ShadowToast.getTextOfLatestToast());
		((EditText) comment.getWindow().getDecorView().findViewById(R.id.jindumsg)).setText(" 打卡很方便 ");
		comment.getWindow().getDecorView().findViewById(R.id.send).performClick();
		waitFor(() -> "感谢您的支持，反馈成功".equals(ShadowToast.getTextOfLatestToast()));
		// The surrounding spaces are trimmed before the content reaches the server.
		assertEquals("打卡很方便", api.feedback.getJSONObject(0).getString("content"));
	}

	@Test
	public void settingsPhoneBindsANumberWithTheSmsCode() throws Exception {
		// Index 1 of the stub users is the account with id "2"; giving it this phone's device id
		// lets it log in here.
		api.users.getJSONObject(1).put("deviceid", DEVICE_ID);
		loggedIn("2");
		ShowPhoneNumActivity show = Robolectric.setupActivity(ShowPhoneNumActivity.class);
		TextView text = show.findViewById(R.id.icontext);
		assertEquals("您尚未绑定手机号", text.getText().toString());
		show.findViewById(R.id.reg_btn).performClick();
		Intent bindIntent = shadowOf(show).getNextStartedActivityForResult().intent;
		BindPhoneNumActivity bind = Robolectric.buildActivity(BindPhoneNumActivity.class, bindIntent).setup().get();
		bind.findViewById(R.id.code_btn).performClick();
		// Asking for a code without a number, or submitting with empty fields, is refused by a
		// toast before any request.
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		bind.findViewById(R.id.reg_btn).performClick();
		assertEquals("请输入所有信息!", ShadowToast.getTextOfLatestToast());
		((EditText) bind.findViewById(R.id.mobilePhone)).setText("13612345678");
		bind.findViewById(R.id.code_btn).performClick();
		waitFor(() -> api.codes.containsKey("13612345678"));
		((EditText) bind.findViewById(R.id.usercode)).setText(api.codes.get("13612345678"));
		bind.findViewById(R.id.reg_btn).performClick();
		waitFor(bind::isFinishing);
		// The bound number is stored in LoginConfig as soon as the bind succeeds.
		assertEquals("13612345678", LoginConfig.getInstance().getPhoneNum());
		// The result is handed back by hand, and the showing screen refreshes its text from it.
		shadowOf(show).receiveResult(bindIntent, Activity.RESULT_OK, shadowOf(bind).getResultIntent());
		assertEquals("您的手机号：13612345678", text.getText().toString());
	}

	@Test
	public void logoutKeepsTheAccountNamesAndReturnsToLogin() throws Exception {
		openMenuItem(R.id.popupwindow_setting);
		main.findViewById(R.id.layout3).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle() runs the logout work the confirm button posted before the stored config is read.
		idle();
		LoginConfig config = LoginConfig.getInstance();
		// Reloading from preferences checks what was saved, not only the in-memory singleton.
		config.loadConfig(app, Constants.LOGIN_CONFIG);
		assertTrue(config.isLogout());
		assertEquals("zhangsan", config.getUsername());
		assertEquals("lanhai", config.getUserarea());
		assertEquals(DEVICE_ID, config.getDeviceid());
		assertEquals("fda50697-a4e7-4fb7-afcf-c6eb07647825", config.getUuid());
		// Logout clears the user id and password but keeps the names, device id and beacon UUID
		// needed for the next login.
		assertEquals("", config.getUser_id());
		assertEquals("", config.getPassword());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
