/*
 * Opens each menu screen through AppTestBase.open, taps cards with ShadowCardIsoDep.tap, and
 * checks the alert plus server or card balances. The server starts with capital 100000 fen,
 * SUB_A's account at 3000 and SUB_B's at 0.
 */
package com.jc.nfccard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jc.nfccard.stub.ShadowCardIsoDep;
import com.jc.nfccard.stub.StubCards;
import com.jc.xnfc.detail.DetailActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class MenuScreensTest extends AppTestBase {

	@Test
	public void job6_templateAssignedUnderMasterCard() {
		ActivityController<AssignTemplateActivity> screen = open(R.id.button_fun3, AssignTemplateActivity.class);
		ListView templates = (ListView) screen.get().findViewById(R.id.listView);
		assertEquals(2, templates.getAdapter().getCount());

		// Both templates credit SUB_B, so SUB_B still holding 0 shows that a non-master card's tap
		// assigned nothing.
		templates.performItemClick(null, 1, 1);
		screen.newIntent(ShadowCardIsoDep.tap(StubCards.SUB_A));
		assertEquals("分配失败", alertTitle());
		assertEquals(0, server.accountBalance(StubCards.SUB_B));

		templates.performItemClick(null, 0, 0);
		// Template at position 0: SUB_A goes from 3000 + 20000 to 23000, SUB_B to 30000, and
		// capital from 100000 − 50000 to 50000.
		screen.newIntent(ShadowCardIsoDep.tap(StubCards.MASTER));
		assertEquals("分配成功", alertTitle());
		assertEquals(23000, server.accountBalance(StubCards.SUB_A));
		assertEquals(30000, server.accountBalance(StubCards.SUB_B));
		assertEquals(50000, server.capital());
	}

	@Test
	public void job7_oneCardAssignedUnderMasterCard() {
		ActivityController<CardAuthActivity> screen = open(R.id.button_fun4, CardAuthActivity.class);
		screen.newIntent(ShadowCardIsoDep.tap(StubCards.SUB_A));
		assertEquals(StubCards.SUB_A, ((EditText) screen.get().findViewById(R.id.EditText01)).getText().toString());
		((EditText) screen.get().findViewById(R.id.EditText02)).setText("50");

		// Authorising with a sub card fails, and SUB_A's account stays at 3000.
		screen.get().findViewById(R.id.button1).performClick();
		screen.newIntent(ShadowCardIsoDep.tap(StubCards.SUB_B));
		assertEquals("授权失败,请重试！", alertMessage());
		assertEquals(3000, server.accountBalance(StubCards.SUB_A));

		// With the master card, 50 becomes 5000 fen: SUB_A goes from 3000 to 8000, and capital
		// from 100000 to 95000.
		screen.get().findViewById(R.id.button1).performClick();
		screen.newIntent(ShadowCardIsoDep.tap(StubCards.MASTER));
		assertEquals("分配成功", alertTitle());
		assertEquals(8000, server.accountBalance(StubCards.SUB_A));
		assertEquals(95000, server.capital());
	}

	@Test
	public void job8_balancesOfAccountAndCardsShown() {
		// This screen only shows a dialog, so the checks read the latest alert: capital 100000,
		// loyalty 2300, and SUB_A with account 3000 and card 1200.
		open(R.id.button_fun2, BalanceQueryActivity.class);
		assertEquals("资金账户:", alertTitle());
		String shown = alertMessage();
		assertTrue(shown, shown.startsWith("总金额:100000\n总积分:2300"));
		assertTrue(shown, shown.contains("卡号:" + StubCards.SUB_A + "\n账户余额:3000\n卡内余额:1200"));
		assertTrue(shown, shown.contains("卡号:" + StubCards.SUB_B));
	}

	@Test
	public void job9_mobilePayLoadsTheCard() {
		ActivityController<MobilePayActivity> screen = open(R.id.button_fun6, MobilePayActivity.class);
		EditText amount = (EditText) screen.get().findViewById(R.id.EditText02);

		// 50 becomes 5000 fen, which is more than SUB_A's 3000 account, so the server refuses and
		// neither the purse nor the account changes.
		amount.setText("50");
		screen.get().findViewById(R.id.button1).performClick();
		screen.newIntent(ShadowCardIsoDep.tap(StubCards.SUB_A));
		assertEquals("充值失败", alertTitle());
		assertEquals(1200, StubCards.card(StubCards.SUB_A).purse());
		assertEquals(3000, server.accountBalance(StubCards.SUB_A));

		// 20 becomes 2000 fen: the purse goes from 1200 to 3200, shown as 32.00, and the account
		// from 3000 to 1000.
		amount.setText("20");
		screen.get().findViewById(R.id.button1).performClick();
		screen.newIntent(ShadowCardIsoDep.tap(StubCards.SUB_A));
		assertEquals("充值成功", alertTitle());
		assertTrue(alertMessage(), alertMessage().contains("32.00"));
		assertEquals(3200, StubCards.card(StubCards.SUB_A).purse());
		assertEquals(1000, server.accountBalance(StubCards.SUB_A));
	}

	@Test
	public void job10_tappedCardDetailsShown() {
		ActivityController<DetailActivity> screen = open(R.id.button_fun7, DetailActivity.class);
		screen.newIntent(ShadowCardIsoDep.tap(StubCards.MASTER));
		// DetailActivity's only view is the TextView set as its content, so it is the first child
		// of android.R.id.content; the master card's 5000 fen shows as 50.00.
		String shown = ((TextView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
		assertEquals("卡号:" + StubCards.MASTER + "\n余额:50.00元", shown);
	}
}
