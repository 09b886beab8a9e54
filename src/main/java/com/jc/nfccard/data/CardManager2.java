/*
 * Mixes a per-card record with app-wide static state and helpers. Instance fields hold card
 * identity and timestamps. userName and password are static like the session values, even though
 * instance accessors reach them. The parse methods read server JSON replies: parseSessionResponse
 * stores sessionId, and parseTransactionResponse stores mac2 and serverTime before returning a
 * requested key. parseCardList and formatBalanceInfo turn replies into a list of maps or display
 * text, which showBalanceDialog can show. Other helpers hash text with SHA-1, play a sound, set
 * music volume and manage a loginUsers table in a given SQLite database.
 */
package com.jc.nfccard.data;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.jc.nfccard.ByteUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardManager2
{
    String id;

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    long createTime;
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    String token;

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    long updateTime;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    String version;




    String appKey;

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    String cardId;

    String  cardSerial;
    String deviceId;
    public static byte[] dfName = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x50, 0x45, 0x54, 0x52, 0x4F, 0x43, 0x48, 0x49, 0x4E, 0x41};
    private final static String logTag = "JSONUTILs";
    public static String userName;
    public static String password;


    public void setUserName(String userName) {
        // Writes the static field, so every CardManager2 shares the value and clearSession resets
        // it.
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }


    public void setPassword(String password) {
        // Like setUserName, this stores into the shared static field.
        this.password = password;
    }

    public String getPassword() {
        return password;
    }


    /**
     * Overwritten by parseSessionResponse whenever a reply carries a sessionId key.
     */
    public static String sessionId;
    public static String accountNo;
    public static String merchantId;
    public static String terminalId;
    public static String templateId;
    public static String cardNo;
    public static String randomNum;
    public static String amount;
    public static String cardStatus;
    public static String protocolVersion = "01";
    public static int maxRetries = 1;
    /**
     * This field and mac2 below are refreshed by parseTransactionResponse, with mac2 written
     * first.
     */
    public static String serverTime;
    public static String mac2;
    public static String mac1;
    public static String terminalTime;
    public static String defaultCardNo = "123456789123";
    public static String defaultKeyIndex = "00010102";
    public static SQLiteDatabase database;
    private static MediaPlayer mediaPlayer;
    private static AudioManager audioManager = null;
    public static String lastError;
    public static String tradeType;

    /**
     * Resets only the seven fields below. sessionId, mac2, serverTime, merchantId, terminalId and
     * the database handle keep their values.
     */
    public static void clearSession() {
        userName = null;
        password = null;
        accountNo = null;
        randomNum = null;
        templateId = null;
        cardNo = null;
        amount = null;
    }

    public static void release() {
    }

    public static String parseResponse(String response, String arg) {
        String strValue = null;



        return strValue;
    }


    public static List parseCardList(String response) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> map = new HashMap<String, String>();
        try {
            // The reply must be a JSON array of objects, each with an integer id and a string
            // name. [{"id":3,"name":"A"}] yields one map {id="3", name="A"}.
            JSONArray jsonArray =new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                int id = obj.getInt("id");
                String name = obj.getString("name");
                map = new HashMap<String, String>();
                map.put("id", id+"");
                map.put("name", name);
                list.add(map);
            }
        }catch (Exception e) {
            // A parse failure ends the loop but keeps the maps already added, so a partial list
            // can be returned.
            e.printStackTrace();
        }
        return list;
    }

    // 格式化余额信息
    public static String formatBalanceInfo(String response, String arg) {
        String strValue = "";
        try{
            JSONObject jsonObject = new JSONObject(response);
            // objects holds an array; getString returns its JSON text, which is parsed again
            // below.
            String objects = jsonObject.getString("objects");
            Log.v("objects",objects);
            String cardsinfo = "";
            String balanceinfo ="总金额:"+jsonObject.getString("balance");
            cardsinfo = "\n总积分:" + jsonObject.getString("loyaltyBalance");
            cardsinfo = balanceinfo + cardsinfo;
            JSONArray objectArray = new JSONArray(objects);
            for (int i=0;i<objectArray.length();i++){
                // Each entry is itself an array: element 0 is an object with balance and
                // cardBalance, element 1 is the ID and element 2 is the card number.
                JSONArray jsonSubArray = objectArray.getJSONArray(i);
                Log.v("jsonSubArray",jsonSubArray.toString());
                cardsinfo = cardsinfo + "\n-------";
                cardsinfo=cardsinfo+"\nID:"+jsonSubArray.getString(1);
                cardsinfo=cardsinfo+"\n卡号:"+jsonSubArray.getString(2);
                jsonObject = jsonSubArray.getJSONObject(0);
                cardsinfo=cardsinfo+"\n账户余额:"+jsonObject.getString("balance");
                cardsinfo=cardsinfo+"\n卡内余额:"+jsonObject.getString("cardBalance")+"\n";
                Log.v("cardInfo",cardsinfo);
            }
            strValue = cardsinfo;
        }catch(JSONException e){
            e.printStackTrace();
            // Any missing key or malformed entry discards the text built so far and returns null
            // instead.
            return null;
        }
        return strValue;

    }

    public static String parseTransactionResponse(String response, String arg) {
        String strValue = null;



        try{
            JSONObject jsonObject = new JSONObject(response);

            // mac2 is stored before serverTime is read. A reply without serverTime therefore still
            // updates mac2, then returns null.
            mac2 = jsonObject.getString("mac2");
            serverTime=jsonObject.getString("serverTime");


            // arg may name any key, including mac2 or serverTime; a missing key lands in the catch
            // and leaves null.
            strValue =jsonObject.getString(arg);

        }catch(JSONException e){
            e.printStackTrace();
        }

        return strValue;
    }

    public static String parseSessionResponse(String response, String arg) {

        String strValue=null;
        try{
            JSONObject jsonObject = new JSONObject(response);
            // sessionId is updated even when arg is then missing and null is returned.
            sessionId=jsonObject.getString("sessionId");
            strValue = jsonObject.getString(arg);

        }catch(JSONException e){
            e.printStackTrace();
        }


        return strValue;
    }

    /**
     * No buttons are set, so the dialog closes only through its default cancel behaviour.
     */
    public static void showBalanceDialog(String dialogResp, Context context) {
        // 对话框标题
        String dialogTitle = "资金账户:";
        // 构建一个对话框
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        // 设置标题和描述
        dialogBuilder.setTitle(dialogTitle).setMessage(dialogResp);
        // 对话框显示
        dialogBuilder.show();
    }

    public static String sha1Hex(String in) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // getBytes uses the platform default charset; the 20-byte digest becomes 40 uppercase hex
        // characters.
        byte[] newByte = md.digest(in.getBytes());
        return ByteUtils.toHexString(newByte, 0, newByte.length);
    }

    public static void playAudio(Context context, int resId) {
        try {
            // MediaPlayer.create returns null if the resource cannot be prepared; the exception
            // that follows is caught and logged.
            mediaPlayer = MediaPlayer.create(context, resId);
            // Each player releases itself on completion; the static field only keeps the most
            // recent one.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e("playAudio error: ", e.getMessage(), e);
        }
    }

    /**
     * Sets the music stream to half its maximum, then raises it one step with the volume UI shown.
     * A maximum of 15 gives 7 by integer division, then one step up.
     */
    public static void raiseVolume(Object audioService) {
        try {
            // The argument must be an AudioManager; any other object throws ClassCastException,
            // which is logged like any other failure.
            audioManager = (AudioManager) audioService;
            // 获取最大音量值
            int maxVolume = audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // 设置为最大音量的一半
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume / 2,
                    AudioManager.FLAG_PLAY_SOUND);
            // 增大音量
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        } catch (Exception e) {
            Log.e("playAudio error: ", e.getMessage(), e);
        }
    }


    /**
     * Does nothing if loginUsers already exists, so it can run on every start.
     */
    public static void createLoginUsersTableIfMissing(SQLiteDatabase db){
        String sql="CREATE TABLE IF NOT EXISTS "+" loginUsers "+" ("
                +"userName VARCHAR(20) PRIMARY KEY," + "userPwd VARCHAR(10)" + ",isAutoLogin BOOLEAN);";
        db.execSQL(sql);
    }
    /**
     * Plain CREATE TABLE, so calling it when loginUsers exists throws an SQLException.
     */
    public static void createLoginUsersTable(SQLiteDatabase db){
        String sql="CREATE TABLE "+" loginUsers "+" ("
                +"userName VARCHAR(20) PRIMARY KEY," + "userPwd VARCHAR(10)" + ",isAutoLogin BOOLEAN);";
        db.execSQL(sql);
    }
    public static void insertLoginUser(SQLiteDatabase db ,Object... params){
        // Values bind by position to userName, userPwd and isAutoLogin. A repeated userName breaks
        // the primary key and throws.
        String sql="INSERT INTO "+" loginUsers "+ " VALUES(?,?,?)";
        db.execSQL(sql, params);

    }
    public static void deleteLoginUser(SQLiteDatabase db ,String userName){
        String sql="DELETE  "+" From loginUsers where userName=?";
        // Deleting a name that has no row changes nothing and raises no error.
        db.execSQL(sql, new Object[]{userName});
    }

    public static void updateLoginUser(SQLiteDatabase db ,String userPwd,boolean isAutoLogin,String userName){
        String sql="UPDATE  "+" loginUsers "+"SET userPwd=?, isAutoLogin=? where userName =?";
        // The array order must match the placeholders: password, auto-login flag, then the name in
        // the WHERE clause.
        db.execSQL(sql, new Object[]{userPwd, isAutoLogin, userName});
    }
}
