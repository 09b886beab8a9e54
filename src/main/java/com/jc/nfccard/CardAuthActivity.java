/*
 * Reads a card number from an NFC tap, then sends a single-card assignment of a typed amount once
 * a main card authorizes it. mode starts as ReadCardAsn, in which taps fill the card number field.
 * The button stores the card number and amount in CardManager2, fetches a random number and moves
 * to MainCardAuth. The next tap runs CardManager.internalAuthMac, capitalAssignSingle sends the
 * request with CardManager2.mac1, and mode returns to ReadCardAsn.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jc.xnfc.card.CardManager;
import com.jc.nfccard.data.CardManager2;
import com.jc.nfccard.net.HttpRequester;

public class CardAuthActivity extends Activity implements View.OnClickListener{

	private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private Resources resources;
    private Button button;
    HttpRequester client = new HttpRequester();
    String response;
    private ProgressDialog progressDialog;
    /**
     * ReadCardAsn fills the card field on a tap, MainCardAuth authorizes and sends, and MSG is
     * held only while the request runs.
     */
    private CardMode mode;
    private static enum CardMode {
        MainCardAuth, ReadCardAsn, MSG
    }
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.resources = this.getResources();
        CardManager2.accountNo = null;
        // Set before the launch intent is handled, so a tag that started the activity is read as a
        // card number.
        this.mode = CardMode.ReadCardAsn;
        showView("");
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        this.pendingIntent =
            PendingIntent.getActivity(this, 0,
                new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        onNewIntent(this.getIntent());
        
        
        
    }
    
    /**
     * Ignores its argument; the button listener can only be attached after the layout is set.
     */
    private void showView(String s){
    	setContentView(R.layout.cardauth);
        
        button=(Button) findViewById(R.id.button1);
        
        button.setOnClickListener(CardAuthActivity.this);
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
    protected void onStop() {
        super.onStop();
    }

    protected void onNewIntent(Intent intent) {
    	Parcelable tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    	// Cleared on every delivery, so a tap in MSG mode leaves no account value behind.
    	CardManager2.accountNo =null;
    	if(this.mode==CardMode.ReadCardAsn){
    		CardManager2.accountNo = tag != null ? CardManager.load(tag, this.resources) : null;
            // Only a 16-character card number is copied into the field; any other read leaves the
            // field unchanged.
            if (tag != null && CardManager2.accountNo != null && CardManager2.cardNo.length()==16) {
            	EditText cardNoInput = (EditText)findViewById(R.id.EditText01);
				cardNoInput.setText(CardManager2.cardNo);
            }
    	}else if(mode==CardMode.MainCardAuth)
    		try {
				CardManager2.accountNo =null;
				CardManager2.accountNo = CardManager2.sha1Hex(CardManager2.randomNum+CardManager2.userName+CardManager2.cardNo);
				
				// If internalAuthMac returns null or throws, mode stays MainCardAuth and another
				// tap retries.
				CardManager2.accountNo = tag != null ? CardManager.internalAuthMac(tag, this.resources,null) : null;
	            if (tag != null && CardManager2.accountNo != null) {
	            	mode = CardMode.MSG;
	            	capitalAssignSingle(CardManager2.mac1);
	            	mode = CardMode.ReadCardAsn;
	            }
			} catch (Exception e) {
				e.printStackTrace();
			}
    }
    

    @Override
    public void onClick(View v) {
    	int id = v.getId();
        System.out.println(id);
        try{
        	switch (id) {  
            case R.id.button1: { 
            	EditText cardNoInput = (EditText)findViewById(R.id.EditText01);
				EditText amountInput = (EditText)findViewById(R.id.EditText02);
				
				CardManager2.cardNo = cardNoInput.getText().toString()	;
				// Appends two zeros to the typed amount, so "25" becomes "2500" and an empty field
				// becomes "00".
				CardManager2.amount = amountInput.getText().toString()+"00";
	 			    mode = CardMode.MainCardAuth	;
	            showProgress("请刷主卡授权...");
	            
				String _request = "createRandom?ps=["+CardManager2.sessionId+"]";
				response = client.requestService(_request);
				// A reply containing "_error", or one of two characters or fewer, holds no number,
				// so mode goes back to ReadCardAsn.
				if(response.contains("_error")||response.length()<=2){
					this.progressDialog.cancel();
					mode = CardMode.ReadCardAsn;
					showAlert("分配失败", "无法获得唯一随机数,请重试!"+response);
				}else{
					// Strips the reply's first and last character; for example, a 10-character
					// reply keeps its middle 8.
					CardManager2.randomNum = response.substring(1, response.length()-1);
				}
	            break;  
            }  
	        default:  
	            break;  
        	}  
        	
        }catch(Exception e){
        	e.printStackTrace();
        }
    }
    
    /**
     * Closes the authorization prompt, then sends the request only for a 48-character MAC. Any
     * other length is reported as a failed authorization and the server is not contacted.
     */
    public void capitalAssignSingle(String mac){
    	Log.v("mac", mac);
    	this.progressDialog.cancel();
    	if(mac.length()==48){
	    	String _request = "capitalAssginSingle?ps=["
					+CardManager2.userName+","
					+CardManager2.randomNum+","
					+CardManager2.cardNo+","
					+CardManager2.amount+","
					+mac+","
					+CardManager2.sessionId+"]";
	    	
			
	    	response = client.requestService(_request);
			if(!response.contains("_error")){
				showAlert("分配成功", response);
			}else {
				showAlert("分配失败", response);
			}
    	}else{
    		showAlert("分配失败", "授权失败,请重试！");
    	}
		
    }

    
    /**
     * Replaces progressDialog with a new spinner dialog that onClick and capitalAssignSingle later
     * cancel. It always returns null.
     */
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
