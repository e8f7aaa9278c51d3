/*
 * Phone harness entry point (test host stand-in): starts the app under Robolectric as Android does
 * (MainApplication, then the launcher activity) and plays the steps given on the command line,
 * printing each screen's texts and saving its picture.
 *
 *   mvn -q test -Dtest=PhoneHarness -Dshots=target/screens -Dsteps='tap:OK|key:volume_up'
 *
 * Steps, separated by '|': tap:ID_OR_TEXT, type:ID=TEXT, swipe (the pager's next page),
 * menu:ITEM_ID (options menu), back, key:volume_up|volume_down,
 * grant:PERMISSION, deny:PERMISSION, lock, unlock, secure (a screen lock is set), fcm:TOKEN,
 * push:JSON (the message's "data" entry), qr:TEXT, boot, bt:on|off, net:on|off,
 * start:CLASS?KEY=VALUE&... (a VALUE of digits goes in as an Integer, true / false as a Boolean),
 * wait:MILLIS, show, peer:FLOW (the computer-side peer over RFCOMM, which hangs up after each flow:
 * pair-windows-v2, pair-windows-v3, pair-mac-v2, pair-mac-legacy, unlock-hmac, unlock-rsa,
 * unlock-mac-legacy, info, hybrid:QR_JSON, u2f:APP_URL).
 */
package com.lorvalia.testhost;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.io.File;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneHarness {

    @Test
    public void run() throws Exception {
        MfaServerStandIn server = HostSetup.server();
        Phone phone = new Phone(new File(System.getProperty("shots", "target/screens")));
        try {
            phone.launch().show("start");
        String steps = System.getProperty("steps", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\\|")) {
            System.out.println("[step] " + step);
            play(phone, step);
            phone.show(step);
        }
        } finally {
            server.stop();
        }
    }

    private static ComputerPeerStandIn computer;

    /** The computer-side peer does one flow with the phone; the user passes every prompt it brings up. */
    static void peer(Phone phone, String flow) throws Exception {
        String name = flow.replaceAll(":.*", "");
        int platform = name.contains("mac") ? ComputerPeerStandIn.MAC : ComputerPeerStandIn.WINDOWS;
        if (computer == null || flow.startsWith("pair"))
            computer = new ComputerPeerStandIn(phone.app, "00:1A:7D:DA:71:13", "CONTOSO-PC", "alice", platform, () -> {
                phone.settle();
                if (ShadowBiometricPrompt.getCurrentPrompt() != null) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            });
        if (!flow.startsWith("pair")) computer.connect();
        Object result = null;
        switch (name) {
            case "pair-windows-v2": computer.pairWindowsV2("Secret#1"); break;
            case "pair-windows-v3": computer.pairWindowsV3(); break;
            case "pair-mac-v2": computer.pairMacV2(); break;
            case "pair-mac-legacy": computer.pairMacLegacy("Secret#2"); break;
            case "unlock-hmac": result = computer.unlockWithHmac(); computer.reportResult(ComputerPeerStandIn.OP_REQUEST); break;
            case "unlock-rsa": result = computer.unlockWithRsa(); computer.reportResult(ComputerPeerStandIn.OP_REQUEST); break;
            case "unlock-mac-legacy": result = computer.unlockMacLegacy(); break;
            case "info": result = computer.getDeviceInfo(); break;
            case "hybrid": result = computer.hybridInit(flow.substring(flow.indexOf(':') + 1)); break;
            case "u2f": {
                byte[] application = MessageDigest.getInstance("SHA-256").digest(flow.substring(4).getBytes());
                byte[] keyHandle = computer.u2fRegister(application);
                result = "key handle " + keyHandle.length + " bytes, counter " + computer.u2fSign(application, keyHandle);
                break;
            }
            default: throw new IllegalArgumentException("unknown peer flow " + flow);
        }
        System.out.println("[peer] " + flow + " -> " + result);
        computer.hangUp();
        phone.settle();
    }

    static void play(Phone phone, String step) throws Exception {
        int c = step.indexOf(':');
        String verb = c < 0 ? step : step.substring(0, c), arg = c < 0 ? "" : step.substring(c + 1);
        switch (verb) {
            case "tap": phone.tap(arg); break;
            case "type": phone.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
            case "back": phone.back(); break;
            case "swipe": phone.swipe(); break;
            case "menu": phone.menu(Integer.decode(arg)); break;
            case "key": phone.key(arg.equals("volume_up") ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN); break;
            case "grant": phone.grant(arg); break;
            case "deny": phone.deny(arg); break;
            case "lock": phone.keyguard(true, true); break;
            case "unlock": phone.keyguard(false, true); break;
            case "secure": phone.keyguard(false, true); break;
            case "fcm": phone.fcmToken(arg); break;
            case "push": phone.push(Collections.singletonMap("data", arg)); break;
            case "qr": phone.scanQr(arg); break;
            case "boot": phone.boot(); break;
            case "bt": phone.bluetooth(arg.equals("on")); break;
            case "net": phone.network(arg.equals("on")); break;
            case "wait": phone.advance(Long.parseLong(arg)); break;
            case "show": break;
            case "peer": peer(phone, arg); break;
            case "start": {
                int q = arg.indexOf('?');
                Map<String, Object> extras = new LinkedHashMap<>();
                if (q >= 0)
                    for (String kv : arg.substring(q + 1).split("&")) {
                        String v = kv.substring(kv.indexOf('=') + 1);
                        extras.put(kv.substring(0, kv.indexOf('=')), v.matches("-?\\d{1,9}") ? Integer.valueOf(v)
                                : v.equals("true") || v.equals("false") ? Boolean.valueOf(v) : v);
                    }
                phone.start(q < 0 ? arg : arg.substring(0, q), extras);
                break;
            }
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }
}
