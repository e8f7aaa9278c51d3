/*
 * Test host stand-in: puts the platform's AndroidKeyStore provider and the device's ANDROID_ID in
 * place before the app's Application is created, as a phone has them before any app starts.
 * Robolectric finds this plug-in through META-INF/services; the app itself never installs the provider.
 * Each test is a new app process: Robolectric resets Android's state but keeps one class loader for
 * all tests, so the app's own process-level statics (singletons, cached contexts, first-launch flags)
 * are set back here to what a new process starts with.
 */
package com.lorvalia.testhost;

import android.provider.Settings;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class HostPlugin implements TestEnvironmentLifecyclePlugin {
    private static final String[] PROCESS_STATICS = {
            "com.gt.fido.uafv1.client.AppContext:appContext",
            "com.gt.fido.uafv1.asm.AsmUtils:context,registrationDao",
            "com.gt.fido.uafv1.authenticator.BioPromptWrapper:activePrompt,activeCancellationSignal",
            "com.gt.fido.uafv1.authenticator.TokenLoginActivity:instance",
            "com.gt.common.SdkLog:logLevel,logToFileEnabled,appContext,logFile",
            "com.lorvalia.utility.log.Logger:appContext,logDir,logFile",
            "com.lorvalia.utility.log.LogEnable:pressCount,lastPressTime",
            "com.lorvalia.bluetooth.GTBluetoothRfcomm:instance",
            "com.lorvalia.bluetooth.GTBluetoothLE:instance",
            "com.lorvalia.business.model.GTToken:instance,tokenApi",
            "com.lorvalia.business.model.FiniteStateMachine:instance",
            "com.lorvalia.business.db.AppDatabase:sInstance",
            "com.lorvalia.business.db.DataRepository:instance",
            "com.lorvalia.business.MainService:sInstance",
            "com.lorvalia.business.ui.SplashScreenActivity:launched",
            "androidx.startup.AppInitializer:sInstance",
            "com.lorvalia.business.model.Globals:mMfa,mAppExecutors,mAppDatabase,mDataRepository,mIsInForeground,"
                    + "mIsAcceptedRegistration,transactionId,currentRegType,btDeviceName,btAdvertisementIdentifier,"
                    + "isSupportedBLEAdvertisement",
    };

    /** The process lifecycle (androidx) as a new process has it: nothing started, no observers. */
    private static void freshProcessLifecycle() {
        try {
            Field initialized = Class.forName("androidx.lifecycle.LifecycleDispatcher").getDeclaredField("initialized");
            initialized.setAccessible(true);
            ((java.util.concurrent.atomic.AtomicBoolean) initialized.get(null)).set(false);
            ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
            Object[][] fields = {{"startedCounter", 0}, {"resumedCounter", 0}, {"pauseSent", true}, {"stopSent", true},
                    {"handler", null}, {"registry", new LifecycleRegistry(owner)}};
            for (Object[] f : fields) {
                Field field = ProcessLifecycleOwner.class.getDeclaredField((String) f[0]);
                field.setAccessible(true);
                field.set(owner, f[1]);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onSetupApplicationState() {
        for (String entry : PROCESS_STATICS) {
            String[] parts = entry.split(":");
            try {
                Class<?> c = Class.forName(parts[0], true, HostPlugin.class.getClassLoader());
                for (String name : parts[1].split(",")) {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    f.set(null, f.getType().isPrimitive() ? Array.get(Array.newInstance(f.getType(), 1), 0) : null);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(entry, e);
            }
        }
        freshProcessLifecycle();
        AndroidKeyStoreStandIn.install();
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5e3a2b9c81d04f67"); // every phone has one
    }
}
