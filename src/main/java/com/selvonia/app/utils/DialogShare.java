/*
 * Dialog with friend, Moments and cancel buttons; any tap closes it, and the first two send a
 * share request through the WeChat open SDK. A friend share carries a mini program object with a
 * web page fallback, and a Moments share carries a web page object. Both use the same title,
 * description and a 120×120 thumbnail of the launcher icon. showBitmap places the dialog at the
 * bottom, full width, before showing it.
 */
package com.selvonia.app.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.selvonia.app.R;
import com.selvonia.app.api.Constants;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Bottom dialog sharing the app to WeChat: a mini program card to a friend, or the web page to Moments.
 */
public class DialogShare extends Dialog implements View.OnClickListener {

    /**
     * Kept for the package check, toasts, resources and the API creation in share.
     */
    private final Context context;

    public DialogShare(Context context) {
        super(context, R.style.dialog);
        this.context = context;
        setContentView(R.layout.base_dialog_share);
        findViewById(R.id.base_share_friend).setOnClickListener(this);
        findViewById(R.id.base_share_timeline).setOnClickListener(this);
        findViewById(R.id.base_share_cancel).setOnClickListener(this);
    }

    /** Shows the dialog at the bottom of the screen. */
    public void showBitmap() {
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        show();
    }

    @Override
    public void onClick(View v) {
        // Dismissed first on every button, cancel included; only the two share buttons go on to
        // share.
        dismiss();
        if (v.getId() == R.id.base_share_friend) {
            share(SendMessageToWX.Req.WXSceneSession);
        } else if (v.getId() == R.id.base_share_timeline) {
            share(SendMessageToWX.Req.WXSceneTimeline);
        }
    }

    private void share(int scene) {
        // Checks for the WeChat package first, so without it the user gets a toast and no request
        // is built.
        if (!Util.checkPackage(context, "com.tencent.mm")) {
            Toast.makeText(context, "未安装微信APP", Toast.LENGTH_SHORT).show();
            return;
        }
        // Created and registered with the app id on every share rather than kept in a field.
        IWXAPI api = WXAPIFactory.createWXAPI(context, Constants.WX_APP_ID, true);
        api.registerApp(Constants.WX_APP_ID);
        WXMediaMessage msg;
        if (scene == SendMessageToWX.Req.WXSceneSession) {
            WXMiniProgramObject program = new WXMiniProgramObject();
            program.webpageUrl = Constants.WX_SHAREURL; // shown by WeChat versions without mini programs
            program.userName = Constants.WX_USERNAME;
            // Targets the released mini program rather than a development or preview build.
            program.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
            msg = new WXMediaMessage(program);
        } else {
            msg = new WXMediaMessage(new WXWebpageObject(Constants.WX_SHAREURL));
        }
        msg.title = Constants.WX_SHARETITLE;
        msg.description = Constants.WX_SHARCONTENT;
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        if (icon != null) {
            // Skipped when the launcher icon does not decode to a bitmap, since decodeResource
            // returns null in that case.
            msg.setThumbImage(Bitmap.createScaledBitmap(icon, 120, 120, true));
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A per-request tag built from the current time, so a reply can be matched to the share
        // that caused it.
        req.transaction = "share" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }
}
