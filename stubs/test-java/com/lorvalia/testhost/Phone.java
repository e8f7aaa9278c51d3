/*
 * Phone harness (test host stand-in): does the host's part that Android would do for the app under
 * Robolectric, and no more. It starts the app from its launcher activity, follows the activities the
 * app starts (delivering their results back as Android would), lists each screen's visible texts and
 * saves it as a PNG, and plays the user's and the system's steps: taps, typing, keys, permissions,
 * keyguard, FCM token and pushes, a scanned QR text, boot, Bluetooth and network state, the clock.
 * For the screens started by intent start() takes typed extras, and answer() plays
 * another app that the app asked for a result (the system's confirm-credential screen).
 */
package com.lorvalia.testhost;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;
import com.lorvalia.business.push.MyFirebaseMessagingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
    /** Activities on screen, the top one last; each with the activity that started it for a result. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Activity> starters = new ArrayList<>();
    private final List<ShadowActivity.IntentForResult> requests = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** Intents delivered to the app's activities (at start or through onNewIntent), in order. */
    public final List<Intent> delivered = new ArrayList<>();
    /** Intents the app sent to other apps (browser, share sheet, settings), in order. */
    public final List<Intent> outside = new ArrayList<>();
    private final File shots;
    private int shotCount;
    public final Application app = RuntimeEnvironment.getApplication();

    public Phone(File shots) {
        this.shots = shots;
        if (shots != null) shots.mkdirs();
        // The app's manifest providers start with its process (androidx.startup: the process lifecycle).
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // An installed app has a signing certificate; any one will do here.
        PackageInfo pkg = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        if (pkg.signatures == null) {
            try (InputStream cert = app.getAssets().open("0019#1005.crt")) {
                pkg.signatures = new Signature[]{new Signature(
                        CertificateFactory.getInstance("X.509").generateCertificate(cert).getEncoded())};
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts the app as the launcher does and follows it to its first settled screen. */
    public Phone launch() {
        bluetooth(true);
        network(true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        push(launch, null, null);
        return settle();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Runs the main looper and follows started services, started and finished activities until
     * nothing has moved for a while (background threads of the app get that time to post).
     */
    public Phone settle() {
        for (int round = 0, quiet = 0; round < 200 && quiet < 5; round++) {
            idle();
            boolean moved = false;
            Activity top = top();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && (next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(app.getPackageName()))) {
                System.out.println("[phone] sent to another app: " + next);
                outside.add(next);
                moved = true;
            } else if (next != null) {
                ShadowActivity.IntentForResult forResult = top == null ? null : findForResult(top, next);
                push(next, forResult == null ? null : top, forResult);
                moved = true;
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) { startService(service); moved = true; }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity a = stack.get(i).get();
                if (a.isFinishing() || a.isDestroyed()) { pop(i); moved = true; }
            }
            quiet = moved ? 0 : quiet + 1;
            if (!moved) try { Thread.sleep(40); } catch (InterruptedException ignored) { }
        }
        return this;
    }

    /** Creates a service the app started (once, as Android does) and hands it the start command. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> c = services.get(cls);
            if (c == null) {
                c = Robolectric.buildService(cls, intent).create();
                services.put(cls, c);
                // Clients that bind to it get the service's own binder, as Android hands it out.
                shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), c.get().onBind(intent));
                System.out.println("[phone] created " + cls.getSimpleName());
            }
            c.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Service service(Class<? extends Service> cls) {
        return services.containsKey(cls) ? services.get(cls).get() : null;
    }

    private ShadowActivity.IntentForResult findForResult(Activity top, Intent next) {
        ShadowActivity.IntentForResult r = shadowOf(top).peekNextStartedActivityForResult();
        if (r != null && r.intent.filterEquals(next)) return shadowOf(top).getNextStartedActivityForResult();
        return null;
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, Activity starter, ShadowActivity.IntentForResult request) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            delivered.add(intent);
            // singleTop / singleTask activities already running get the intent through onNewIntent.
            int mode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
            boolean singleTop = mode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() != cls || stack.get(i).get().isFinishing()) continue;
                if (mode != ActivityInfo.LAUNCH_SINGLE_TASK && !(singleTop && i == stack.size() - 1)) break;
                for (int j = stack.size() - 1; j > i; j--) { stack.get(j).get().finish(); pop(j); }
                stack.get(i).pause().newIntent(intent).resume();
                System.out.println("[phone] new intent for " + cls.getSimpleName());
                return;
            }
            // As Android does: the old screen pauses, the new one comes up, then the old one stops.
            ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (previous != null) previous.pause();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            if (previous != null) previous.stop();
            stack.add(c);
            starters.add(starter);
            requests.add(request);
            System.out.println("[phone] started " + cls.getSimpleName());
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void pop(int i) {
        ActivityController<? extends Activity> c = stack.remove(i);
        Activity starter = starters.remove(i);
        ShadowActivity.IntentForResult request = requests.remove(i);
        Activity a = c.get();
        System.out.println("[phone] finished " + a.getClass().getSimpleName());
        if (!a.isDestroyed()) c.pause().stop().destroy();
        if (starter != null && request != null && !starter.isDestroyed())
            shadowOf(starter).receiveResult(request.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        if (i == stack.size() && !stack.isEmpty() && !top().isDestroyed()) {
            ActivityController<? extends Activity> now = stack.get(stack.size() - 1);
            now.restart().start().resume();
        }
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- what the screen shows ------------------------------------------------------------------

    /** The visible texts of the top activity, its shown dialogs, the last toast and the notifications. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        Activity top = top();
        if (top != null && top.getWindow() != null) collect(top.getWindow().getDecorView(), out);
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.getWindow() != null) collect(d.getWindow().getDecorView(), out);
        return out;
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public List<String> notifications() {
        List<String> out = new ArrayList<>();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications())
            out.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim().replace('\n', ' '));
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Prints the screen's texts and saves its picture; returns the texts. */
    public List<String> show(String name) {
        List<String> texts = texts();
        Activity top = top();
        String screen = top == null ? "(no activity)" : top.getClass().getSimpleName();
        System.out.println("[screen] " + screen + " " + texts);
        if (toast() != null) System.out.println("[toast] " + toast());
        for (String n : notifications()) System.out.println("[notification] " + n);
        if (shots != null && top != null) {
            View root = top.getWindow().getDecorView();
            int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && d.getWindow() != null) d.getWindow().getDecorView().draw(new Canvas(bitmap));
            File f = new File(shots, String.format("%02d-%s-%s.png", ++shotCount, screen, name.replaceAll("\\W+", "_")));
            try (FileOutputStream o = new FileOutputStream(f)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return texts;
    }

    // ---- the user's steps -----------------------------------------------------------------------

    /** Taps the view with this id name (R.id), hex id (0x7FFE0101) or, failing that, this text. */
    public Phone tap(String what) {
        View v = find(what);
        if (v == null) throw new IllegalArgumentException("nothing to tap: " + what + " on " + texts());
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        return settle();
    }

    /** Picks an item of the top activity's options menu (action bar) by its id. */
    public Phone menu(int itemId) {
        shadowOf(top()).clickMenuItem(itemId);
        return settle();
    }

    public Phone type(String what, String text) {
        ((EditText) find(what)).setText(text);
        return settle();
    }

    public View find(String what) {
        List<View> roots = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.getWindow() != null) roots.add(0, d.getWindow().getDecorView());
        if (top() != null) roots.add(top().getWindow().getDecorView());
        int id = what.startsWith("0x") ? (int) Long.parseLong(what.substring(2), 16)
                : app.getResources().getIdentifier(what, "id", app.getPackageName());
        for (View root : roots) {
            View v = id != 0 ? root.findViewById(id) : null;
            if (v == null) v = findText(root, what);
            if (v != null) return v;
        }
        return null;
    }

    private static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) v).getText()).trim())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Swipes the screen's pager on to its next page. */
    public Phone swipe() {
        ViewPager pager = findPager(top().getWindow().getDecorView());
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        return settle();
    }

    private static ViewPager findPager(View v) {
        if (v instanceof ViewPager) return (ViewPager) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ViewPager p = findPager(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        return null;
    }

    public Phone back() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) d.onBackPressed();
        else if (top() != null) top().onBackPressed();
        return settle();
    }

    public Phone key(int keyCode) {
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        return settle();
    }

    // ---- the system's steps ---------------------------------------------------------------------

    public Phone grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
        return this;
    }

    public Phone deny(String... permissions) {
        shadowOf(app).denyPermissions(permissions);
        return this;
    }

    /** A locked keyguard; secure means a screen lock (PIN, pattern) is set. Unlocking says the user is present. */
    @SuppressWarnings("deprecation")
    public Phone keyguard(boolean locked, boolean secure) {
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        boolean wasLocked = km.isKeyguardLocked();
        shadowOf(km).setKeyguardLocked(locked);
        shadowOf(km).setinRestrictedInputMode(locked);
        shadowOf(km).setIsKeyguardSecure(secure);
        shadowOf(km).setIsDeviceSecure(secure);
        if (wasLocked && !locked) app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        return settle();
    }

    public Phone fcmToken(String token) {
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(token);
        return settle();
    }

    /** A push as FCM delivers it: the data map of the message (the app reads its "data" entry). */
    public Phone push(Map<String, String> data) {
        Bundle b = new Bundle();
        for (Map.Entry<String, String> e : data.entrySet()) b.putString(e.getKey(), e.getValue());
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(b));
        return settle();
    }

    /** Answers the open scanner screen as zxing's capture activity does when it reads this text. */
    public Phone scanQr(String text) {
        Activity scanner = top();
        Intent result = new Intent("com.google.zxing.client.android.SCAN");
        result.putExtra("SCAN_RESULT", text);
        result.putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        scanner.setResult(Activity.RESULT_OK, result);
        scanner.finish();
        return settle();
    }

    /** The system's BOOT_COMPLETED, delivered to the receivers the app declares for it. */
    public Phone boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        return settle();
    }

    public Phone bluetooth(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(on);
        Intent i = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        i.putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        i.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON);
        app.sendBroadcast(i);
        return settle();
    }

    @SuppressWarnings("deprecation")
    public Phone network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(on ? info : null);
        Intent i = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        i.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on);
        app.sendBroadcast(i);
        return settle();
    }

    /**
     * Starts one of the app's activities by class name, with extras (String, Boolean or Integer
     * values, as the activity reads them), as another app, the system or a notification would.
     */
    public Phone start(String className, Map<String, ?> extras) {
        Intent i = new Intent().setComponent(new ComponentName(app, className));
        for (Map.Entry<String, ?> e : extras.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Boolean) i.putExtra(e.getKey(), (Boolean) v);
            else if (v instanceof Integer) i.putExtra(e.getKey(), (Integer) v);
            else i.putExtra(e.getKey(), String.valueOf(v));
        }
        push(i, null, null);
        return settle();
    }

    /**
     * Answers the top activity's request to another app for a result (the system's
     * confirm-credential screen, say) as that app does when the user leaves it.
     */
    public Phone answer(int resultCode) {
        ShadowActivity.IntentForResult r = shadowOf(top()).getNextStartedActivityForResult();
        if (r == null) throw new IllegalStateException(top() + " asked no other app for a result");
        shadowOf(top()).receiveResult(r.intent, resultCode, null);
        return settle();
    }

    public Phone advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return settle();
    }
}
