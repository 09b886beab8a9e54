/*
 * Shows the card number and purse balance of an ISO-DEP card tapped while this screen is in front,
 * in a single TextView that starts with a prompt. Foreground dispatch targets this activity with a
 * single-top intent, so taps arrive through onNewIntent. onCreate feeds in the launching intent
 * too, so a tag that started the screen is read at once.
 */
package com.jc.xnfc.detail;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.TextView;

import com.jc.xnfc.card.CardManager;

public class DetailActivity extends Activity {
	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;
	private TextView board;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.board = new TextView(this);
		this.board.setText("请刷卡...");
		setContentView(this.board);
		this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		this.pendingIntent =
			PendingIntent.getActivity(this, 0,
				new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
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

	@Override
	protected void onNewIntent(Intent intent) {
		Parcelable tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		String info = tag != null ? CardManager.load(tag, getResources()) : null;
		// A failed read keeps whatever text was shown before.
		if (info != null) {
			this.board.setText(info);
		}
	}
}
