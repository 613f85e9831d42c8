/*
 * Builds ResultActivity either straight from the extras MainActivity sends or through real
 * check-ins, and checks the header, the rank texts and icon, today's list and the share button.
 * result() fixes one record and a share URL and varies rank, percent and dataStr; rank -1 with an
 * empty dataStr stands for a check-in within the interval. Texts are read through text(), which
 * assumes the id names a TextView.
 */
package com.pelroto.neu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroto.neu.bean.BeaconListItemBean;
import com.pelroto.neu.utils.LoginConfig;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** Job 9: the result screen after a check-in: too soon, today's list, or the ranking with its share. */
public class ResultJobTest extends AppTestBase {

	/** The extras MainActivity sends to the result screen. */
	private ResultActivity result(int rank, double percent, String dataStr) throws Exception {
		// The screen is built with user 1 logged in.
		loggedIn("1");
		ArrayList<BeaconListItemBean> records = new ArrayList<BeaconListItemBean>();
		// create_time is an epoch-seconds string, the form the list items are built from.
		records.add(new BeaconListItemBean(new JSONObject().put("areaname", "一楼大厅").put("create_time", "1700000000"), "data"));
		Intent intent = new Intent(app, ResultActivity.class);
		intent.putExtra("resultData", records);
		intent.putExtra("rank", rank);
		intent.putExtra("percent", percent);
		intent.putExtra("dataStr", dataStr);
		intent.putExtra("share_url", "https://share.example/1");
		intent.putExtra("num", records.size());
		return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
	}

	private static String text(ResultActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void rankingSharesItsTextThroughTheChooser() throws Exception {
		ResultActivity activity = result(0, 100, "时间:   09:00   地点:   一楼大厅\n");
		// Rank 0 gets the fastest-check-in slogan.
		assertEquals("一次高大上的秒杀..", text(activity, R.id.btn_text));
		activity.findViewById(R.id.btn_share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The share text turns rank 0 into first place and ends with the share URL on its own
		// line.
		assertEquals("我是今天第1个使用“我来啦”考勤的人，神奇的超越了全公司的员工，真汉子\nhttps://share.example/1",
				send.getStringExtra(Intent.EXTRA_TEXT));
		// The success toast is shown as soon as the chooser is started.
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void percentBands() throws Exception {
		// The percent is printed with one decimal, so 10 shows as 10.0; 10 is worded as below the
		// company, 85.5 as beyond it, and 60 shows a slogan in btn_text instead.
		assertEquals("低于全公司 10.0% 的员工", text(result(4, 10, "x"), R.id.btn_text1));
		assertEquals("带了三块表，非常准时", text(result(2, 60, "x"), R.id.btn_text));
		assertEquals("超越了全公司 85.5% 的员工", text(result(1, 85.5, "x"), R.id.btn_text1));
	}

	@Test
	public void tooSoonTellsTheIntervalAndCannotShare() throws Exception {
		loggedIn("1");
		// The interval shown in the too-soon text is the freq stored in LoginConfig, in minutes.
		LoginConfig.getInstance().setFreq(30);
		ResultActivity activity = result(-1, -1, "");
		assertEquals("打卡失败", text(activity, R.id.header_text));
		assertEquals("两次打卡间隔不能小于30分钟", text(activity, R.id.btn_text1));
		assertFalse(activity.findViewById(R.id.btn_share).isEnabled());
	}

	/**
	 * Taps check-in, waits for the started result intent and builds the result screen from it.
	 */
	private ResultActivity checkIn(MainActivity main) throws Exception {
		main.findViewById(R.id.btn_layout).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(ResultActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void firstCheckInOfTheDayShowsTheRankingAndALaterOneTodaysListWithoutSharing() throws Exception {
		// A freq of 0 lets two check-ins run back to back without the too-soon answer.
		ApiServer.find(api.companies, "id", "1").put("freq", 0);
		// Three other users of company 1 have already checked in today, so this check-in is not
		// the first; it must rank as below 40.0% with the top80 icon.
		for (int i = 5; i <= 7; i++) {
			api.users.put(new JSONObject().put("id", "" + i).put("company_id", "1"));
			api.records.put(new JSONObject().put("user_id", "" + i).put("company_id", "1")
					.put("create_time", System.currentTimeMillis() / 1000));
		}
		MainActivity main = startMain();
		rangeCycle(iBeacon(LANHAI_UUID, 10001, 1, null));
		ResultActivity ranking = checkIn(main);
		assertEquals("低于全公司 40.0% 的员工", text(ranking, R.id.btn_text1));
		ImageView icon = ranking.findViewById(R.id.btn_icon);
		assertEquals(R.drawable.top80, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertTrue(ranking.findViewById(R.id.btn_share).isShown());
		// A second check-in the same day shows today's list of both records and offers no share.
		ResultActivity today = checkIn(main);
		assertEquals("您今天已经打卡 2 次了", text(today, R.id.data_msg));
		ListView list = today.findViewById(R.id.list_view);
		assertEquals(2, list.getAdapter().getCount());
		TextView area = list.getAdapter().getView(0, null, list).findViewById(R.id.location_text);
		assertEquals("一楼大厅", area.getText().toString());
		// Today's date line starts with the word for today and then the weekday.
		assertTrue(text(today, R.id.date1).startsWith("今天-星期"));
		assertFalse(today.findViewById(R.id.btn_share).isShown());
	}
}
