/*
 * Handles responses from the WeChat SDK: for login authorization responses it maps the error code
 * to a status and message, posts a WechatLoginResult on the RxBus under "wechat_login_result_key"
 * and closes itself, while any other response type goes to the WXCallbackActivity parent.
 */
package com.syritix.superwings.wxapi;

import com.evlelor.common.rx.bus.RxBus;
import com.evlelor.fly.bean.WechatLoginResult;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

/***
 * 微信登录回调
 */
public class WXEntryActivity extends WXCallbackActivity{

    @Override
    public void onResp(BaseResp resp) {
        // Each switch branch sets its own status, so this initial 1 is never what gets posted.
        int status = 1;
        String code = "";
        String msg = "";
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    status = 1;
                    msg = "用户拒绝授权";
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    status = 2;
                    msg = "用户取消";
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    status = 0;
                    // Only ERR_OK casts to SendAuth.Resp to read the authorization code; every
                    // other outcome posts an empty code.
                    code = ((SendAuth.Resp) resp).code;
                    msg = "登录成功";
                    break;
                default:
                    status = 3;
                    msg = "授权失败";
                    break;
            }
            // Status values are 0 success, 1 denied, 2 cancelled and 3 any other error.
            RxBus.getInstance().post(new WechatLoginResult(status, code, msg),"wechat_login_result_key");
            finish();
        } else {
            super.onResp(resp);
        }
    }
}
