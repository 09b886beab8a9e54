package com.jc.nfccard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jc.nfccard.data.CardManager2;
import com.jc.xnfc.crypto.HttpUtil;
import com.jc.xnfc.crypto.RsaUtil;
import com.jc.xnfc.crypto.TripleDes;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

	@Test
	public void job12_tripleDesMatchesTheJdkAndMacTakesAnyLength() throws Exception {
		byte[] key = ByteUtils.hexStringToBytes("0123456789ABCDEFFEDCBA9876543210");
		byte[] data = ByteUtils.hexStringToBytes("00112233445566778899AABBCCDDEEFF");
		Cipher desede = Cipher.getInstance("DESede/ECB/NoPadding");
		desede.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(ByteUtils.hexStringToBytes(
				"0123456789ABCDEFFEDCBA98765432100123456789ABCDEF"), 24), "DESede"));
		byte[] encrypted = TripleDes.tripleDesEncrypt(key, data);
		assertArrayEquals(desede.doFinal(data), encrypted);
		assertArrayEquals(data, TripleDes.tripleDesDecrypt(key, encrypted));

		byte[] odd = Arrays.copyOf(data, 13);
		assertArrayEquals(TripleDes.computeMac(key, Arrays.copyOf(odd, 16)), TripleDes.computeMac(key, odd));
	}

	@Test
	public void job13_rsaEncryptsInWholeBlocksAndDecrypts() throws Exception {
		assertNotNull(RsaUtil.generateKeys().get("private"));
		int block = RsaUtil.encryptByPublicKey(null, "x").length();
		String hex = RsaUtil.encryptByPublicKey(null, String.join(",", Collections.nCopies(40, "1000000000000002")));
		assertTrue(hex.length() > block);
		assertEquals(0, hex.length() % block);
		assertNotNull(RsaUtil.decryptByPrivateKey(null, hex));
		// a block holding 1 decrypts to 1 under any key: one character, no leading NULs
		assertEquals("\u0001", RsaUtil.decryptByPrivateKey(null, String.format("%0" + block + "X", 1)));
	}

	@Test
	public void job14_formPostedAndAnswerReturned() throws Exception {
		StringBuilder received = new StringBuilder();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/pay", exchange -> {
			received.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = "ok:paid".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		try {
			Map<String, String> params = new LinkedHashMap<>();
			params.put("cardNo", "1000000000000002");
			params.put("memo", "充值 10元&");
			Map result = HttpUtil.postRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/pay", params, "key_value");
			assertEquals("ok:paid", result.get("returnData"));
			assertEquals(HttpUtil.buildQueryString(params), received.toString());
			assertEquals("cardNo=1000000000000002&memo=%E5%85%85%E5%80%BC+10%E5%85%83%26", received.toString());
			assertTrue(HttpUtil.postRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/pay", params, "xml").isEmpty());
		} finally {
			server.stop(0);
		}
		Calendar when = Calendar.getInstance();
		when.set(2026, Calendar.DECEMBER, 12, 9, 5, 7);
		assertEquals("20261212090507", HttpUtil.formatDate(HttpUtil.DATE_PATTERN, when.getTime()));
	}

	@Test
	public void job15_loginUserTableInsertedUpdatedDeleted() {
		try (SQLiteDatabase db = SQLiteDatabase.create(null)) {
			CardManager2.createLoginUsersTable(db);
			CardManager2.createLoginUsersTableIfMissing(db);
			CardManager2.insertLoginUser(db, "1000000000000001", "123456", false);
			CardManager2.updateLoginUser(db, "abc654", true, "1000000000000001");
			try (Cursor row = db.rawQuery("SELECT userPwd, isAutoLogin FROM loginUsers WHERE userName = ?",
					new String[] {"1000000000000001"})) {
				row.moveToFirst();
				assertEquals("abc654", row.getString(0));
				assertEquals(1, row.getInt(1));
			}
			CardManager2.deleteLoginUser(db, "1000000000000001");
			try (Cursor rows = db.rawQuery("SELECT count(*) FROM loginUsers", null)) {
				rows.moveToFirst();
				assertEquals(0, rows.getInt(0));
			}
		}
		try (SQLiteDatabase fresh = SQLiteDatabase.create(null)) {
			CardManager2.createLoginUsersTableIfMissing(fresh);
			CardManager2.insertLoginUser(fresh, "1000000000000001", "123456", true);
		}
	}
}
