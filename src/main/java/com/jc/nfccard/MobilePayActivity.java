/*
 * Tops up a card's purse from the user's server account. A button click stores the amount and arms
 * the screen. The next IsoDep tag, delivered through foreground dispatch, disarms it and runs
 * load. load reads the card, starts the load on the card, has the server debit the account and
 * return MAC2, then finishes the load on the card. Values pass between these steps through
 * CardManager2's static fields, so the steps must run in this order.
 */
package com.jc.nfccard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;

import com.jc.xnfc.card.CardManager;
import com.jc.nfccard.data.CardManager2;
import com.jc.nfccard.net.HttpRequester;

public class MobilePayActivity extends Activity implements View.OnClickListener{

	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;
	private Resources resources;
	HttpRequester client = new HttpRequester();
	String response;
	private ProgressDialog progressDialog;
	/**
	 * Only a click sets this, and the first tag that follows clears it, so each click allows
	 * exactly one load attempt.
	 */
	private boolean armed;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.resources = this.getResources();
		setContentView(R.layout.mobilepay);
		findViewById(R.id.button1).setOnClickListener(this);
		this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		this.pendingIntent =
			PendingIntent.getActivity(this, 0,
				new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		// armed is still false at this point, so a tag in the launching intent is ignored and the
		// not-yet-created progressDialog is never touched.
		onNewIntent(this.getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (this.nfcAdapter != null) {
			this.nfcAdapter.enableForegroundDispatch(
				this, this.pendingIntent, CardManager.FILTERS, CardManager.TECHLISTS);
		}
	}

	protected void onNewIntent(Intent intent) {
		Parcelable tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag != null && armed) {
			armed = false;
			this.progressDialog.cancel();
			load(tag);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button1) {
			EditText amountInput = (EditText)findViewById(R.id.EditText02);
			// Appends two zeros to turn whole yuan into fen, so an input of "20" becomes "2000".
			CardManager2.amount = amountInput.getText().toString()+"00";
			// 终端号
			CardManager2.terminalId = CardManager2.defaultCardNo;
			armed = true;
			showProgress("请刷卡充值...");
		}
	}

	// 圈存: 卡初始化 -> 服务器mobilePay(校验MAC1, 扣账户, 返回MAC2) -> 卡圈存
	public void load(Parcelable tag) {
		if (CardManager.load(tag, this.resources) == null) {
			showAlert("充值失败", "读卡失败,请重试！");
			return;
		}
		// The read just above also stores CardManager2.cardNo, which the server request below
		// sends.
		String init = CardManager.initializeForLoad(tag, this.resources, Integer.parseInt(CardManager2.amount));
		if (init == null) {
			showAlert("充值失败", "圈存初始化失败,请重试！");
			return;
		}
		String _request = "mobilePay?ps=["
				+init+","
				+CardManager2.cardNo+","
				+CardManager2.amount+","
				+CardManager2.sessionId+"]";
		response = client.requestService(_request);
		// parseTransactionResponse is the only call between the server's answer and creditForLoad,
		// and creditForLoad reads CardManager2.serverTime and mac2, so both must hold this
		// transaction's values by then.
		if (response.contains("_error") || CardManager2.parseTransactionResponse(response, "balance") == null) {
			showAlert("充值失败", response);
			return;
		}
		if (CardManager.creditForLoad(tag, this.resources) == null) {
			showAlert("充值失败", "写卡失败,请重试！");
			return;
		}
		// Reads the card again so the success dialog shows the new purse balance; for example,
		// 12.00 plus a load of 20 shows 32.00.
		showAlert("充值成功", CardManager.load(tag, this.resources));
	}

	public String showProgress(String msg) {
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progressDialog.setTitle("提示");
		this.progressDialog.setMessage(msg);
		this.progressDialog.setIcon(R.drawable.alert_dialog_icon);
		this.progressDialog.setIndeterminate(false);
		this.progressDialog.setCancelable(true);
		this.progressDialog.show();

		CardManager2.playAudio(this, R.raw.alert);
		return null;
	}

	public void showAlert(String title,String msg) {
		new AlertDialog.Builder(this).setTitle(title)
				.setMessage(msg).show();
		CardManager2.playAudio(this, R.raw.deploy);
	}
}
