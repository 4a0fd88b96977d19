package com.galtenor.assetsonly;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.os.Build;

import com.galtenor.assetsonly.reflect.android.app.ProviderLookup;
import com.galtenor.assetsonly.util.Logger;
import com.galtenor.assetsonly.util.ProcessUtil;
import com.galtenor.assetsonly.base.BaseLoader;
import com.galtenor.assetsonly.base.BaseUtil;
import com.galtenor.assetsonly.base.SwitchUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 乐变版本sdk助手类
 */
public class LBSdkHelper {
    private static final String TAG = LBSdkHelper.class.getSimpleName();
    private static LBSdkHelper instance;
    private final Context context;
    //标识是否已执行过初始化逻辑
    private boolean initialized = false;
    private boolean attachResult = false;
    private BaseLoader baseLoader;
    private String processName;
    private Object mustInstance;

    private LBSdkHelper(Context context) {
        this.context = context;
    }

    /**
     * 将游戏插件Provider的包名替换为占位包名
     */
    protected static void hideGamePluginProviders() {
        Object activityThread = ProviderLookup.currentActivityThread();
        if (activityThread != null) {
            Object mBoundApplication = ProviderLookup.boundApplication.get(activityThread);
            if (mBoundApplication != null) {
                Object mProviders = ProviderLookup.AppBindData.providers.get(mBoundApplication);
                if (mProviders instanceof List) {
                    List<ProviderInfo> mProviderList = (List<ProviderInfo>) mProviders;
                    for (ProviderInfo pi : mProviderList) {
                        if (pi.name.startsWith("com.galtenor.kxqp.platform.proxy" +
                                ".gameplugin")) {
                            scrubProviderPackage(pi);
                        }
                    }
                }
            }
        }
    }

    /**
     * 标记隐私问题检测过
     */
    private void markPrivacyChecked(Context ctx) {
        // The marker file sits in the app data directory, the parent of the cache directory.
        File file = new File(ctx.getCacheDir().getParent(), "lebian_privacy");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // From SDK 11 the multi-process mode is used, so other processes of the app reread the
        // flag.
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("lebian_privacy",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context
                        .MODE_MULTI_PROCESS);
        if (!sharedPreferences.getBoolean("isCheck", false)) {
            sharedPreferences.edit().putBoolean("isCheck", true).commit();
        }
    }

    private static void scrubProviderPackage(ProviderInfo pi) {
        // From API 30 the provider gets its own copy of ApplicationInfo, so the rename below
        // changes only this provider and leaves the original object untouched. Below 30 the
        // existing object is changed in place, so anything else that refers to it sees the
        // placeholder too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pi.applicationInfo = new ApplicationInfo(pi.applicationInfo);
        }
        pi.applicationInfo.packageName = "com.lbsdk.removed.x.y.z";
    }

    private boolean isLebianProcess() {
        return processName != null && (processName.contains(":lebian") || processName.endsWith(":lbmain"));
    }

    /**
     * 获取本类的实例对象
     *
     * @param context context
     * @return LBSdkHelper 实例对象
     */
    public static LBSdkHelper getInstance(Context context) {
        // The context from the first call is kept, and contexts passed later are ignored.
        synchronized (LBSdkHelper.class) {
            if (instance == null) {
                instance = new LBSdkHelper(context);
            }
        }
        return instance;
    }

    protected Object callMust(int action, Object[] args) {
        if (processName == null) {
            processName = ProcessUtil.getProcessName(context, android.os.Process.myPid());
        }
        Object result = null;
        try {
            // Loading happens only while the must class loader is unset, and init runs only in the
            // main process.
            if (BaseLoader.MUST_CL == null) {
                BaseLoader baseLoader = BaseLoader.getInstance(context);
                if (processName != null && processName.equals(context.getApplicationInfo()
                        .processName)) {
                    baseLoader.init();
                }
                baseLoader.load(processName);
            }
            Class<?> clazz = Class.forName("com.galtenor.assetsonly.must.LBSdkHelper", false,
                    BaseLoader.MUST_CL);
            // The must instance is created once, from the helper's context. attachBaseContext
            // creates it from baseContext instead.
            if (mustInstance == null) {
                Method getInstance = clazz.getDeclaredMethod("getInstance", Context.class);
                getInstance.setAccessible(true);
                mustInstance = getInstance.invoke(null, context);
            }
            Method callMust = clazz.getDeclaredMethod("callMust", int.class, Object[].class);
            callMust.setAccessible(true);
            // Any failure is printed and the method returns null.
            result = callMust.invoke(mustInstance, action, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Application.attachBaseContext接入点
     *
     * @param app         application
     * @param baseContext 原始context
     * @return 执行结果
     */
    public synchronized boolean attachBaseContext(Application app, final Context baseContext) {
        if (processName == null) {
            processName = ProcessUtil.getProcessName(context, android.os.Process.myPid());
        }

        if (!SwitchUtil.getSwitch(baseContext, "USE_LEBIAN", true)) {
            // With the switch off, only lebian processes return false and nothing is loaded.
            return !isLebianProcess();
        }

        if (initialized) {
            return attachResult;
        }

        //是否是主进程
        final boolean mainProcess = processName != null && processName.equals(context.getApplicationInfo().processName);
        //:lebian.base进程直接返回
        if (processName != null && processName.endsWith(":lebian.base")) {
            // Here initialized is still false and attachResult is only set after it becomes true.
            // So in :lebian.base this returns the default false and never loads BaseLoader.
            return attachResult;
        }
        //本次调用是否加载了BaseLoader
        boolean loadedNow = false;
        if (baseLoader == null) {
            baseLoader = BaseLoader.getInstance(context);
            if (mainProcess) {
                baseLoader.init();
            }
            baseLoader.load(processName);
            try {
                Class<?> clazz = Class.forName("com.galtenor.assetsonly.must.LBSdkHelper",
                        false, BaseLoader.MUST_CL);
                Method getInstance = clazz.getDeclaredMethod("getInstance", Context.class);
                getInstance.setAccessible(true);
                mustInstance = getInstance.invoke(null, baseContext);
                //调用init
                Method initMust = clazz.getDeclaredMethod("init", String.class);
                initMust.setAccessible(true);
                initMust.invoke(mustInstance, processName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadedNow = true;
        }

        boolean privacyIsChecked = false;
        //开启隐私检测开关后，执行隐私检测
        if (SwitchUtil.getSwitch(baseContext, "START_CHECK_PRIVACY_PERMISSION", false)) {
            SharedPreferences sharedPreferences = baseContext.getSharedPreferences("lebian_privacy",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context
                            .MODE_MULTI_PROCESS);
            // Either the preference flag or the marker file counts as checked.
            boolean privacyChecked = sharedPreferences.getBoolean("isCheck", false);
            if (!privacyChecked) {
                File privacyFile = new File(baseContext.getCacheDir().getParent(),
                        "lebian_privacy");
                privacyChecked = privacyFile.exists();
            }
            privacyIsChecked = privacyChecked;
            Logger.log(TAG, "privacyIsChecked:%s", privacyIsChecked);
            //如果没有检测过，那么检测一次
            if (!privacyChecked) {
                //比较lebian_base里缓存的时间与当前apk的最后修改时间
                BaseUtil.Prefs basePrefs = new BaseUtil.Prefs(context, "lebian_base");
                long lastVersionSdk = (long) basePrefs.get("lastVersionSdk", 0L);
                long currentApkLastModified = new File(context.getPackageCodePath()).lastModified
                        ();
                //缓存时间非0且与当前apk修改时间不同时，直接标记为已检测
                if (lastVersionSdk != 0 && lastVersionSdk != currentApkLastModified) {
                    markPrivacyChecked(baseContext);
                } else {
                    // This branch returns without setting initialized, so later calls come back
                    // here. On the first call baseLoader was just created, so loadedNow is true
                    // and attachBaseContextPrivacy runs. On later calls baseLoader already exists,
                    // so they only return true.
                    if (loadedNow) {
                        //提前去除游戏插件的provider
                        hideGamePluginProviders();
                        // Game plugin providers are renamed before this exit, so even lebian
                        // processes that return false no longer carry them under the real package.
                        if (isLebianProcess()) {
                            return false;
                        }

                        try {
                            Class<?> clazz = Class.forName(
                                    "com.galtenor.assetsonly.must.LBSdkHelper", false,
                                    BaseLoader.MUST_CL);
                            Method attachBaseContextPrivacy = clazz.getDeclaredMethod
                                    ("attachBaseContextPrivacy",
                                            Application.class, Context.class);
                            attachBaseContextPrivacy.setAccessible(true);
                            attachBaseContextPrivacy.invoke(mustInstance, app, baseContext);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return true;
                }
            }
            //同步缓存标记
            sharedPreferences.edit().putBoolean("isCheck", true).commit();
        }

        //标记已初始化
        initialized = true;

        Logger.log(TAG, "runningOnVm %s, procName %s privacy:%s",
                ProcessUtil.isRunningOnVm(), processName, privacyIsChecked);

        // startBase runs only in the main process, after the privacy gate has passed.
        if (mainProcess) {
            baseLoader.startBase();
        }

        try {
            Class<?> clazz = Class.forName("com.galtenor.assetsonly.must.LBSdkHelper", false,
                    BaseLoader.MUST_CL);
            Method attachBaseContext = clazz.getDeclaredMethod("attachBaseContext",
                    Application.class, Context.class);
            attachBaseContext.setAccessible(true);
            // If the reflective call fails, attachResult stays false while initialized is already
            // true, so every later call returns false.
            attachResult = (boolean) attachBaseContext.invoke(mustInstance, app, baseContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.log(TAG, "attachBaseContext() end, exec %s", attachResult);
        return attachResult;
    }

    public boolean onCreate(Application application) {
        // Skipped when the process name is unknown or is :lebian.base. The stored attach result is
        // returned either way.
        if (processName != null && !processName.endsWith(":lebian.base")) {
            try {
                Class<?> clazz = Class.forName("com.galtenor.assetsonly.must.LBSdkHelper", false, BaseLoader
                        .MUST_CL);
                Method method = clazz.getDeclaredMethod("onCreate", Application.class);
                method.setAccessible(true);
                method.invoke(mustInstance, application);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return attachResult;
    }
}
