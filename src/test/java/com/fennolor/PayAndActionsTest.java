/*
 * Robolectric tests of payment, role reporting, key and activity-result handling, and the SDK's
 * Adjust, share and event-log custom actions. pay places an order and returns the first heard
 * entry it adds. request builds an action's param map. The billing class's private "pays" flag is
 * switched by reflection and reset in finally, so billing cancels again afterwards. Server side
 * effects are checked through server.log.
 */
package com.fennolor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.adjust.sdk.Adjust;
import com.fennolor.sdk.core.open.SDKInterface;
import com.fennolor.sdk.core.open.UserInfo;
import com.fennolor.sdk.core.param.OrderParams;
import com.fennolor.sdk.plugin.FennoLorSDK;
import com.fennolor.sdk.plugin.ThirdSDKUtils;
import com.fennolor.stubs.PlayBillingStandIn;
import com.fennolor.stubs.ThirdPartyEventLog;
import com.fennolor.unisdk.FennolorAboardSDK;
import com.fennolor.yj.YZFActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PayAndActionsTest extends SdkTestBase {

    private String pay(String orderNum, String ext) throws Exception {
        // Capturing the size first makes the returned entry the one this order added, whatever
        // came before it.
        int before = heard.size();
        sdk.pay(new OrderParams("gem100", orderNum, 600, 3, "role-1", ext));
        await(() -> heard.size() > before);
        return heard.get(before);
    }

    private static HashMap<String, String> request(String... keysAndValues) {
        HashMap<String, String> request = new HashMap<String, String>();
        // Arguments alternate key and value; an odd count runs past the end of the array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            request.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return request;
    }

    /** The billing stand-in has no setter: the test alone switches its private flag. */
    private static void setBillingPays(boolean value) throws Exception {
        // The field is static, so setBoolean takes null as its object.
        Field pays = PlayBillingStandIn.class.getDeclaredField("pays");
        pays.setAccessible(true);
        pays.setBoolean(null, value);
    }

    @Test
    public void payGoesThroughBillingAndTheServerCheck() throws Exception {
        passwordLogin("alice", "pw-alice");
        String ext = "{\"NotifyUrl\":\"http://127.0.0.1:18080/notify\"}";
        // While billing does not pay, the order ends as cancelled. Once it pays, order-1 succeeds
        // and the server logs its notify URL.
        assertEquals("payCancelled:pay cancelled!", pay("order-1", ext));
        setBillingPays(true);
        try {
            assertEquals("paySucceed:pay success!", pay("order-1", ext));
            assertTrue(server.log.contains("paid order-1 notify http://127.0.0.1:18080/notify"));
            // Paying order-1 a second time fails. order-2 with an empty ext fails with "pay failed
            // info" and a toast, and the server log still holds one line.
            assertEquals("payFailed:pay failed!", pay("order-1", ext));
            assertEquals("payFailed:pay failed info", pay("order-2", "{}"));
            assertEquals("网络繁忙，请重新支付", toast());
            assertEquals(1, server.log.size());
        } finally {
            setBillingPays(false);
        }
    }

    @Test
    public void submitUserInfoSendsRoleAndLevel() throws Exception {
        passwordLogin("alice", "pw-alice");
        List<String> completed = new ArrayList<String>();
        SDKInterface.CompleteCallBack cb = (result, msg) -> completed.add(msg);
        // The report with an empty role id sends nothing to the server. The role login and the
        // level change add one line each, and the level also reaches the third-party event log.
        // The callback fires for all three reports.
        sdk.submitUserInfo(SDKInterface.UserInfoType.LOGIN, new UserInfo("", null), cb);
        sdk.submitUserInfo(SDKInterface.UserInfoType.LOGIN, new UserInfo("role-7", null), cb);
        sdk.submitUserInfo(SDKInterface.UserInfoType.ROLE_LEVEL_CHANGE, new UserInfo("role-7", "12"), cb);
        await(() -> server.log.size() == 2);
        settle();
        assertTrue(server.log.contains("role role-7 of " + FennoLorSDK.mAccountInfo.getCurAccount().info.get("userid")));
        assertTrue(server.log.contains("event LevelAchieved=12"));
        assertEquals(2, server.log.size());
        assertTrue(ThirdPartyEventLog.events.contains("LevelAchieved {level=12}"));
        assertEquals("[LOGIN, LOGIN, ROLE_LEVEL_CHANGE]", completed.toString());
    }

    @Test
    public void keysAndActivityResults() throws Exception {
        // onKeyDown returns false for the back key here.
        assertFalse(sdk.onKeyDown(KeyEvent.KEYCODE_BACK, null, null));
        ThirdSDKUtils.thirdLogin(game, ThirdSDKUtils.PLATFORM_GP);
        Intent result = signIn(game, "gina");
        // 3100 is ZLThirdParty's sign-in request code, so forwarding the result through the SDK
        // completes the Google login.
        sdk.onActivityResult(3100, Activity.RESULT_OK, result, null);
        await(() -> heard.size() == 2);
        assertTrue(heard.get(1).startsWith("loginSucceed:"));
    }

    @Test
    public void adjustActions() throws Exception {
        // Grants INTERNET and builds YZFActivity before any event is sent. Clearing the log leaves
        // only the lines written from here on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Robolectric.buildActivity(YZFActivity.class).setup();
        ShadowLog.clear();
        // A full pay event logs its order id and its revenue as "4.99000 USD". A pay event with
        // only its type is still tracked. A request with no eventToken logs "sendAdjustEvent
        // error".
        sdk.customAction("sendAdjustEvent", request("eventToken", "abc123", "eventValue", "{\"adjustType\":\"pay\","
                + "\"extKey\":\"k\",\"extValue\":\"v\",\"price\":\"4.99\",\"currency\":\"USD\",\"orderId\":\"o-1\"}"), null);
        sdk.customAction("sendAdjustEvent", request("eventToken", "def456", "eventValue", "{\"adjustType\":\"pay\"}"), null);
        sdk.customAction("sendAdjustEvent", request("eventValue", "{}"), null);
        await(() -> adjustLog().contains("(event'def456')"));
        assertTrue(adjustLog().contains("Added order ID 'o-1'"));
        assertTrue(adjustLog().contains("(event(4.99000 USD, 'abc123'))"));
        assertTrue(ShadowLog.getLogsForTag(FennolorAboardSDK.class.getName()).toString().contains("sendAdjustEvent error"));

        List<String> answered = new ArrayList<String>();
        // getAdjustId returns null and answers through the callback with the action
        // "onGetAdjustId" and a null adjustId.
        assertNull(sdk.customAction("getAdjustId", request(), (action, params) -> answered.add(action + params)));
        assertEquals("[onGetAdjustId{adjustId=null}]", answered.toString());

        // "offLineModle" and "adjustEnable" take the strings "true" or "false"; enabling is
        // checked through Adjust.isEnabled.
        sdk.customAction("setAdjustOffLine", request("offLineModle", "true"), null);
        await(() -> adjustLog().contains("offline mode"));
        sdk.customAction("setAdjustOffLine", request("offLineModle", "false"), null);
        sdk.customAction("setAdjustEnable", request("adjustEnable", "false"), null);
        await(() -> !Adjust.isEnabled());
        sdk.customAction("setAdjustEnable", request("adjustEnable", "true"), null);
        await(Adjust::isEnabled);
        sdk.customAction("setAdjustGdprForgetMe", request(), null);
    }

    private static String adjustLog() {
        return ShadowLog.getLogsForTag("Adjust").toString();
    }

    @Test
    public void shareActions() {
        sdk.customAction("share2Facebook", request("imageUrl", "http://img", "title", "Play", "description", "Come",
                "targetUrl", "http://game"), null);
        ShadowActivity.IntentForResult shared = shadowOf(game).getNextStartedActivityForResult();
        // A Facebook share uses request code 3000 and arrives as a chooser whose EXTRA_INTENT
        // carries the send Intent.
        assertEquals(3000, shared.requestCode);
        Intent send = shared.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Play", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Come\nhttp://game\nhttp://img", send.getStringExtra(Intent.EXTRA_TEXT));

        // When the description is missing, no share activity is started.
        sdk.customAction("share2Facebook", request("imageUrl", "http://img", "title", "Play", "targetUrl", "http://game"), null);
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        sdk.customAction("SharePicture", request("platform", ThirdSDKUtils.PLATFORM_GP, "picture_path", "/sdcard/shot.png",
                "describe", "Look", "linkUrl", "http://game"), null);
        shared = shadowOf(game).getNextStartedActivityForResult();
        // SharePicture uses request code 3002, and its send Intent has the subject "Fennolor".
        assertEquals(3002, shared.requestCode);
        assertEquals("Fennolor", ((Intent) shared.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void eventLogActions() throws Exception {
        // printGameEventLog and each submitAdsInfo with a type add a server event line, and
        // submitAdsInfo without a type adds nothing. The third-party log carries the price as a
        // param only when one is given.
        sdk.customAction("printGameEventLog", request("key", "tutorial", "value", "done"), null);
        sdk.customAction("submitAdsInfo", request("type", "ad_click", "price", "1.5"), null);
        sdk.customAction("submitAdsInfo", request("type", "ad_view"), null);
        sdk.customAction("submitAdsInfo", request("price", "2"), null);
        await(() -> server.log.size() == 3);
        settle();
        assertTrue(server.log.containsAll(Arrays.asList("event tutorial=done", "event ad_click=1.5", "event ad_view=")));
        assertTrue(ThirdPartyEventLog.events.containsAll(Arrays.asList("ad_click {price=1.5}", "ad_view")));
        assertEquals(3, server.log.size());
    }
}
