package com.jc.nfccard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jc.nfccard.data.CardManager2;
import com.jc.nfccard.stub.MobileServiceStub;
import com.jc.nfccard.stub.StubCards;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

/** Starts the server and card stand-ins afresh, with NFC on, and drives the app as its user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected MobileServiceStub server;

	@Before
	public void startStandIns() throws IOException {
		// CardManager2 fields and the card states are static, so each test resets them to keep
		// earlier tests from leaking in.
		StubCards.reset();
		CardManager2.sessionId = null;
		// start points the nfccard.server property at a fresh free port.
		server = MobileServiceStub.start();
		// NFC must be reported present; otherwise getDefaultAdapter gives null and the screens
		// skip foreground dispatch.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Fills the login screen with the master card's number and this password and presses the login button. */
	protected static LoginActivity login(String password, boolean save) {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		((EditText) activity.findViewById(R.id.userName_input)).setText(StubCards.MASTER);
		((EditText) activity.findViewById(R.id.password_input)).setText(password);
		((CheckBox) activity.findViewById(R.id.is_save_auth)).setChecked(save);
		activity.findViewById(R.id.loginbutton).performClick();
		return activity;
	}

	/** Logs in and opens the screen behind a menu button, as the menu starts it. */
	protected static <T extends Activity> ActivityController<T> open(int button, Class<T> screen) {
		// Logs in unticked, so the saved-credentials preferences are not written.
		LoginActivity menu = login(MobileServiceStub.PASSWORD, false);
		menu.findViewById(button).performClick();
		// The menu's own intent is reused, so any extras it carries reach the screen.
		Intent started = shadowOf(menu).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup();
	}

	protected static String alertTitle() {
		// String.valueOf turns a missing title into "null" instead of throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	protected static String alertMessage() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
