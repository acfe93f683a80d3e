/*
 * Shares images and a fixed web page link to WeChat through the WeChat open SDK, and receives the
 * SDK's callbacks once a share finishes. The static send methods each build a media message, put
 * the share mode at the start of its transaction, pick a chat or timeline scene and send it
 * through an IWXAPI that the caller supplies. When the activity is launched it creates its own
 * IWXAPI in a static field and hands the intent to the SDK, which calls back onReq or onResp.
 * onResp reads the mode back from the transaction to report a successful share to AppActivity,
 * then closes the activity.
 */
package com.bratetec.blockscrash.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.bratetec.blockscrash.R;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

import org.cocos2dx.javascript.AppActivity;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Set on every onCreate and reused by onNewIntent, so onNewIntent relies on onCreate having
     * run first; the send methods use their own api parameter, not this field.
     */
    private static IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The third argument asks the SDK to check the app signature.
        api = WXAPIFactory.createWXAPI(this, APP_ID, true);
        api.handleIntent(getIntent(), this);
    }

    /**
     * The share mode comes first so that onResp can recover it from the transaction's first
     * character; for toTimeline 1 and type "img" the result is "1_$_img" followed by the current
     * milliseconds. Both callers pass a type, so they never reach the branch that returns only the
     * time.
     */
    private static String buildTransaction(int toTimeline, String type) {
        if (type == null) {
            return String.valueOf(System.currentTimeMillis());
        }
        return toTimeline + "_$_" + type + System.currentTimeMillis();
    }

    /**
     * Checks that WeChat is installed, then decodes both files: the big image is the shared
     * content and the small one becomes the thumbnail. Each failure shows a toast and returns
     * without sending.
     */
    public static void sendImageWithAPI(IWXAPI api, AppActivity activity, int toTimeline, String imageSmallFile, String imageBigFile) {
        if (!api.isWXAppInstalled()) {
            Toast.makeText(activity, "请先安装微信", Toast.LENGTH_LONG).show();
            return;
        }
        Bitmap bmpSmall = BitmapFactory.decodeFile(imageSmallFile);
        Bitmap bmpBig = BitmapFactory.decodeFile(imageBigFile);
        if (bmpSmall == null) {
            Toast.makeText(activity, "image path not find, path:" + imageSmallFile, Toast.LENGTH_LONG).show();
            return;
        }
        if (bmpBig == null) {
            Toast.makeText(activity, "image path not find, path:" + imageBigFile, Toast.LENGTH_LONG).show();
            return;
        }
        WXImageObject imgObj = new WXImageObject(bmpBig);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        // Passing true recycles bmpSmall once its bytes are taken; bmpBig is not recycled because
        // the image object was built from it.
        msg.thumbData = bmpToByteArray(bmpSmall, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction(toTimeline, "img");
        req.message = msg;
        // Only toTimeline 1 goes to the timeline, and only if checkCanSendToTimeline passes; 0,
        // any other value, or an older WeChat all fall back to a chat session. For example,
        // toTimeline 2 is sent to a session, but its transaction starts with "2", which onResp
        // does not report.
        if (toTimeline == 0) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else if (toTimeline != 1) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else if (checkCanSendToTimeline(api)) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        api.sendReq(req);
    }

    /**
     * Shares a fixed web page link; toTimeline 0 gets the launcher icon and the shorter title,
     * while any other value gets the share logo and the longer title.
     */
    public static void sendURLWithAPI(IWXAPI api, AppActivity activity, String url, int toTimeline) {
        String title;
        String description;
        if (!api.isWXAppInstalled()) {
            Toast.makeText(activity, "请先安装微信", Toast.LENGTH_LONG).show();
            return;
        }
        WXWebpageObject webPageObj = new WXWebpageObject();
        webPageObj.webpageUrl = "https://puzzle-game.example/share/";
        WXMediaMessage msg = new WXMediaMessage(webPageObj);
        Bitmap bmp = null;
        if (toTimeline == 0) {
            title = "方块消消消，玩到停不下来！";
            description = "风格简约，轻松好玩，快来体验一下吧！";
            bmp = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
        } else {
            title = "方块消消消，玩到停不下来，快来体验一下吧！";
            description = "风格简约，轻松好玩，快来体验一下吧！";
            bmp = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.logo_for_weixin_share);
        }
        msg.title = title;
        msg.description = description;
        // The resource bitmap is recycled after compression because it serves only as the
        // thumbnail.
        msg.thumbData = bmpToByteArray(bmp, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction(toTimeline, "webpage");
        req.message = msg;
        if (toTimeline == 0) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else if (toTimeline != 1) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else if (checkCanSendToTimeline(api)) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        api.sendReq(req);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest launch before the SDK handles it.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    public void onReq(BaseReq req) {
        switch (req.getType()) {
        }
    }

    public void onResp(BaseResp resp) {
        // Every response, success or not, ends in finish(); only ERR_OK with a leading "0" or "1"
        // is reported to analytics.
        switch (resp.errCode) {
            default:
                // The transaction starts with the share mode (see buildTransaction)
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    if (resp.transaction.substring(0, 1).equals("1")) {
                        AppActivity.analyticsShare(1);
                    } else if (resp.transaction.substring(0, 1).equals("0")) {
                        AppActivity.analyticsShare(0);
                    }
                }
                finish();
                return;
        }
    }

    private void backToAppActivityWithSuccess(boolean success) {
        finish();
    }

    /**
     * Compares the API level reported by the installed app against Build.TIMELINE_SUPPORTED_SDK_INT;
     * below it, sends go to scene 0.
     */
    private static boolean checkCanSendToTimeline(IWXAPI api) {
        return api.getWXAppSupportAPI() >= Build.TIMELINE_SUPPORTED_SDK_INT;
    }

    /**
     * Compresses to PNG, which is lossless, so the quality value 100 has no effect, and returns
     * the bytes. With needRecycle set the bitmap must not be used afterwards. A failure on close
     * is only printed, since the bytes have already been copied out.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
