/*
 * Receives WeChat's payment result. onCreate and onNewIntent pass the incoming Intent to an
 * IWXAPI, which calls back onResp. Each pay response is shown as a toast and posted on RxBus as a
 * WechatPayResult under wechat_pay_result_key, and then the activity ends.
 */
package com.fendadex.vipthink.pad.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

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

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler, CancelAdapt {

    /**
     * Created in onCreate and reused by onNewIntent, so onCreate must run first.
     */
    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, AppConstants.wxAppId);
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new Intent so later getIntent calls return it instead of the one that first
        // started the activity.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("---", "onPayFinish, errCode = " + resp.errCode + resp.errStr);

        // Responses of other types are ignored and do not finish the activity.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (resp.errCode == 0) {
                Toast.makeText(this, "支付成功", Toast.LENGTH_LONG).show();
                RxBus.getInstance().post(new WechatPayResult(1, "支付成功"), "wechat_pay_result_key");
            } else if (resp.errCode == -2) {
                Toast.makeText(this, "取消支付", Toast.LENGTH_LONG).show();
                RxBus.getInstance().post(new WechatPayResult(2, "取消支付"), "wechat_pay_result_key");
            } else {
                Toast.makeText(this, "支付失败", Toast.LENGTH_LONG).show();
                RxBus.getInstance().post(new WechatPayResult(2, "支付失败"), "wechat_pay_result_key");
            }
            finish();
        }
    }
}
