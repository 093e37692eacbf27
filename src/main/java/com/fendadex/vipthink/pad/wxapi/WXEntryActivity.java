/*
 * Receives WeChat's reply to a login request, turns it into a WechatLoginResult and posts it on
 * RxBus under wechat_login_result_key, then closes the activity; replies of any other type go to
 * the Umeng WXCallbackActivity handling in super.
 */
package com.fendadex.vipthink.pad.wxapi;

import com.evlelor.common.rx.bus.RxBus;
import com.evlelor.fly.bean.WechatLoginResult;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 微信登录回调
 */
public class WXEntryActivity extends WXCallbackActivity {

    @Override
    public void onResp(BaseResp baseResp) {
        int type = baseResp.getType();

        if (type == ConstantsAPI.COMMAND_SENDAUTH) {
            String code = "";
            // Every branch below sets all three values, so these starting values never reach the
            // result.
            int resultCode = 0;
            String msg = "";
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    msg = "登录成功";
                    // The cast relies on the COMMAND_SENDAUTH check above, and only a successful
                    // reply carries an authorization code.
                    code = ((SendAuth.Resp) baseResp).code;
                    resultCode = 0;
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    msg = "用户取消";
                    resultCode = 2;
                    code = "";
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    resultCode = 1;
                    msg = "用户拒绝授权";
                    code = "";
                    break;
                default:
                    // Result codes are 0 for success, 1 for denied, 2 for cancelled and 3 for any
                    // other error code.
                    resultCode = 3;
                    msg = "授权失败";
                    code = "";
            }


            WechatLoginResult wechatLoginResult = new WechatLoginResult(resultCode, code, msg);
            RxBus.getInstance().post(wechatLoginResult, "wechat_login_result_key");
            finish();
        }else {
            super.onResp(baseResp);
        }
    }
}
