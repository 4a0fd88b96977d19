/*
 * Drives the app end to end under Robolectric, playing Unity's part. The activity is built and
 * brought up, then SdkBridge's private Init is invoked reflectively as Unity would. Each line of
 * the calls file is then sent through CallMethodReturnVoid. After every call the main looper is
 * drained, so work the SDKs post runs before the next line, and any new toast is printed. At the
 * end the activity is paused, stopped and destroyed.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tortemex.sdkbase.SdkBridge;
import com.tortemex.sdkbase.TortemexUnityActivity;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app under Robolectric (the manifest's Application, then TortemexUnityActivity
 * created, started, resumed) and plays Unity's part with the calls file named by -Dcalls, one line
 * "method|argument|sdkName|firstOnly" at a time. Unity's messages and the log go to standard output
 * (robolectric.logging=stdout), and so do the toasts.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        // setup() runs create, start and resume, so the activity exists and its SDKs are loaded
        // before Init is invoked.
        ActivityController<TortemexUnityActivity> controller = Robolectric.buildActivity(TortemexUnityActivity.class).setup();

        // Unity calls the private Init over JNI.
        Method init = SdkBridge.class.getDeclaredMethod("Init", String.class, String.class);
        init.setAccessible(true);
        init.invoke(SdkBridge.getInstance(), "SdkBridge", "OnSdkMessage");

        int toasts = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Appending three bars and splitting with limit -1 keeps trailing empty fields, so
            // even a bare "InitSdk" gives four fields: "InitSdk", "", "" and "", and firstOnly
            // parses as false; extra fields on a full line are ignored.
            String[] fields = (line + "|||").split("\\|", -1);
            System.out.println("> CallMethodReturnVoid " + line);
            SdkBridge.getInstance().CallMethodReturnVoid(fields[0], fields[1], fields[2], Boolean.parseBoolean(fields[3]));
            // idle runs everything queued on the main looper, so replies the SDKs post are printed
            // before the next call.
            shadowOf(Looper.getMainLooper()).idle();

            // shownToastCount only grows, so comparing it with the last count prints just the
            // newest toast; if one call shows two toasts, only the last text is printed.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
        controller.pause().stop().destroy();
    }
}
