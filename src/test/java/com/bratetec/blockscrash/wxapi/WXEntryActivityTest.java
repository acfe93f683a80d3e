/*
 * Checks the WeChat share flow with Robolectric, from the game activity's send calls to the reply
 * that comes back into WXEntryActivity. Each test starts a real AppActivity and an SDK API object,
 * and most register a WeChat package through the shadow package manager first. Outgoing requests
 * are read back from the next started activity intent, and replies are built as intents aimed at
 * WXEntryActivity. Share reports are checked in the log lines that FirebaseAnalytics.logEvent
 * writes under its tag.
 */
package com.bratetec.blockscrash.wxapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.bratetec.blockscrash.R;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private static final String WECHAT = "com.tencent.mm";
    /**
     * Both paths are relative, so they resolve against the module directory that the test runs in.
     */
    private static final String SMALL = "src/main/res/mipmap/ic_launcher.png";
    private static final String BIG = "src/main/res/mipmap/logo_for_weixin_share.png";

    private AppActivity game;
    private IWXAPI api;

    @Before
    public void startGame() {
        // With invalid data disallowed, a path that does not decode yields a null bitmap, which
        // the missing-image test depends on.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The final true asks the SDK to check the target app's signature, which is why
        // installWeChat copies the SDK's own signature value.
        api = WXAPIFactory.createWXAPI(game, WXEntryActivity.APP_ID, true);
    }

    /** The WeChat app, as the package manager sees it on a device where it is installed. */
    private static void installWeChat(int apiLevel) throws Exception {
        // The expected signature is read by reflection from a private static field, so the
        // registered package matches whatever value the SDK holds.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = WECHAT;
        info.signatures = new Signature[] {new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = WECHAT;
        info.applicationInfo.metaData = new Bundle();
        // The value put under this metadata key is the only thing that differs between the
        // current-WeChat and old-WeChat tests (553779201 against 553779200).
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", apiLevel);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The request that the SDK handed to WeChat, or null when nothing was sent. */
    private static SendMessageToWX.Req sentRequest() {
        // getNextStartedActivity removes the intent from the queue, so each call sees a given
        // start only once.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (sent == null) {
            return null;
        }
        // Any start aimed at another package fails the test here, before the extras are parsed.
        assertEquals(WECHAT, sent.getComponent().getPackageName());
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(sent.getExtras());
        return req;
    }

    /** WeChat's reply to a share, built as WeChat builds it. */
    private static Intent reply(int errCode, String transaction) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        resp.transaction = transaction;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        // The same content string goes both into its own extra and into the checksum extra, so
        // both must be built from one value.
        String content = "weixin://sendresp?appid=" + WXEntryActivity.APP_ID;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class);
        intent.putExtras(extras);
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        intent.putExtra("_wxapi_command_type", 2);
        intent.putExtra("_mmessage_content", content);
        intent.putExtra("_mmessage_sdkVersion", Build.SDK_INT);
        intent.putExtra("_mmessage_appPackage", WECHAT);
        intent.putExtra("_mmessage_checksum",
                com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, WECHAT));
        return intent;
    }

    /**
     * Each entry is the full log message, such as "event share Bundle[{mode=1}]", so tests compare
     * the event name and its params together.
     */
    private static List<String> sharesLogged() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        return events;
    }

    private void assertThumbIs(int mipmap, SendMessageToWX.Req req) {
        // The expected bytes come from the same bmpToByteArray conversion of the decoded mipmap,
        // so this compares encoded output rather than pixels.
        assertArrayEquals(WXEntryActivity.bmpToByteArray(
                BitmapFactory.decodeResource(game.getResources(), mipmap), true), req.message.thumbData);
    }

    @Test
    public void sharesPictureToTimeline() throws Exception {
        installWeChat(553779201);
        WXEntryActivity.sendImageWithAPI(api, game, 1, SMALL, BIG);
        SendMessageToWX.Req req = sentRequest();
        assertEquals(1, req.scene);
        // Transactions begin with the scene number, then "_$_", then the media kind; the reply
        // tests rely on the same layout.
        assertTrue(req.transaction, req.transaction.startsWith("1_$_img"));
        byte[] image = ((WXImageObject) req.message.mediaObject).imageData;
        // The shared image must decode back to a 96-pixel-wide bitmap.
        assertEquals(96, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
        assertArrayEquals(WXEntryActivity.bmpToByteArray(BitmapFactory.decodeFile(SMALL), true),
                req.message.thumbData);
    }

    @Test
    public void pictureThatDoesNotDecodeIsNotShared() throws Exception {
        installWeChat(553779201);
        // Only the big image path is bad here, so the toast names that path and the queue holds no
        // start.
        WXEntryActivity.sendImageWithAPI(api, game, 1, SMALL, "/no/such/big.png");
        assertEquals("image path not find, path:/no/such/big.png", ShadowToast.getTextOfLatestToast());
        assertNull(sentRequest());
    }

    @Test
    public void withoutWeChatNothingIsShared() {
        // No package is registered, so the SDK finds no WeChat and only the toast appears.
        WXEntryActivity.sendImageWithAPI(api, game, 1, SMALL, BIG);
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        assertNull(sentRequest());
    }

    @Test
    public void sharesPageToFriendWithShortTitleAndLauncherIcon() throws Exception {
        installWeChat(553779201);
        // The string argument does not reach the title, which is always the fixed short text
        // asserted below.
        WXEntryActivity.sendURLWithAPI(api, game, "ignored", 0);
        SendMessageToWX.Req req = sentRequest();
        assertEquals(0, req.scene);
        assertTrue(req.transaction, req.transaction.startsWith("0_$_webpage"));
        assertEquals("方块消消消，玩到停不下来！", req.message.title);
        assertThumbIs(R.mipmap.ic_launcher, req);
    }

    @Test
    public void oldWeChatGetsTimelinePageAsSceneZero() throws Exception {
        // With the value one lower, a timeline request (scene 1) is sent as scene 0, with the long
        // title and the share logo as its thumbnail.
        installWeChat(553779200);
        WXEntryActivity.sendURLWithAPI(api, game, "ignored", 1);
        SendMessageToWX.Req req = sentRequest();
        assertEquals(0, req.scene);
        assertEquals("方块消消消，玩到停不下来，快来体验一下吧！", req.message.title);
        assertThumbIs(R.mipmap.logo_for_weixin_share, req);
    }

    @Test
    public void successfulReplyReportsShareAndFinishes() {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, reply(0, "1_$_img1700000000000"))
                .setup().get();
        // The transaction "1_$_img…" turns into mode=1, so the leading scene number is what gets
        // reported.
        assertEquals(List.of("event share Bundle[{mode=1}]"), sharesLogged());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void cancelledReplyReportsNothingAndFinishes() {
        // An error code of -2 still finishes the entry activity, but no share event is logged.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, reply(-2, "1_$_img1700000000000"))
                .setup().get();
        assertEquals(List.of(), sharesLogged());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void replyHandedToRunningEntryIsReported() {
        // An empty intent carries no response, so the entry stays open and waits for one.
        ActivityController<WXEntryActivity> controller =
                Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup();
        assertFalse(controller.get().isFinishing());
        assertEquals(List.of(), sharesLogged());
        // newIntent hands the reply to the running instance; the mode then comes from the
        // "0_$_webpage" transaction.
        controller.newIntent(reply(0, "0_$_webpage1700000000000"));
        assertEquals(List.of("event share Bundle[{mode=0}]"), sharesLogged());
        assertTrue(controller.get().isFinishing());
    }
}
