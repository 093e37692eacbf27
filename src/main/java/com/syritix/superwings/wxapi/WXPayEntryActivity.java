/*
 * Receives WeChat Pay results. Both onCreate and onNewIntent pass the launching intent to an
 * IWXAPI built with the app's WeChat app id. That IWXAPI calls back into onResp or onReq. Pay
 * responses become a WechatPayResult posted on the RxBus under "wechat_pay_result_key", and then
 * the activity finishes.
 */
package com.syritix.superwings.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evlelor.common.rx.bus.RxBus;
import com.evlelor.fly.bean.WechatPayResult;
import com.evlelor.fly.core.common.AppConstants;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import me.jessyan.autosize.internal.CancelAdapt;

public class WXPayEntryActivity extends Activity  implements IWXAPIEventHandler, CancelAdapt {

    /**
     * This is created in onCreate; onNewIntent uses it and depends on onCreate having run first.
     */
    private IWXAPI wxApi;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, AppConstants.wxAppId);
        wxApi.handleIntent(getIntent(),this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This updates the stored intent so that a later getIntent call returns the new intent
        // instead of the one that first launched the activity.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }


    /**
     * Requests sent from WeChat are ignored.
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.d("---", "onPayFinish, errCode = " + baseResp.errCode
                + baseResp.errStr);
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            String payStr = "";
            // Only ERR_OK gives status 1; user cancel and every other error both give 2, so
            // subscribers can tell them apart only by the message.
            int payStatus = 2;
            if(baseResp.errCode == BaseResp.ErrCode.ERR_OK){
                payStr = "支付成功";
                payStatus = 1;

            }else if(baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL){
                payStr = "取消支付";
                payStatus = 2;
            }else{
                payStr = "支付失败";
                payStatus = 2;

            }
            RxBus.getInstance().post(new WechatPayResult(payStatus, payStr),"wechat_pay_result_key");
            // The activity finishes itself only here, for pay responses.
            finish();
        }
    }
}
