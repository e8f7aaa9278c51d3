/*
 * An Android activity for manual testing of the ASM storage and crypto helpers. Each button added
 * in onCreate runs one check against a TokenApi, an AppRegistrationDao or the system keyguard,
 * logs the details and shows pass or fail in the status text. privateKeyTag is shared state: the
 * generate button replaces it with the new key's tag, and the find and ECDSA buttons use whichever
 * tag is current. The confirm-credential button and onActivityResult share one request code.
 */
package com.gt.fido.uafv1.asm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.lorvalia.uafv1.client.R;
import com.gt.common.ByteUtils;
import com.gt.fido.crypto.Asn1Object;
import com.gt.fido.crypto.ECKeyPair;
import com.gt.fido.crypto.TokenApi;
import com.gt.fido.crypto.TokenApiReturn;
import com.gt.fido.uafv1.asm.db.AppRegistrationDao;
import com.gt.fido.uafv1.core.Deregistration;

import java.io.File;

import javax.crypto.SecretKey;

public class UnitTestActivity extends Activity {
	private final String logTag = UnitTestActivity.class.getSimpleName();

	/**
	 * Holds this activity so that inner listeners and the Runnable in showStatus can reach it.
	 */
	private UnitTestActivity activity;
	private TextView statusText;
	private LinearLayout actionContainer;
	private TokenApi tokenApi;

	/**
	 * The find and sign tests use this tag until gen_ECKeyPair replaces it.
	 */
	private String privateKeyTag = "ecdsa_pri.1489548044902";
	/**
	 * Used as both the label and the content of the simple object, so the create and get tests
	 * work on the same entry.
	 */
	private String testLabel = "TEST_LABEL.1234";

	/**
	 * Any non-zero retCode counts as a failure and shows the code and message; zero shows PASS.
	 * Both replace the status text rather than appending.
	 */
	private void showResult(String funcName, long retCode, String message) {
		if (retCode != 0)
			statusText.setText(String.format("[%s] FAILED: (%d),\n%s\n", funcName, retCode, message));
		else
			statusText.setText(String.format("[%s] PASS\n", funcName));
	}

	/**
	 * Buttons stack in actionContainer in the order they are added, each as wide as the container.
	 */
	private void addButton(String buttonText, OnClickListener listener) {
		Button b = new Button(this);
		b.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		b.setText(buttonText);
		b.setOnClickListener(listener);
		actionContainer.addView(b);
	}

	/**
	 * Posts the update to the UI thread, so code running off the main thread can call it.
	 */
	public void showStatus(final String string) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				statusText.setText(string);
			}
		});
	}

	/**
	 * The message is appended first, but for the credential request code the text is then replaced
	 * by the result, which is true only for RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String message = "onActivityResult: requestCode = " + requestCode + 
				", resultCode = " + resultCode;
		Log.d(logTag, message);
		statusText.append(message);
		if (requestCode == 38626) {
			statusText.setText("Device credential confirmed: " + (resultCode == RESULT_OK));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_asm_unit_test);
		setTitle(getTitle().toString() + " v" + AsmUtils.getVersion());
		activity = this;
		// One TokenApi is created here and shared by every crypto and object test below.
		tokenApi = new TokenApi(this).init();
		statusText = (TextView) findViewById(R.id.txt_status);
		actionContainer = (LinearLayout) findViewById(R.id.action_container);

		// Buttons appear in this order; the separator and ATT key buttons only clear the status
		// text.
		addButton("Save AppReg", new SaveAppRegListener());
		addButton("Load AppReg", new LoadAppRegListener());
		addButton("gen_ECKeyPair", new GenerateKeyPairListener());
		addButton("find_ECKeyPair", new FindKeyPairListener());
		addButton("Test_ECDSA", new EcdsaTestListener());
		addButton("convert_EC_signature", new ConvertSignatureListener());
		addButton("test AES Encrypt", new AesTestListener());
		addButton("test ATT key", new AttKeyTestListener());
		addButton("------------------", new SeparatorListener());
		addButton("vSE create object", new CreateObjectListener());
		addButton("vSE get object", new FindObjectListener());
		addButton("Confirm Device Credential", new ConfirmCredentialListener());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_unit_test_activity, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Logs the path of each file one level inside each subdirectory of the parent of the app's
		// files directory, then hands the item to the superclass.
		if (item.getItemId() == R.id.menu_dir) {
			File dir = getFilesDir().getParentFile();
			for (File subDir : dir.listFiles()) {
				for (File f : subDir.listFiles()) {
					Log.d(logTag, f.getAbsolutePath());
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Generates an AES key under a fixed label, finds it again by label, encrypts and then
	 * decrypts, and logs both hex dumps before deleting the key. Any non-zero ck_rv logs an error
	 * and returns before the delete step.
	 */
	private class AesTestListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			statusText.setText("");
			String keyLabel = "Test_AES_Key";
			TokenApiReturn ret = tokenApi.generate_AESKey(keyLabel);
			if (ret.ck_rv != 0) {
				Log.e(logTag, "generate_AESKey Error: " + ret.ck_rv);
				return;
			}
			SecretKey aesKey = (SecretKey) ret.extra;
			ret = tokenApi.find_AESKey(keyLabel);
			if (ret.ck_rv != 0) {
				Log.e(logTag, "find_AESKey Error: " + ret.ck_rv);
				return;
			}
			aesKey = (SecretKey) ret.extra;

			// 171 - 58 gives 113 bytes, filled with 0, 1, ..., 112, so the decrypted dump can be
			// checked against a known pattern.
			byte[] plainData = new byte[171 - 58];
			for (int i = 0; i < plainData.length; i++) {
				plainData[i] = (byte) i;
			}

			// Encrypt and decrypt address the key by label, not by the SecretKey object fetched
			// above.
			ret = tokenApi.do_AES_encrypt(keyLabel, plainData);
			if (ret.ck_rv != 0) {
				Log.e(logTag, "do_AES_encrypt failed: " + ret.ck_rv);
				return;
			}
			byte[] enc = (byte[]) ret.extra;
			Log.d(logTag, ByteUtils.formatHexDump("Encrypted", 1, enc));

			ret = tokenApi.do_AES_decrypt(keyLabel, enc);
			if (ret.ck_rv != 0) {
				Log.e(logTag, "do_AES_decrypt failed: " + ret.ck_rv);
				return;
			}
			byte[] dec = (byte[]) ret.extra;
			Log.d(logTag, ByteUtils.formatHexDump("Decrypted", 1, dec));

			ret = tokenApi.delete_key(keyLabel);
			Log.d(logTag, "delete key: " + keyLabel + ": " + ret.ck_rv);
		}
	}

	private class AttKeyTestListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			statusText.setText("");
		}
	}

	/**
	 * Parses a DER signature given as hex and logs its structure. It then builds a new object from
	 * separate r and s hex strings as two INTEGER children, and logs that object's structure and
	 * DER encoding so the two forms can be compared.
	 */
	private class ConvertSignatureListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			statusText.setText("");
			String ecdsaHex = "30 44 02 20 24 d8 6c f4 1c ca 89 2f 05 e9 d9 6f 13 03 38 99 ac 0f b4 78 83 dc 1d 66 3e af 08 24 3c 38 be 72 02 20 54 56 04 a2 b7 3c cf f8 5f 42 a1 9b 20 e7 f7 3b 03 42 59 f4 2a dd b4 44 00 eb 60 53 e1 cd e8 45";
			byte[] ecdsa = ByteUtils.hexStringToBytes(ecdsaHex);
			Asn1Object asn1 = new Asn1Object().parse(ecdsa);
			Log.d(logTag, asn1.toHumanString());
			String r = "24d86cf41cca892f05e9d96f13033899ac0fb47883dc1d663eaf08243c38be72";
			String s = "545604a2b73ccff85f42a19b20e7f73b034259f42addb44400eb6053e1cde845";
			byte[] r_byte = ByteUtils.hexStringToBytes(r);
			byte[] s_byte = ByteUtils.hexStringToBytes(s);
			// tag 2 = ASN.1 INTEGER
			Asn1Object r_asn1 = new Asn1Object(2, r_byte);
			Asn1Object s_asn1 = new Asn1Object(2, s_byte);
			Asn1Object sig = new Asn1Object().addSubObject(r_asn1).addSubObject(s_asn1);
			Log.d(logTag, sig.toHumanString());
			byte[] sig_der = sig.toDER();
			Log.d(logTag, ByteUtils.formatHexDump("DER: ", 1, sig_der));
		}
	}

	/**
	 * Reads the object stored under testLabel and logs its bytes as a string; a non-zero ck_rv
	 * only logs false and returns.
	 */
	private class FindObjectListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			statusText.setText("");
			String label = testLabel;
			TokenApiReturn ret = tokenApi.getSimpleObjectValue(label);
			Log.d(logTag, "Find simple object = " + (ret.ck_rv == 0));
			if (ret.ck_rv != 0)
				return;
			byte[] data = (byte[]) ret.extra;
			String s = new String(data);
			Log.d(logTag, "object found: " + s);
		}
	}

	/**
	 * createConfirmDeviceCredentialIntent returns null when no secure lock screen is set, so the
	 * screen is started only when an intent comes back.
	 */
	private class ConfirmCredentialListener implements OnClickListener {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
			Intent intent = km.createConfirmDeviceCredentialIntent("Custom Title Here",
					"Custom Description Here");
			if (intent == null) {
				statusText.setText("No secure lock screen configured");
				return;
			}
			startActivityForResult(intent, 38626);
		}
	}

	/**
	 * Stores testLabel's bytes under testLabel without a confirmation prompt; FindObjectListener
	 * reads the entry back.
	 */
	private class CreateObjectListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			statusText.setText("");
			boolean showConfirm = false;
			String label = testLabel;
			byte[] data = testLabel.getBytes();
			TokenApiReturn ret = tokenApi.createSimpleObject(label, data, showConfirm);
			showResult(((Button) v).getText().toString(), ret.ck_rv, ret.err_desc);
		}
	}

	/**
	 * Signs a fixed message with the key named by privateKeyTag, then verifies that DER signature
	 * against the same data. showResult reports only the verify step, while a signing failure is
	 * just logged.
	 */
	private class EcdsaTestListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			statusText.setText("");
			if (privateKeyTag == null) {
				statusText.setText("PrivateKeyTag is null!");
				return;
			}

			byte[] data = "For more information, see Normal and Dangerous Permissions."
					.getBytes();
			ECKeyPair ecKey = new ECKeyPair(privateKeyTag);
			TokenApiReturn ret = tokenApi.doSign_ECDSA(ecKey, data);
			if (ret.ck_rv != 0) {
				Log.e(logTag, "ECDSA failed");
				return;
			}
			byte[] signatureDer = (byte[]) ret.extra;
			Log.d(logTag, ByteUtils.formatHexDump("Signature:", 1, signatureDer));
			ret = tokenApi.doVerify_ECDSA(ecKey, data, signatureDer);

			showResult(((Button) v).getText().toString(), ret.ck_rv, ret.err_desc);

			Log.d(logTag, ret.ck_rv == 0 ? "Verify OK" : "Verify failed!");
		}
	}

	/**
	 * Looks up the key pair by the current tag; the public key is logged from ecKeyPair after the
	 * call, so it shows whatever the lookup filled in.
	 */
	private class FindKeyPairListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			statusText.setText("");
			if (privateKeyTag == null) {
				statusText.setText("PrivateKeyTag is null!");
				return;
			}
			ECKeyPair ecKeyPair = new ECKeyPair(privateKeyTag);
			TokenApiReturn ret = tokenApi.findECKeyPair_usingKeyTag(ecKeyPair);
			String message = "Found: " + "PrikeyTag = " + privateKeyTag + ", "
					+ "Pubkey_DER = " + ByteUtils.hexDump(ecKeyPair.getPubkey_DER());
			Log.d(logTag, message);
			showResult(((Button) v).getText().toString(), ret.ck_rv, ret.err_desc);
		}
	}

	/**
	 * Generates a new EC key pair and stores its tag in privateKeyTag whatever ret holds, so later
	 * find and sign tests use that tag.
	 */
	private class GenerateKeyPairListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			statusText.setText("");
			ECKeyPair ecKeyPair = new ECKeyPair();
			TokenApiReturn ret = tokenApi.generate_KeyPair_EC(ecKeyPair);
			privateKeyTag = ecKeyPair.getPriKeyTag();
			String message = "Generate: " + "PrikeyTag = " + privateKeyTag + ", "
					+ "Pubkey_DER = "
					+ ByteUtils.formatHexDump("\nPubKey: ", 1, ecKeyPair.getPubkey_DER())
					+ ByteUtils.formatHexDump("\nPubkey_DER: ", 1, ecKeyPair.getPubkey_DER());
			Log.d(logTag, message);
			showResult(((Button) v).getText().toString(), ret.ck_rv, ret.err_desc);
		}
	}

	/**
	 * Opens a DAO on this activity, logs every registration as JSON, then closes the DAO.
	 */
	private class LoadAppRegListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			statusText.setText("");
			AppRegistrationDao dao = new AppRegistrationDao(activity);

			for (Deregistration dereg : dao.getAllRegistrations()) {
				Log.d(logTag, "appReg = " + dereg.toJSONObject().toString());
			}

			dao.close();
		}
	}

	/**
	 * Inserts six test registrations, four under appId "111" and two under "222", and logs only
	 * the last insert's return value before closing the DAO.
	 */
	private class SaveAppRegListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			statusText.setText("");
			AppRegistrationDao dao = new AppRegistrationDao(activity);

			dao.addRegistration("111", "aaa", "aaa".getBytes());
			dao.addRegistration("111", "bbb", "bbb".getBytes());
			dao.addRegistration("111", "ccc", "ccc".getBytes());
			dao.addRegistration("111", "ddd", "ddd".getBytes());
			dao.addRegistration("222", "eee", "eee".getBytes());
			long ret = dao.addRegistration("222", "fff", "fff".getBytes());
			Log.d(logTag, "db.addRegistration = " + ret);

			dao.close();
		}
	}

	private class SeparatorListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			statusText.setText("");
		}
	}

}
