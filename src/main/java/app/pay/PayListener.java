/*
 * Callbacks for an order's payment lifecycle: before payment starts, when it ends with a success
 * flag, and once it is complete.
 */
package app.pay;

import com.pelrofen.mobilepay.Order;

public interface PayListener {

    // 启动支付
    void onPayPreStart(Order order);

    // 支付结束时的动作
    void onPayPreFinish(Order order, boolean isSuccess);

    // 支付完成时的动作
    void onPayFinish(Order order);

}
