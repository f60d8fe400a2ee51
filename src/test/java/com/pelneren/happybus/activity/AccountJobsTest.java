package com.pelneren.happybus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelneren.happybus.AppHost;
import com.pelneren.happybus.R;
import com.pelneren.happybus.StubServer;
import com.pelneren.happybus.system.AcountManager;
import com.pelneren.happybus.system.AcountManager.Login_State;
import com.pelneren.happybus.system.Settings;
import com.pelneren.util.StringHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The account jobs (J2–J6, J8) from the screens the app opens them on, against the stand-in
 * server. The test plays the phone: the network (AppHost) and the SMS that brings the code.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	static final String USER = "13800000009", PASSWORD = "secret09";
	static final long DAY = 86400;
	Application app;

	@Before
	public void setUp() throws Exception {
		app = AppHost.phone();
		Settings.getInstans().setIsUsed(app);
	}


	// ---------------------------------------------------------------- the jobs

	/** J2: from the home page's new-user offer: code by SMS, register, then logged in. */
	@Test
	public void registerFromHomeWithSmsCodeThenLogsIn() throws Exception {
		MainActivity main = launchHome();
		main.findViewById(R.id.id_new_user).performClick();
		RegisterActivity reg = next(main, RegisterActivity.class);
		text(reg, R.id.res_num, USER);
		TextView getCode = reg.findViewById(R.id.res_getVCode);
		getCode.performClick();
		AppHost.until(() -> toasts().contains("验证码已发送，10分钟内有效！"));
		assertFalse(getCode.isEnabled());
		assertTrue(getCode.getText().toString().endsWith("s后重新获取"));

		sms((String) StubServer.call("lastSms", USER));
		assertEquals(StubServer.lastVcode(USER), ((EditText) reg.findViewById(R.id.res_vCode)).getText().toString());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("获取验证码", getCode.getText().toString());
		assertTrue(getCode.isEnabled());

		text(reg, R.id.res_pwd1, PASSWORD);
		text(reg, R.id.res_pwd2, PASSWORD);
		reg.findViewById(R.id.res_res).performClick();
		AppHost.until(reg::isFinishing);
		LoginActivity login = next(reg, LoginActivity.class);
		AppHost.until(login::isFinishing);
		assertEquals(Login_State.LOGIN_YES, AcountManager.getInstance().getLoginState());
		assertEquals(USER, AcountManager.getInstance().getAcountNum());
	}

	/** J3: the login screen from home; the account is stored for the next start. */
	@Test
	public void loginFromHomeStoresAccount() throws Exception {
		StubServer.addAccount(USER, StringHelper.getMD5Key(PASSWORD));
		MainActivity main = launchHome();
		main.findViewById(R.id.id_have_register).performClick();
		LoginActivity login = next(main, LoginActivity.class);
		text(login, R.id.login_num, USER);
		text(login, R.id.login_password, PASSWORD);
		login.findViewById(R.id.login).performClick();
		AppHost.until(() -> toasts().contains("登录成功"));
		assertTrue(login.isFinishing());
		assertEquals(Login_State.LOGIN_YES, AcountManager.getInstance().getLoginState());
		String stored = app.getSharedPreferences("AcountManager_Current", 0).getString("AcountManager_Current_Acount", null);
		assertNotNull(stored);
		assertNotEquals(USER, stored);

		AppHost.newProcess();
		assertEquals(Login_State.LOGIN_NO, AcountManager.getInstance().getLoginState());
		assertEquals(USER, AcountManager.getInstance().getAccount().acountNum);
		assertEquals(PASSWORD, AcountManager.getInstance().getAccount().password);
	}

	/** J4: a stored account logs in by itself at start, fetching a new token for an aged one. */
	@Test
	public void storedAccountLogsInAtStartWithNewTokenWhenAged() throws Exception {
		storeAccount();
		AppHost.newProcess();
		StubServer.advanceClock(31 * DAY * 1000);
		int from = StubServer.requests().size();
		launchHome();
		AppHost.until(() -> AcountManager.getInstance().getAccount().networkEndDate != null);
		assertEquals(Login_State.LOGIN_YES, AcountManager.getInstance().getLoginState());
		List<String> r = StubServer.requests().subList(from, StubServer.requests().size());
		int stale = r.indexOf("POST /courser/invoke login,account");
		assertTrue(r.toString(), stale >= 0 && r.indexOf("POST /passport/invoke get_token") > stale);
	}

	/** J4: offline at start, the stored account logs in once the network connects. */
	@Test
	public void storedAccountLogsInWhenNetworkConnects() throws Exception {
		storeAccount();
		AppHost.network(ConnectivityManager.TYPE_WIFI, false);
		AppHost.network(ConnectivityManager.TYPE_MOBILE, false);
		launchHome();
		assertEquals(Login_State.LOGIN_NO, AcountManager.getInstance().getLoginState());

		AppHost.network(ConnectivityManager.TYPE_WIFI, true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(
				ConnectivityManager.EXTRA_NETWORK_INFO,
				((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).getActiveNetworkInfo()));
		AppHost.until(() -> AcountManager.getInstance().getLoginState() == Login_State.LOGIN_YES);
	}

	/** J4: a session the server has aged out is renewed by logging in again with the stored token. */
	@Test
	public void staleSessionLogsInAgain() throws Exception {
		storeAccount();
		String session = AcountManager.getInstance().getSession();
		StubServer.advanceClock(3 * 3600 * 1000);
		int from = StubServer.requests().size();
		AcountManager.getInstance().requestAcountInfo();
		AppHost.until(() -> AcountManager.getInstance().getSession() != null
				&& !session.equals(AcountManager.getInstance().getSession()));
		List<String> r = StubServer.requests();
		assertEquals(List.of("POST /courser/invoke account", "POST /courser/invoke login,account"), r.subList(from, r.size()));
		assertEquals(Login_State.LOGIN_YES, AcountManager.getInstance().getLoginState());
	}

	/** J4: a stored account the server no longer knows fails to log in; home offers 登录, which tries again. */
	@Test
	public void failedLoginOffersLoginOnHome() throws Exception {
		storeAccount();
		AppHost.newProcess();
		StubServer.reset();
		MainActivity main = launchHome();
		TextView login = (TextView) main.findViewById(R.id.id_home_info_button_right);
		AppHost.until(() -> app.getString(R.string.home_button_login).equals(login.getText().toString()));
		assertEquals(app.getString(R.string.home_login_please),
				((TextView) main.findViewById(R.id.id_home_info_content)).getText().toString());
		int from = StubServer.requests().size();
		login.performClick();
		AppHost.until(() -> StubServer.requests().size() > from);
	}

	/** J5: the home page shows the days left, rounded up, the 4G flow line and no "not logged in" flag. */
	@Test
	public void homeShowsDaysLeftAndFlow() throws Exception {
		storeAccount();
		StubServer.setInternetTime(USER, 2 * DAY + 3600);
		AppHost.newProcess();
		MainActivity main = launchHome();
		AppHost.until(() -> ((TextView) main.findViewById(R.id.id_home_days)).getText().toString().equals("3天"));
		assertTrue(((TextView) main.findViewById(R.id.id_home_flow)).getText().toString().startsWith("剩余4G流量："));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.id_home_login_flag).getVisibility());
	}

	/** J6 from settings: code by SMS, new password; the stored password follows and logs in again. */
	@Test
	public void resetPasswordFromSettings() throws Exception {
		storeAccount();
		AppHost.newProcess();
		MainActivity main = launchHome();
		AppHost.until(() -> AcountManager.getInstance().getAccount().networkEndDate != null);
		main.findViewById(R.id.id_home_setting).performClick();
		SettingActivity settings = next(main, SettingActivity.class);
		settings.findViewById(R.id.setting_psw_reset).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		ResetPasswordActivity reset = next(settings, ResetPasswordActivity.class);
		assertEquals(USER, ((EditText) reset.findViewById(R.id.res_num)).getText().toString());
		reset.findViewById(R.id.res_getVCode).performClick();
		AppHost.until(() -> StubServer.lastVcode(USER) != null);
		sms((String) StubServer.call("lastSms", USER));
		text(reset, R.id.res_pwd1, "newpass09");
		text(reset, R.id.res_pwd2, "newpass09");
		reset.findViewById(R.id.reset_reset).performClick();
		AppHost.until(reset::isFinishing);
		assertEquals("newpass09", AcountManager.getInstance().getAccount().password);

		// the server ended the old session and token; the next account request logs in with the new password
		AcountManager.getInstance().requestAcountInfo();
		AppHost.until(() -> StubServer.requests().contains("POST /passport/invoke get_token")
				&& AcountManager.getInstance().getLoginState() == Login_State.LOGIN_YES);
		AppHost.newProcess();
		assertEquals("newpass09", AcountManager.getInstance().getAccount().password);
	}

	/** J6 from the login screen: a wrong code is refused; the right one resets and logs in. */
	@Test
	public void resetPasswordFromLoginRefusesWrongCode() throws Exception {
		StubServer.addAccount(USER, StringHelper.getMD5Key(PASSWORD));
		MainActivity main = launchHome();
		main.findViewById(R.id.id_have_register).performClick();
		LoginActivity login = next(main, LoginActivity.class);
		login.findViewById(R.id.login_forgetPassword).performClick();
		Intent asked = shadowOf(login).peekNextStartedActivityForResult().intent;
		ResetPasswordActivity reset = next(login, ResetPasswordActivity.class);
		text(reset, R.id.res_num, USER);
		reset.findViewById(R.id.res_getVCode).performClick();
		AppHost.until(() -> StubServer.lastVcode(USER) != null);
		String code = StubServer.lastVcode(USER);
		text(reset, R.id.res_vCode, code.equals("0000") ? "1111" : "0000");
		text(reset, R.id.res_pwd1, "newpass09");
		text(reset, R.id.res_pwd2, "newpass09");
		reset.findViewById(R.id.reset_reset).performClick();
		AppHost.until(() -> toasts().contains("重置密码失败，验证码错误！"));
		assertFalse(reset.isFinishing());

		text(reset, R.id.res_vCode, code);
		reset.findViewById(R.id.reset_reset).performClick();
		AppHost.until(reset::isFinishing);
		shadowOf(login).receiveResult(asked, shadowOf(reset).getResultCode(), shadowOf(reset).getResultIntent());
		AppHost.until(login::isFinishing);
		assertEquals(Login_State.LOGIN_YES, AcountManager.getInstance().getLoginState());
		assertEquals("newpass09", AcountManager.getInstance().getAccount().password);
	}

	/** J8: log out from settings; the account is gone here and the session on the server. */
	@Test
	public void logoutFromSettingsEndsSession() throws Exception {
		storeAccount();
		MainActivity main = launchHome();
		main.findViewById(R.id.id_home_setting).performClick();
		SettingActivity settings = next(main, SettingActivity.class);
		String session = AcountManager.getInstance().getSession();
		View logout = settings.findViewById(R.id.setting_logout);
		AppHost.run(500);
		logout.requestRectangleOnScreen(new Rect(0, 0, logout.getWidth(), logout.getHeight()), true);
		assertTrue(AppHost.onScreen(logout));
		logout.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		AppHost.until(() -> StubServer.requests().contains("POST /courser/invoke logout"));
		// the logout request goes out before the handler thread clears the state
		AppHost.until(() -> AcountManager.getInstance().getLoginState() == Login_State.LOGIN_NONE);
		assertNull(app.getSharedPreferences("AcountManager_Current", 0).getString("AcountManager_Current_Acount", null));
		AppHost.until(() -> main.findViewById(R.id.id_home_login_flag).getVisibility() == View.VISIBLE);
		assertTrue(invoke(USER, session, "account").contains("\"error\":23"));
		AppHost.newProcess();
		assertNull(AcountManager.getInstance().getAccount());
	}

	// ---------------------------------------------------------------- mistakes the screens catch

	/** A malformed number or a short password is refused on screen, before any request. */
	@Test
	public void loginRefusesMalformedNumberAndShortPassword() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		text(login, R.id.login_num, "12345678901");
		text(login, R.id.login_password, PASSWORD);
		login.findViewById(R.id.login).performClick();
		assertEquals("请输入正确的手机号码！", lastToast());
		text(login, R.id.login_num, USER);
		text(login, R.id.login_password, "12345");
		login.findViewById(R.id.login).performClick();
		assertEquals("密码不少于六位！", lastToast());
		AppHost.run(300);
		assertTrue(StubServer.requests().toString(), StubServer.requests().isEmpty());
	}

	/** A wrong password shows the server's error and stores nothing. */
	@Test
	public void wrongPasswordShowsServerError() throws Exception {
		StubServer.addAccount(USER, StringHelper.getMD5Key(PASSWORD));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		text(login, R.id.login_num, USER);
		text(login, R.id.login_password, "wrong-pass");
		login.findViewById(R.id.login).performClick();
		AppHost.until(() -> toasts().contains("登录失败，密码错误！"));
		assertFalse(login.isFinishing());
		assertEquals(Login_State.LOGIN_NONE, AcountManager.getInstance().getLoginState());
		assertNull(app.getSharedPreferences("AcountManager_Current", 0).getString("AcountManager_Current_Acount", null));
	}

	// ---------------------------------------------------------------- helpers

	/** An account logged in and stored, as after J3. */
	void storeAccount() {
		StubServer.addAccount(USER, StringHelper.getMD5Key(PASSWORD));
		AcountManager.getInstance().login(USER, PASSWORD);
		AppHost.until(() -> AcountManager.getInstance().getLoginState() == Login_State.LOGIN_YES);
	}

	MainActivity launchHome() {
		MainActivity main = AppHost.launch(null).get();
		AppHost.run(2500);
		return main;
	}

	/** The activity the given one started last, created and resumed with that intent. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static void text(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** The phone receiving an SMS: a GSM deliver PDU in an SMS_RECEIVED broadcast. */
	void sms(String body) {
		com.android.internal.telephony.gsm.SmsMessage.SubmitPdu pdu = com.android.internal.telephony.gsm.SmsMessage
				.getDeliverPdu(null, "1065500000", body, System.currentTimeMillis());
		byte[] raw = new byte[pdu.encodedMessage.length + 1];	// no service centre address
		System.arraycopy(pdu.encodedMessage, 0, raw, 1, pdu.encodedMessage.length);
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] {raw}).putExtra("format", "3gpp"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> toasts() {
		List<String> texts = new ArrayList<>();
		for (Toast t : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getShownToasts()) {
			texts.add(((TextView) t.getView().findViewById(R.id.toast_text)).getText().toString());
		}
		return texts;
	}

	static String lastToast() {
		List<String> t = toasts();
		return t.isEmpty() ? null : t.get(t.size() - 1);
	}

	/** A courser invoke as a client with this user and session would send it; the reply's text. */
	static String invoke(String user, String session, String method) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.start() + "/courser/invoke").openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(("{\"user\":\"" + user + "\",\"session\":\"" + session + "\",\"invokes\":[{\"method\":\"" + method
					+ "\",\"version\":1}]}").getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			return b.toString("UTF-8");
		}
	}
}
