/*
 * Logs an operator in and then turns into the main menu. The form can be prefilled from saved
 * preferences, or on an NFC tap with a 16-character card number as the user name. login sends the
 * typed name and password. When the reply yields CardManager2.sessionId, login saves or clears the
 * credentials and swaps the content view to the menu layout, whose eight buttons launch the other
 * screens through onClick. The user name and session id left in CardManager2 are sent by the other
 * screens with their requests.
 */
package com.jc.nfccard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jc.xnfc.card.CardManager;
import com.jc.nfccard.data.CardManager2;
import com.jc.xnfc.detail.DetailActivity;
import com.jc.nfccard.net.HttpRequester;

import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends Activity implements View.OnClickListener{
	private Button loginButton;
	private Button menuButtonOne;
	private Button menuButtonTwo;
	private Button menuButtonThree;
	private Button menuButtonFour;
	private Button menuButtonFive;
	private Button menuButtonSix;
	private Button menuButtonSeven;
	private Button menuButtonEight;
	private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private Resources resources;
    private ProgressDialog progressDialog;
    private boolean hasData;
    LinearLayout layout;

    private MediaPlayer mediaPlayer;
    //保存用户名密码文件（偏序文件名）
    private static final String PREFS_NAME = "MyUserInfo";
    private CheckBox saveCheckBox; //记住用户名、密码的复选框
    private EditText userNameInput;
    private EditText passwordInput;
    public String token;
    /**
     * Static, so every instance shares the double-press exit state; true means Back was pressed
     * within the last two seconds.
     */
    private static Boolean exitWarned = false;
    /**
     * One shared timer thread that runs the reset tasks scheduled in onKeyDown.
     */
    static Timer timer = new Timer();
    /**
     * Resets exitWarned. onKeyDown calls it from a fresh wrapper task each time, because a single
     * TimerTask can be scheduled only once.
     */
    TimerTask exitTask = new TimerTask() {
        public void run() {
         	exitWarned = false;
        }
    };
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.resources = this.getResources();
        //默认登陆页面
        setContentView(R.layout.main);
        loginButton=(Button) findViewById(R.id.loginbutton);
        loginButton.setOnClickListener(this);
        saveCheckBox=(CheckBox) findViewById(R.id.is_save_auth); 
        userNameInput=(EditText) findViewById(R.id.userName_input);
        passwordInput=(EditText) findViewById(R.id.password_input);
        //Load密码
        loadSavedCredentials();
        
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        this.pendingIntent =
            PendingIntent.getActivity(this, 0,
                new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        // Handles a tag that launched the activity the same way as a later tap.
        onNewIntent(this.getIntent());
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Hands the system audio service to CardManager2.raiseVolume.
        CardManager2.raiseVolume(audioManager);
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // While in the foreground, tags matching CardManager's filters come back through the
        // SINGLE_TOP pending intent to onNewIntent instead of starting a new instance.
        if (this.nfcAdapter != null) {
            this.nfcAdapter.enableForegroundDispatch(
                this, this.pendingIntent, CardManager.FILTERS, CardManager.TECHLISTS);
        }
    }

    protected void onNewIntent(Intent intent) {

        Parcelable tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        try {
			CardManager2.accountNo =null;
			// The form is updated only when CardManager.load returns a value and the card number
			// is exactly 16 characters long.
			CardManager2.accountNo = tag != null ? CardManager.load(tag, this.resources) : null;
            if (tag != null && CardManager2.accountNo != null && CardManager2.cardNo.length()==16) {
            	userNameInput = (EditText)findViewById(R.id.userName_input);
            	userNameInput.setText(CardManager2.cardNo);
            	passwordInput = (EditText)findViewById(R.id.password_input);
            	// Clearing the password means it must be typed again for the tapped card number.
            	passwordInput.setText("");
            }
		} catch (Exception e) {
			// Any exception from the read or the form update is only printed.
			e.printStackTrace();
		}

    }
    // 通过返回键退出软件按钮。
 	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event) {
 		if (keyCode == KeyEvent.KEYCODE_BACK) {
 			// The first Back press only warns and arms a two-second reset; a second press before
 			// the reset runs finishes the activity and ends the process.
 			if (!exitWarned) {
 				exitWarned = true;
 				Toast.makeText(this, "\u518d\u6309\ufffd?\ufffd\ufffd\u540e\ufffd?\u952e\ufffd?\u51fa\u5e94\u7528\u7a0b\ufffd",
 						Toast.LENGTH_SHORT).show();
 				// After 2000 ms the reset clears exitWarned, so two presses further apart than
 				// that each count as a first press.
 				timer.schedule(new TimerTask() {
 					public void run() {
 						exitTask.run();
 					}
 				}, 2000);
 			} else {
 				finish();
 				// System.exit ends the whole process, not just this activity.
 				System.exit(0);
 			}
 		}
 		// Every key, Back included, is reported as not handled.
 		return false;
 	}

    
    @Override
    public void onClick(View v) {
    	int id = v.getId();
        System.out.println(id);
        try{
        	switch (id) {  
        	case R.id.loginbutton: {     
        		// The dialog is shown first, and login cancels it on every outcome except an
        		// exception.
        		showProgress("登陆...");
        		login();
	            break;  
        	}
        	// The menu cases below can fire only after setupMenuButtons has replaced the login
        	// layout and attached this listener.
        	case R.id.button_fun1: {      
	            Intent intent = new Intent();
	            intent.setClass(LoginActivity.this, FeatureOneActivity.class);
	            startActivity(intent);
	            break;  
	        }
        	case R.id.button_fun2: {      
	            Intent intent = new Intent();
	            intent.setClass(LoginActivity.this, BalanceQueryActivity.class);
	            startActivity(intent);
	            break;  
	        }
        	case R.id.button_fun3: {      
	            Intent intent = new Intent();
	            intent.setClass(LoginActivity.this, AssignTemplateActivity.class);
	            startActivity(intent);
	            System.out.println(id);
	            break;  
	        }
        	case R.id.button_fun4: {      
	            Intent intent = new Intent();
	            intent.setClass(LoginActivity.this, CardAuthActivity.class);
	            startActivity(intent);
	            System.out.println(id);
	            break;  
	        }
        	case R.id.button_fun5: {      
	            Intent intent = new Intent();
	            intent.setClass(LoginActivity.this, FeatureThreeActivity.class);
	            startActivity(intent);
	            break;  
	        }
        	case R.id.button_fun6: {      
	            Intent intent = new Intent();
	            intent.setClass(LoginActivity.this, MobilePayActivity.class);
	            startActivity(intent);
	            break;  
	        }
	        // This button and the next one both open DetailActivity.
	        case R.id.button_fun7: {      
	            Intent intent = new Intent();
	            intent.setClass(LoginActivity.this, DetailActivity.class);
	            startActivity(intent);
	            break;  
	        }
	        case R.id.button_fun8: {      
	            Intent intent = new Intent();
	            intent.setClass(LoginActivity.this, DetailActivity.class);
                startActivity(intent);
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
     * Swaps the content view to the menu layout and makes this activity the listener of all eight
     * buttons; after this, findViewById no longer finds the login form.
     */
    private void setupMenuButtons(String title) {
    	//登陆后跳转页面
    	setContentView(R.layout.menu);

        menuButtonOne=(Button)findViewById(R.id.button_fun1);
        menuButtonTwo=(Button)findViewById(R.id.button_fun2);
        menuButtonThree=(Button)findViewById(R.id.button_fun3);
        menuButtonFour=(Button)findViewById(R.id.button_fun4);
        menuButtonFive=(Button)findViewById(R.id.button_fun5);
        menuButtonSix=(Button)findViewById(R.id.button_fun6);
        menuButtonSeven=(Button)findViewById(R.id.button_fun7);
        menuButtonEight=(Button)findViewById(R.id.button_fun8);
        menuButtonOne.setOnClickListener(this);
        menuButtonTwo.setOnClickListener(this);
        menuButtonThree.setOnClickListener(this);
        menuButtonFour.setOnClickListener(this);
        menuButtonFive.setOnClickListener(this);
        menuButtonSix.setOnClickListener(this);
        menuButtonSeven.setOnClickListener(this);
        menuButtonEight.setOnClickListener(this);

    }
    
     /**
      * Sends the name and password as the two login parameters and uses the reply as soon as
      * requestService returns it.
      */
     public void login(){
    	 HttpRequester client = new HttpRequester();
    	 userNameInput = (EditText)findViewById(R.id.userName_input);
    	 passwordInput = (EditText)findViewById(R.id.password_input);
    	 
    	 // Stored in CardManager2 because the other screens send userName with their requests.
    	 CardManager2.userName = userNameInput.getText().toString()	;
    	 CardManager2.password = passwordInput.getText().toString()	;
    	 
    	 String response = client.requestService("login?ps=[" + CardManager2.userName + "," + CardManager2.password + "]");
         try {
     		// A reply containing an error marker, or one of 20 characters or fewer, counts as a
     		// failed login and is not parsed.
     		if(response.contains("_error")||response.length()<=20){
     			progressDialog.cancel();
     			showAlert(
						"登陆失败2", response);
     			return;
     		}
     		// Success is judged by CardManager2.sessionId being non-null after the reply is parsed
     		// for the "sessionId" key.
     		CardManager2.parseSessionResponse(response,"sessionId");
     		if(CardManager2.sessionId!=null){
     			// Credentials are saved or cleared only after a successful login.
     			saveCredentials();
     			progressDialog.cancel();
         		setupMenuButtons(userNameInput.getText().toString());
     		}else{
     			progressDialog.cancel();
     			showAlert(
						"登陆失败1", response);
     		}
     		

        } catch (Exception e) {
        	e.printStackTrace();
        }
     }
     
     /**
      * Replaces progressDialog with a new spinner dialog and plays the alert sound; login cancels
      * the dialog through that field, and the method always returns null.
      */
     public String showProgress(String msg) {
 		this.progressDialog = new ProgressDialog(this);
 		this.progressDialog.cancel();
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
 	
 	/**
 	 * Shows a dialog with a title and message but no buttons, and plays the deploy sound.
 	 */
 	public void showAlert(String title,String msg) {
 		new AlertDialog.Builder(this).setTitle(title)
 				.setMessage(msg).show();
 		CardManager2.playAudio(this, R.raw.deploy);
 	}
 	
 	//Load密码．
    private void loadSavedCredentials() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean saved = settings.getBoolean("isSave", false);
        if (saved) {
            String userName = settings.getString("userName", "");
            String userPassword = settings.getString("userPassword", "");
            
            // Fills the form only when the saved flag is set and the name or the password is
            // non-empty, and then ticks the checkbox as well.
            if (!"".equals(userName) || !"".equals(userPassword)) {
                this.userNameInput.setText(userName);
                this.passwordInput.setText(userPassword);
                this.saveCheckBox.setChecked(true);
            }
        }
    }
    
    /*保存密码*/
    private void saveCredentials() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
        // A ticked box stores the current form values. An unticked box resets the flag and blanks
        // both entries, so the next start leaves the form empty.
        if (this.saveCheckBox.isChecked()) {
            editor.putBoolean("isSave", true);
            editor.putString("userName", this.userNameInput.getText().toString());
            editor.putString("userPassword", this.passwordInput.getText().toString());
         
        } else {
            editor.putBoolean("isSave", false);
            editor.putString("userName", "");
            editor.putString("userPassword", "");
        }
        // commit writes the changes to storage before it returns.
        editor.commit();
    }
    
}
