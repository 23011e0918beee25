/*
 * Tests WXEntryActivity, the screen that receives SDK callbacks. receive builds the launch intent
 * with the SDK's own sender and starts the activity with it. answer puts a response into that
 * bundle and returns the broadcast the activity then sends to the app. Responses are checked as
 * broadcasts on the package-scoped weixinshare action. A mini-program request is checked through
 * the static UzWx.miniToApp callback.
 */
package com.welvorio.haixiang.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;
import com.welvorio.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /**
     * The application context; Robolectric records started activities and broadcasts on its
     * shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the screen with the intent WeChat sends: built by the SDK's sender from WeChat's package, plus its token. */
    private WXEntryActivity receive(Bundle bundle) {
        // Targets this app's WXEntryActivity; content and bundle travel with the intent the sender
        // builds.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "answer";
        args.bundle = bundle;
        // The wrapper reports MMessageActV2.MM_ENTRY_PACKAGE_NAME as its package, so the built
        // intent carries that package as sender rather than this app's.
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return MMessageActV2.MM_ENTRY_PACKAGE_NAME;
            }
        }, args);
        // send only starts an activity, which Robolectric records; the intent is taken back from
        // the shadow and then launched through the activity controller.
        Intent intent = shadowOf(app).getNextStartedActivity();
        intent.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    /**
     * Puts resp into a bundle and delivers it. Then it checks the broadcast: action is the package
     * name plus ".weixinshare", limited to this package, with type equal to the response's type.
     */
    private Intent answer(BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        WXEntryActivity activity = receive(bundle);
        assertTrue(activity.isFinishing());
        // Only the latest broadcast is read, since answers sent earlier in the same test stay
        // recorded.
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(app.getPackageName() + ".weixinshare", sent.getAction());
        assertEquals(app.getPackageName(), sent.getPackage());
        assertEquals(resp.getType(), sent.getIntExtra("type", -1));
        return sent;
    }

    @Test
    public void answersGoToTheApp() {
        // errCode is left at its default, ERR_OK. errStr comes back as msg and code as code.
        SendAuth.Resp login = new SendAuth.Resp();
        login.code = "abc";
        login.errStr = "ok";
        Intent sent = answer(login);
        assertEquals(BaseResp.ErrCode.ERR_OK, sent.getIntExtra("errCode", -1));
        assertEquals("ok", sent.getStringExtra("msg"));
        assertEquals("abc", sent.getStringExtra("code"));

        SendAuth.Resp cancelled = new SendAuth.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // The missing-extra default here is 0, which equals ERR_OK, so only a forwarded code can
        // match ERR_USER_CANCEL.
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, answer(cancelled).getIntExtra("errCode", 0));

        // Mini-program launch responses forward their extMsg.
        WXLaunchMiniProgram.Resp mini = new WXLaunchMiniProgram.Resp();
        mini.extMsg = "from mini";
        assertEquals("from mini", answer(mini).getStringExtra("extMsg"));
    }

    @Test
    public void miniProgramParametersReachTheWaitingPage() throws Exception {
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        WXAppExtendObject extend = new WXAppExtendObject();
        extend.extInfo = "k=v";
        req.message = new WXMediaMessage(extend);
        Bundle bundle = new Bundle();
        req.toBundle(bundle);

        // With no callback set, receiving the request must still complete.
        UzWx.miniToApp = null;
        receive(bundle);

        List<JSONObject> answers = new ArrayList<>();
        // Once set, the same request reaches the callback exactly once, with extInfo under
        // app_params.
        UzWx.miniToApp = TestSupport.call("{}", answers);
        receive(bundle);
        assertEquals(1, answers.size());
        assertEquals("k=v", answers.get(0).getString("app_params"));
        // The field is static, so it is reset to keep it out of other tests.
        UzWx.miniToApp = null;
    }
}
