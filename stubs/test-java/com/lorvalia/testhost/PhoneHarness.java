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
 * start:CLASS?KEY=VALUE&..., wait:MILLIS, show.
 */
package com.lorvalia.testhost;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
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

    static void play(Phone phone, String step) {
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
            case "start": {
                int q = arg.indexOf('?');
                Map<String, String> extras = new LinkedHashMap<>();
                if (q >= 0)
                    for (String kv : arg.substring(q + 1).split("&"))
                        extras.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
                phone.start(q < 0 ? arg : arg.substring(0, q), extras);
                break;
            }
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }
}
