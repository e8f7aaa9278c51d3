/*
 * Feeds payload texts to the code that reads them: a QR text wrapped in a CBOR RegisterHybridInit
 * request and handed to CTAPModule, and a push payload given to UnlockApproveActivity as an extra
 * through the Phone harness. hybridInit turns bluetooth and network on first, so the two QR cases
 * differ only in their text. The unlock prompt's shown texts tell whether the payload's details
 * were read.
 */
package com.lorvalia.business.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvalia.bluetooth.CTAPCommandConstants;
import com.lorvalia.bluetooth.CTAPModule;
import com.lorvalia.bluetooth.CTAPRegisterHybridInit;
import com.lorvalia.testhost.Phone;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.CborEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;

/** The QR payload and the push payload as the classes that receive them read them. */
@RunWith(RobolectricTestRunner.class)
public class PayloadParsingTest {
    private final Phone phone = new Phone(null);

    /** A computer's RegisterHybridInit (0x96) carrying a QR text. */
    private CTAPCommandConstants.ProcessStatus hybridInit(String payload) throws Exception {
        phone.bluetooth(true).network(true);
        ByteArrayOutputStream cbor = new ByteArrayOutputStream();
        // The request is a CBOR map whose key 1 holds the QR text.
        new CborEncoder(cbor).encode(new CborBuilder().addMap().put(1, payload).end().build());
        CTAPRegisterHybridInit ctap = new CTAPRegisterHybridInit();
        // The encoded bytes go through parseRequest just as a received command would, and only the
        // response's processStatus is kept.
        return new CTAPModule(phone.app).getRegisterHybridInitResponse(ctap, ctap.parseRequest(cbor.toByteArray())).processStatus;
    }

    @Test
    public void hybridInitRefusesQrTextsItCannotUse() throws Exception {
        assertEquals(CTAPCommandConstants.ProcessStatus.GeneralError, hybridInit("not a QR payload")); // no session key
        assertEquals(CTAPCommandConstants.ProcessStatus.GeneralError, // a cloud account's QR: no gtid_res
                hybridInit("{\"protocol\":\"gtfido_v1\",\"url\":\"http://127.0.0.1:8181\",\"otp\":\"4711\"}"));
    }

    private List<String> unlockPrompt(String payload) {
        // A single extra carries the payload, and the list returned holds the texts the opened
        // prompt shows.
        return phone.start("com.lorvalia.business.ui.UnlockApproveActivity",
                Collections.singletonMap("EXTRA_RECEIVED_MFA_PAYLOAD", payload)).texts();
    }

    @Test
    public void unlockPromptShowsThePushedComputerAndAddress() {
        // Expiry 60 s ahead keeps the request valid while the texts are read.
        List<String> texts = unlockPrompt("{\"protocol\":\"gtfido_v1\",\"event\":\"e_1000\",\"username\":\"alice\","
                + "\"display_name\":\"CORP\\\\PC01\",\"ip\":\"10.0.0.5\",\"expired\":" + (System.currentTimeMillis() + 60000) + "}");
        // The subtitle must name only the computer part after the backslash, formatted through the
        // app's own string resource.
        assertTrue(texts.toString(), texts.contains(phone.app.getString(com.lorvalia.business.R.string.unlock_activity_subtitle_s, "PC01")));
        assertTrue(texts.contains("10.0.0.5"));
        // A push without a username is no payload: the prompt opens without its details.
        assertFalse(unlockPrompt("{\"display_name\":\"PC02\",\"ip\":\"10.0.0.6\"}").contains("10.0.0.6"));
    }
}
