/*
 * Holds process-wide debug switches, which other classes read each time they are called, together
 * with tag prefixes for logging protocol messages. writeln sends a message to logcat when DEBUG is
 * set. When OUTPUT_CONFORMANCE_TEXT is set, it also appends the message with a timestamp to
 * FILE_PATH. The showBytes and removeExtraNewLine helpers format data for those logs.
 */
package com.gt.fido.uafv1.client;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DEBUG {
	public static boolean DEBUG = true;
	/**
	 * Read by ConformanceChecker, where false makes every check succeed, and by FacetVerifier for
	 * its https rule.
	 */
	public static boolean ENABLE_CONFORMITY_CHECK = true;
	/**
	 * When false, FacetVerifier trusts any facet that is not equal to the AppID instead of
	 * checking it.
	 */
	public static boolean ENABLE_FACETID_CHECK = true;
	@Deprecated
	public static boolean ENABLE_SHOW_TITLE = false;
	@Deprecated
	public static final boolean RELEASE_TO_OTHER = true;
	public static boolean DEREGISTER_ASM_CHECK = false;
	public static final String FILE_PATH = "/sdcard/fido_conform.txt";
	public static final String ASM_AUTHRESP = "AsmAuthResp:";
	public static final String ASM_AUTHREQ = "AsmAuthReq:";
	public static final String ASM_REGRESP = "AsmRegResp:";
	public static final String ASM_REGREQ = "AsmRegReq:";
	public static final String DEREG_REQ = "DeregReq:";
	public static final String ASM_DEREGREQ = "AsmDeregReq:";
	public static final String AUTH_REQ = "AuthReq:";
	public static final String AUTH_RESP = "AuthResp:";
	public static final String REG_REQ = "RegReq:";
	public static final String REG_RESP = "RegResp:";
	public static final String ASM_GETINFORESP = "AsmGetInfoResp:";
	public static final String ASM_GETINFOREQ = "AsmGetInfoReq:";
	public static final String ASM_GETREGSRESP = "AsmGetRegsResp:";
	public static final String ASM_GETREGSREQ = "AsmGetRegsReq:";
	public static final String ASM_OPENSETTINGSRESP = "AsmOpenSettingsResp:";
	public static final String ASM_OPENSETTINGSREQ = "AsmOpenSettingsReq:";

	public static boolean OUTPUT_CONFORMANCE_TEXT = false;

	public static String getTimeStamp() {
		// Locale.US keeps the digits ASCII whatever the device language is.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
	}

	public static String removeExtraNewLine(String json) {
		// Loops because one replace pass only halves a run. For example, "\n\n\n" becomes "\n\n"
		// on the first pass and "\n" on the second.
		while (json.contains("\n\n"))
			json = json.replace("\n\n", "\n");
		return json;
	}

	/**
	 * Lays out 16 bytes per line, with "- " before the ninth byte of each line. cols 1 prefixes
	 * each line with its row number and cols 2 with its byte offset, both in hex, and any other
	 * value gives no prefix. For example, 20 bytes with cols 2 print "0000: " followed by bytes 0
	 * to 15, then "0010: " followed by bytes 16 to 19. A negative byte prints as its unsigned
	 * pair, such as ff.
	 */
	public static String showBytes(final String header, final int cols, final byte[] bb) {
		if (null == bb)
			return "(null)\n";

		final String h = null == header ? "" : header;
		final int s = bb.length;

		final StringBuilder r = new StringBuilder(h);

		for (int i = 0; i < s; i++) {
			if (0 == i % 16) {
				r.append("\n");

				if (1 == cols)
					r.append(String.format("%04x: ", i / 16));
				else if (2 == cols)
					r.append(String.format("%04x: ", i));

			} else if (0 == i % 8)
				r.append("- ");

			r.append(String.format("%02x ", bb[i]));
		}
		return r.append("\n").toString();
	}

	public static String showBytes(byte[] bytes) {
		return showBytes(null, 0, bytes);
	}

	public static void writeln(String tag, String msg) {
		if (msg == null)
			return;
		// Removes every backslash, so an escaped "\/" in JSON text is logged as "/".
		msg = msg.replace("\\", "");
		if (OUTPUT_CONFORMANCE_TEXT)
			try {
				// The true flag opens the file in append mode, so each entry adds to the earlier
				// ones. An IOException is only logged, and logcat output still follows.
				BufferedWriter writer = new BufferedWriter(new FileWriter(FILE_PATH, true));
				try {
					String timeStr = getTimeStamp() + "\n";
					writer.write(timeStr);
					String outString = tag + msg + "\n";
					// The extra newline leaves a blank line between entries.
					writer.write(outString + "\n");
				} finally {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		if (DEBUG) {
			Log.d(tag, msg);
		}

	}
}
