/*
 * Receives the WeChat SDK's callback after a payment. The activity builds an IWXAPI with the
 * configured app id and hands the launch intent, and any later intent, to handleIntent, which
 * calls back onReq or onResp on this activity. For responses of type 5, onResp updates the status
 * of the order held by MobilePayUtils, opens PaymentResultActivity only on success, and then
 * finishes.
 */
package com.pelrofen.mobilepay.wxapi;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrofen.mobilepay.Order;
import com.pelrofen.mobilepay.PaymentResultActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import com.pelrofen.log4a.Logger;
import app.pay.MobilePayUtils;
import weixin.WeixinConfig;

public class WXPayEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, WeixinConfig.getWeixinAppId(this));
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent rather than the one that
        // first launched the activity.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Logger.LOGD("WXPayEntryActivity", "onResp(), errCode = " + baseResp.errCode
                + " errStr " + baseResp.errStr);

        // Responses of any other type are only logged, and the activity stays open.
        if (baseResp.getType() == 5) {// 微信支付结果
            Order order = MobilePayUtils.getCurrentOrder();
            Logger.LOGD("WXPayEntryActivity", "order " + order);
            if (baseResp.errCode == 0) {// 支付成功
                if (order != null) {
                    order.setOrderStatus(1);
                }
                // The result screen opens even when there is no current order to update.
                openPaymentResult();
            } else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {//取消支付
                if (order != null) {
                    order.setOrderStatus(2);
                }
            } else {// 支付失败
                if (order != null) {
                    order.setOrderStatus(3);
                }
            }
            // Every type-5 outcome ends the activity, so cancel and failure simply return to the
            // previous screen.
            finish();
        }
    }

    private void openPaymentResult() {
        Intent intent = new Intent(this, PaymentResultActivity.class);
        startActivity(intent);
    }
}
