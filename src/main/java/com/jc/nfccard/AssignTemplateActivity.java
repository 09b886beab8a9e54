/*
 * Lets an operator pick an assignment template from the server and authorize the assignment with a
 * main card tap. onCreate calls loadTemplates, which lists the templates. A row click stores its
 * id in CardManager2.templateId, fetches a random number and sets mode to MainCardAuth. The next
 * tag reaches onNewIntent through foreground dispatch and is passed to
 * CardManager.internalAuthMac; on success capitalAssign sends the request and mode returns to MSG.
 * Request parameters come from static CardManager2 fields filled by the login screen and by these
 * steps.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.jc.xnfc.card.CardManager;
import com.jc.nfccard.data.CardManager2;
import com.jc.nfccard.net.HttpRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssignTemplateActivity extends Activity implements View.OnClickListener{

	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;
	private Resources resources;
	private Button button;
	HttpRequester client = new HttpRequester();
	String response;
    private ProgressDialog progressDialog;
    /**
     * Decides what a tag tap does: only MainCardAuth runs card authorization, and MSG ignores
     * taps.
     */
    AssignMode mode;
    private static enum AssignMode {
        MainCardAuth, MSG
    }

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.resources = this.getResources();
		CardManager2.accountNo = null;
		setContentView(R.layout.template);
		// Runs a server request before the NFC setup below, and finishes this activity if the
		// request fails.
		loadTemplates();

        this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        this.pendingIntent =
            PendingIntent.getActivity(this, 0,
                new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        // mode is still null at this point, so the launch intent passes through onNewIntent with
        // no card action; it becomes MSG only afterwards.
        onNewIntent(this.getIntent());
        mode = AssignMode.MSG;

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

        if (this.nfcAdapter != null) {
            // While this activity is in the foreground, tags matching CardManager's filters come
            // back here and arrive in onNewIntent.
            this.nfcAdapter.enableForegroundDispatch(
                this, this.pendingIntent, CardManager.FILTERS, CardManager.TECHLISTS);
        }

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// 通过返回键退出软件按钮。
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		}
		return false;
	}

    protected void onNewIntent(Intent intent) {
    	Parcelable tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    	// Acts only after a template row was clicked and a random number was fetched in the click
    	// handler.
    	if(mode==AssignMode.MainCardAuth)
    		try {
				CardManager2.accountNo =null;	
				CardManager2.accountNo = CardManager2.sha1Hex(CardManager2.randomNum+CardManager2.userName+CardManager2.templateId);
				// A null tag leaves accountNo null and skips the request; any exception, including
				// a non-numeric user name or template id in capitalAssign, is only printed.
				CardManager2.accountNo = tag != null ? CardManager.internalAuthMac(tag, this.resources,null) : null;
	            if (tag != null && CardManager2.accountNo != null) {
	            	capitalAssign(CardManager2.mac1);
	            	// Back to MSG, so later taps do nothing until another template is chosen.
	            	mode = AssignMode.MSG;
	            }
			} catch (Exception e) {
				e.printStackTrace();
			}
    }
    

    @Override
    public void onClick(View v) {
    	
    }
    
    /**
     * Sends the assignment for the chosen template. userName and templateId must parse as long
     * values, or NumberFormatException reaches the caller. A reply containing "_error" is shown as
     * a failure, and any other reply as a success.
     */
    public void capitalAssign(String mac){
    	
    	String _request = "capitalAssgin?ps=["
				+Long.parseLong(CardManager2.userName)+","
				+Long.parseLong(CardManager2.templateId)+","
				+mac+","
				+CardManager2.randomNum+","
				+CardManager2.sessionId+"]";
    	
    	// Closes the card prompt opened by the row click before the request dialog appears.
    	this.progressDialog.cancel();
    	showProgress("发送请求...");
    	
		response = client.requestService(_request);

		this.progressDialog.cancel();
		if(!response.contains("_error")){
			showAlert("分配成功", response);
		}else {
			showAlert("分配失败", response);
		}
    }
    
	/**
	 * Requests the template list for the logged-in user and binds each entry's id and name to a
	 * list row; userName must parse as a long, and the method always returns null.
	 */
	public String loadTemplates() {
		List<Map<String, String>> list = new ArrayList();
		List<String> templates = new ArrayList();
		showProgress("下载分配模板...");
		String _request = "getTemplate?ps=[" + Long.parseLong(CardManager2.userName)
				+ "," + CardManager2.sessionId + "]";
		response = client.requestService(_request);
		this.progressDialog.cancel();
		if (!response.contains("_error")) {
			list = CardManager2.parseCardList(response);

		} else {
			showAlert("下载模板失败:", response);
			// finish() does not end this method, so the empty list is still bound below.
			finish();
		}
		for (Map<String, String> item : list) {
			Log.i("selectItem",
					"mode id:" + item.get("id") + "mode name:"
							+ item.get("name"));
		}
		ListView listView = (ListView) findViewById(R.id.listView);
		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.list,
				new String[] { "id", "name" }, new int[] { R.id.id, R.id.name });

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view, int position,long id){
			HashMap<String,String> item=(HashMap<String,String>)listView.getItemAtPosition(position);
			String itemId=item.get("id");
			String itemModel=item.get("name");
			Toast.makeText(getApplicationContext(),"你选择了"+"第"+position+"个"+"，模板ID："+itemId+" 模板名:"+itemModel, Toast.LENGTH_SHORT).show();
			CardManager2.templateId = itemId;
			showProgress("请读主卡授权...");
            mode = AssignMode.MainCardAuth;
			
			String _request = "createRandom?ps=["+CardManager2.sessionId+"]";
			response = client.requestService(_request);
			// A reply containing "_error", or one of two characters or fewer, holds no usable
			// number, so mode is reset and taps are ignored again.
			if(response.contains("_error")||response.length()<=2){
				progressDialog.cancel();
				mode = AssignMode.MSG;
				showAlert("分配失败", "无法获得唯一随机数,请重试!"+response);
			}else{
				// Drops the first and last character of the reply, so a 10-character reply keeps
				// its middle 8.
				CardManager2.randomNum = response.substring(1, response.length()-1); 
			}			
			}
		});

		return null;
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
