/*
 * Checks nothing. It launches LoginActivity against the server that AppTestBase starts, prints the
 * server address and the login credentials, then prints the view tree with one line per view,
 * indented two spaces per level.
 */
package com.jc.nfccard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jc.nfccard.stub.MobileServiceStub;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start: `mvn -q test -Dtest=StartApp` opens LoginActivity against the stand-ins and prints its screen. */
public class StartApp extends AppTestBase {

	@Test
	public void start() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		// nfccard.server was set by MobileServiceStub.start in AppTestBase's @Before.
		System.out.println("server stand-in: " + System.getProperty("nfccard.server") + " (user name = master card number, password "
				+ MobileServiceStub.PASSWORD + ")");
		print(activity.findViewById(android.R.id.content), "");
	}

	private static void print(View view, String indent) {
		String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		// EditText is a TextView, so input fields print both their text and their hint.
		String hint = view instanceof TextView && ((TextView) view).getHint() != null ? " hint \"" + ((TextView) view).getHint() + "\"" : "";
		String checked = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [x]" : " [ ]") : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text + hint + checked);
		// Children are printed depth-first in layout order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
