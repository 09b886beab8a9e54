/*
 * Robolectric tests of LoginActivity covering credential prefill, login against MobileServiceStub,
 * filling the user name from a tapped card, the back-key warning and each menu button's target.
 * AppTestBase resets the cards, clears CardManager2.sessionId and starts a new server before every
 * test.
 */
package com.jc.nfccard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jc.nfccard.data.CardManager2;
import com.jc.nfccard.stub.MobileServiceStub;
import com.jc.nfccard.stub.ShadowCardIsoDep;
import com.jc.nfccard.stub.StubCards;
import com.jc.xnfc.card.CardManager;
import com.jc.xnfc.detail.DetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

	/**
	 * The tests assume LoginActivity keeps its saved credentials in this private preferences file.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyUserInfo", Context.MODE_PRIVATE);
	}

	private static String text(LoginActivity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void job1_savedCredentialsShownOnlyWhenTicked() {
		// commit writes synchronously, so the values are in place before setupActivity runs
		// onCreate.
		prefs().edit().putBoolean("isSave", true).putString("userName", "1000000000000001")
				.putString("userPassword", "secret").commit();
		LoginActivity saved = Robolectric.setupActivity(LoginActivity.class);
		assertEquals("1000000000000001", text(saved, R.id.userName_input));
		assertEquals("secret", text(saved, R.id.password_input));
		assertTrue(((CheckBox) saved.findViewById(R.id.is_save_auth)).isChecked());

		// Only the flag is cleared and the stored user name remains, so an empty field shows that
		// prefill depends on isSave.
		prefs().edit().putBoolean("isSave", false).commit();
		LoginActivity unticked = Robolectric.setupActivity(LoginActivity.class);
		assertEquals("", text(unticked, R.id.userName_input));
		assertFalse(((CheckBox) unticked.findViewById(R.id.is_save_auth)).isChecked());
	}

	@Test
	public void job2_rightPasswordOpensMenuAndSavesCredentials() {
		// A non-null button_fun8 shows the menu layout has replaced the login layout within the
		// same activity.
		LoginActivity activity = login(MobileServiceStub.PASSWORD, true);
		assertNotNull(activity.findViewById(R.id.button_fun8));
		assertNotNull(CardManager2.sessionId);
		assertTrue(prefs().getBoolean("isSave", false));
		assertEquals(StubCards.MASTER, prefs().getString("userName", null));
		assertEquals(MobileServiceStub.PASSWORD, prefs().getString("userPassword", null));

		// Logging in without ticking stores an empty user name rather than removing the key; the
		// test checks against a null default.
		login(MobileServiceStub.PASSWORD, false);
		assertFalse(prefs().getBoolean("isSave", true));
		assertEquals("", prefs().getString("userName", null));
	}

	@Test
	public void job2_wrongPasswordShowsLoginFailure() {
		// The alert shows the server's raw error JSON. The preference check shows credentials are
		// saved only after a successful login.
		LoginActivity activity = login("wrong", true);
		assertTrue(alertTitle().startsWith("登陆失败"));
		assertTrue(alertMessage().contains("_error"));
		assertNull(activity.findViewById(R.id.button_fun1));
		assertNull(CardManager2.sessionId);
		assertFalse(prefs().getBoolean("isSave", false));
	}

	@Test
	public void job3_tappedCardFillsUserName() {
		// The controller is kept so newIntent can deliver a tap, and the adapter check confirms
		// foreground dispatch used CardManager.TECHLISTS.
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity activity = controller.get();
		((EditText) activity.findViewById(R.id.password_input)).setText("old");
		assertArrayEquals(CardManager.TECHLISTS, shadowOf(NfcAdapter.getDefaultAdapter(activity)).getTechLists());

		// The tapped card's number fills the user name field, and the old password is cleared.
		controller.newIntent(ShadowCardIsoDep.tap(StubCards.SUB_A));
		assertEquals(StubCards.SUB_A, text(activity, R.id.userName_input));
		assertEquals("", text(activity, R.id.password_input));
	}

	@Test
	public void job4_firstBackPressWarnsAndStays() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNotNull(ShadowToast.getLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void job5_eachMenuButtonStartsItsScreen() {
		LoginActivity menu = login(MobileServiceStub.PASSWORD, false);
		// The two arrays run in parallel, and button_fun7 and button_fun8 both lead to
		// DetailActivity. getNextStartedActivity consumes each intent, so every click is checked
		// on its own.
		int[] buttons = {R.id.button_fun1, R.id.button_fun2, R.id.button_fun3, R.id.button_fun4,
				R.id.button_fun5, R.id.button_fun6, R.id.button_fun7, R.id.button_fun8};
		Class<?>[] screens = {FeatureOneActivity.class, BalanceQueryActivity.class, AssignTemplateActivity.class,
				CardAuthActivity.class, FeatureThreeActivity.class, MobilePayActivity.class,
				DetailActivity.class, DetailActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
