/*
 * Checks how the update SDK starts the app: the calls that reach the core, the recorded APK time,
 * the USE_LEBIAN and START_CHECK_PRIVACY_PERMISSION switches, and the privacy gate's handling of
 * plugin providers. newProcess clears LBSdkHelper's and BaseLoader's singletons and MUST_CL and
 * empties the log before each test, so every test starts as a fresh process would. noProviders
 * clears the bound providers afterwards. Switches are set as manifest meta-data through the
 * package manager shadow, and results are read from the LBSdkCore log tag and the lebian_base
 * preferences.
 */
package com.fenretia.immt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import com.galtenor.assetsonly.LBSdkHelper;
import com.galtenor.assetsonly.base.BaseLoader;
import com.tortemex.sdkbase.UnityHost;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Each test starts a new ImmtApplication on the app's base context, with the update SDK's
 * singletons cleared, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateSdkStartTest {
    private Context base;

    /**
     * Nulls a static field by reflection; used on the singletons' instance fields so that
     * getInstance builds a new object.
     */
    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Writes the list into the current ActivityThread's bound application data, which is where the
     * privacy gate reads the providers; passing null clears it.
     */
    private static void bindDataProviders(Object providers) throws Exception {
        Field bound = ActivityThread.class.getDeclaredField("mBoundApplication");
        bound.setAccessible(true);
        Object bindData = bound.get(ActivityThread.currentActivityThread());
        Field field = bindData.getClass().getDeclaredField("providers");
        field.setAccessible(true);
        field.set(bindData, providers);
    }

    @Before
    public void newProcess() throws Exception {
        clear(LBSdkHelper.class, "instance");
        clear(BaseLoader.class, "instance");
        BaseLoader.MUST_CL = null;
        ShadowLog.clear();
        // The base context is kept rather than the application, so each test can attach it to a
        // new ImmtApplication.
        base = RuntimeEnvironment.getApplication().getBaseContext();
    }

    @After
    public void noProviders() throws Exception {
        bindDataProviders(null);
    }

    private void switches(boolean useLebian, boolean checkPrivacy) {
        Bundle metaData = new Bundle();
        metaData.putBoolean("USE_LEBIAN", useLebian);
        metaData.putBoolean("START_CHECK_PRIVACY_PERMISSION", checkPrivacy);
        // Editing the installed package's record lets SwitchUtil.getSwitch see these values
        // through getApplicationInfo.
        shadowOf(base.getPackageManager()).getInternalMutablePackageInfo(base.getPackageName()).applicationInfo.metaData = metaData;
    }

    private ImmtApplication start() {
        ImmtApplication app = new ImmtApplication();
        // attachBaseContext is protected; the test can call it because it sits in
        // ImmtApplication's package.
        app.attachBaseContext(base);
        app.onCreate();
        return app;
    }

    private static List<String> core() {
        return UnityHost.logs("LBSdkCore");
    }

    private long lastVersionSdk() {
        // -1 means startBase never wrote the key.
        return base.getSharedPreferences("lebian_base", Context.MODE_PRIVATE).getLong("lastVersionSdk", -1);
    }

    @Test
    public void startReachesTheCoreAndRecordsTheApkTime() {
        ImmtApplication app = start();

        List<String> calls = core();
        assertTrue(calls.toString(), calls.contains("init com.fenretia.immt"));
        assertTrue(calls.toString(), calls.contains("attachBaseContext"));
        assertTrue(calls.toString(), calls.contains("onCreate"));
        // The stored value must equal the APK file's modification time, which is what
        // BaseLoader.startBase writes.
        assertEquals(new File(base.getPackageCodePath()).lastModified(), lastVersionSdk());
        // A second onCreate on the same helper singleton is still expected to return true.
        assertTrue(LBSdkHelper.getInstance(app).onCreate(app));
    }

    @Test
    public void useLebianOffLoadsNothingAndAnswersTrueInTheMainProcess() throws Exception {
        switches(false, false);
        // With USE_LEBIAN off, attachBaseContext is expected to return true without loading the
        // core: MUST_CL stays null and the core logs nothing.
        assertTrue(LBSdkHelper.getInstance(base).attachBaseContext(new ImmtApplication(), base));
        assertNull(BaseLoader.MUST_CL);
        assertTrue(core().isEmpty());

        // A process whose name can't be found is not a lebian one.
        clear(LBSdkHelper.class, "instance");
        // An empty process list makes ProcessUtil.getProcessName return null for any pid.
        shadowOf((ActivityManager) base.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());
        assertTrue(LBSdkHelper.getInstance(base).attachBaseContext(new ImmtApplication(), base));
    }

    @Test
    public void firstStartWithPrivacyCheckHidesPluginProvidersAndWaits() throws Exception {
        switches(true, true);
        List<ProviderInfo> providers = new ArrayList<>();
        // Two providers of the app: one named under the plugin's package and one of the app's own,
        // so the test can tell which of them the gate rewrites.
        for (String name : new String[] {"com.galtenor.kxqp.platform.proxy.gameplugin.Provider", "com.fenretia.immt.Provider"}) {
            ProviderInfo provider = new ProviderInfo();
            provider.name = name;
            provider.applicationInfo = new ApplicationInfo();
            provider.applicationInfo.packageName = "com.fenretia.immt";
            providers.add(provider);
        }
        bindDataProviders(providers);

        LBSdkHelper helper = LBSdkHelper.getInstance(base);
        assertTrue(helper.attachBaseContext(new ImmtApplication(), base));
        // Only the plugin's provider is expected to have its packageName rewritten; the app's own
        // provider keeps the app's package.
        assertEquals("com.lbsdk.removed.x.y.z", providers.get(0).applicationInfo.packageName);
        assertEquals("com.fenretia.immt", providers.get(1).applicationInfo.packageName);
        // On this gated first start, only the privacy variant of attachBaseContext reaches the
        // core, and startBase does not run, so lastVersionSdk stays at -1.
        assertTrue(core().contains("attachBaseContextPrivacy"));
        assertFalse(core().contains("attachBaseContext"));
        assertEquals(-1, lastVersionSdk());
        // Not initialised: a second call comes back through the gate.
        assertTrue(helper.attachBaseContext(new ImmtApplication(), base));
        assertFalse(core().contains("attachBaseContext"));
    }

    @Test
    public void recordedTimeOfAnotherApkMarksPrivacyCheckedAndGoesOn() {
        switches(true, true);
        // A recorded time 1000 ms later than the current APK's, so the two differ; the gate is
        // then expected to set isCheck and let start-up go on.
        base.getSharedPreferences("lebian_base", Context.MODE_PRIVATE).edit()
                .putLong("lastVersionSdk", new File(base.getPackageCodePath()).lastModified() + 1000).commit();

        start();

        SharedPreferences privacy = base.getSharedPreferences("lebian_privacy", Context.MODE_MULTI_PROCESS);
        assertTrue(privacy.getBoolean("isCheck", false));
        // Besides the preference, a lebian_privacy file is expected in the app's data directory,
        // which is the parent of the cache directory.
        assertTrue(new File(base.getCacheDir().getParent(), "lebian_privacy").exists());
        assertTrue(core().contains("attachBaseContext"));
    }
}
