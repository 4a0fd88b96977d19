/*
 * Checks two SDKs reached through the bridge. ShowAppReview in wtgoogleplaycore is expected to
 * launch its flow on the Unity activity and log three progress lines under its own tag.
 * SetUserInfoEx in FairguardPlugin is expected to pass role data on only when all six keys are
 * present.
 */
package com.tortemex.googlecore;

import static com.tortemex.sdkbase.UnityHost.logs;
import static org.junit.Assert.assertEquals;

import com.tortemex.fairguardsdk.FairguardPlugin;
import com.tortemex.sdkbase.UnityHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReviewAndProtectionTest {
    @Test
    public void showAppReviewRequestsTheInfoAndLaunchesTheFlow() throws Exception {
        UnityHost host = new UnityHost();
        host.call("ShowAppReview", "", wtgoogleplaycore.class.getName());

        assertEquals(Arrays.asList("review flow launched on com.tortemex.sdkbase.TortemexUnityActivity"), logs("ReviewManager"));
        assertEquals(Arrays.asList("开始请求商店评价窗口!!", "开启评价窗口成功!!", "开启评价窗口结束!!"), logs("ShowAppReview"));
    }

    @Test
    public void setUserInfoExHandsOnAllSixKeysOrNothing() throws Exception {
        UnityHost host = new UnityHost();
        // The protection SDK's Init runs once, while the host starts the activity, before any call
        // is made.
        assertEquals(Arrays.asList("Init()"), logs("SWProtectSDK"));
        String five = "{\"roleName\":\"Ayla\",\"roleAccount\":\"acc\",\"roleId\":\"42\",\"serverName\":\"S1\",\"channelName\":\"google\"";

        // Five keys without gameJson: nothing is passed on, which is why the final log holds
        // Init() and a single setUserInfoEx line.
        host.call("SetUserInfoEx", five + "}", FairguardPlugin.class.getName());
        host.call("SetUserInfoEx", five + ",\"gameJson\":\"{}\"}", FairguardPlugin.class.getName());

        assertEquals(Arrays.asList("Init()", "setUserInfoEx(Ayla, acc, 42, S1, google, {})"), logs("SWProtectSDK"));
    }
}
