/*
 * Empty activity: creation only calls the base class, no layout is set, and clicks are ignored.
 */
package com.jc.nfccard;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class BlankActivity extends Activity implements View.OnClickListener{

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
    }
}
