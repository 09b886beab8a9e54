/*
 * Requests the logged-in user's balances when the screen opens, using CardManager2's user name and
 * session id, and shows them in a dialog; no layout is set.
 */
package com.jc.nfccard;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.jc.nfccard.data.CardManager2;
import com.jc.nfccard.net.HttpRequester;

public class BalanceQueryActivity extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String _request = "getBalance?ps=[" + CardManager2.userName + "," + CardManager2.sessionId + "]";
		String response = new HttpRequester().requestService(_request);
		// Any response containing "_error" counts as a refusal; a null from formatBalanceInfo also
		// leads to the failure alert, which then shows the raw response.
		String balanceInfo = response.contains("_error") ? null : CardManager2.formatBalanceInfo(response, "balance");
		if (balanceInfo != null) {
			CardManager2.showBalanceDialog(balanceInfo, this);
		} else {
			showAlert("查询失败", response);
		}
	}

	public void showAlert(String title,String msg) {
		new AlertDialog.Builder(this).setTitle(title)
				.setMessage(msg).show();
		CardManager2.playAudio(this, R.raw.deploy);
	}
}
