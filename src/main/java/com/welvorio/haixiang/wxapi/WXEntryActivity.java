/*
 * Activity that the WeChat Open SDK delivers requests and responses to. It builds an IWXAPI from
 * the app id given by Util and hands each incoming intent to it, which calls back onReq or onResp.
 * onReq pulls extInfo out of an app-extend message and passes it as app_params to UzWx.miniToApp
 * when that callback is set. onResp rebroadcasts the response to this app under the action
 * "<package>.weixinshare", with a login code or extMsg when the type carries one, logs the error
 * code and finishes.
 */
package com.welvorio.haixiang.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;
import com.uzmap.pkg.uzmodules.uzWx.utils.Util;

import org.json.JSONObject;

//微信登录回调
public class WXEntryActivity extends Activity implements  IWXAPIEventHandler{
    private static final String TAG = "WXEntryActivity";
    private  IWXAPI api;
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // onNewIntent reuses this api instance, so it is only created here.
        api = WXAPIFactory.createWXAPI(this, Util.getAppId(getApplicationContext()), false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent instead of the one that
        // started the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        if(baseReq != null) {
            try{
                // A request of another type, or a message whose media is not a WXAppExtendObject,
                // throws a ClassCastException that the catch absorbs, so only app-extend messages
                // reach the callback.
                ShowMessageFromWX.Req req = (ShowMessageFromWX.Req) baseReq;
                if(req != null) {
                    WXAppExtendObject wxAppExtendObject = (WXAppExtendObject) req.message.mediaObject;


                    String params = wxAppExtendObject.extInfo;
                    JSONObject app_params = new JSONObject();
                    app_params.put("app_params", params);

                    if(UzWx.miniToApp != null) {
                        UzWx.miniToApp.success(app_params, false);
                    }
                }// end  if(req != null) {
            }catch (Exception ex) {

            }
        }//end   if(baseReq != null) {


    }

    @Override
    public void onResp(BaseResp baseResp) {

        // Every response carries errCode, type and msg; type lets the receiver tell which extra
        // follows.
        Intent baseIntent = new Intent();
        baseIntent.putExtra("errCode", baseResp.errCode);
        baseIntent.putExtra("type", baseResp.getType());
        baseIntent.putExtra("msg", baseResp.errStr);
        // An auth response carries a login code, a mini-program launch carries extMsg.
        switch (baseResp.getType()){
            case ConstantsAPI.COMMAND_SENDAUTH:
                baseIntent.putExtra("code", ((SendAuth.Resp)baseResp).code);
                break;
            case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                baseIntent.putExtra("extMsg", ((WXLaunchMiniProgram.Resp)baseResp).extMsg);
                break;
        }

        baseIntent.setAction(getPackageName() + ".weixinshare");
        // setPackage limits delivery to receivers inside this app, even though the action string
        // is public.
        baseIntent.setPackage(getPackageName());
        sendBroadcast(baseIntent);

        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Log.v(TAG, "发送成功");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Log.v(TAG, "发送取消");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Log.v(TAG, "发送被拒绝");
                break;
            default:
                Log.v(TAG, "发送返回");
                break;
        }
        // The activity finishes after every response, whatever the error code.
        finish();
    }
}
