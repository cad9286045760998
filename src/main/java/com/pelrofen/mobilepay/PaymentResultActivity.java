/*
 * Shows how a payment ended for the order held by MobilePayUtils. When launched with
 * EXTRA_IS_ORDER_SUCCESS true it shows success at once; otherwise a background thread queries the
 * order status up to four times with growing pauses, switching to the success view on a hit or to
 * the confirm view when every attempt fails. The volatile polling flag is shared by that thread
 * and the UI: a hit or onDestroy sets it false to stop the loop. queryFinished records that
 * polling gave up, and it picks which event is logged when the user leaves.
 */
package com.pelrofen.mobilepay;

import com.pelrofen.camcard.enterprise.R;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.pelrofen.log4a.Logger;
import app.pay.MobilePayUtils;
import app.pay.PayEventLogger;

import app.resources.StringResources;

public class PaymentResultActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "PaymentResultActivity";

    /**
     * Intent extra key; an absent extra reads as false.
     */
    public static final String EXTRA_IS_ORDER_SUCCESS = "isordersuccess";

    private boolean orderSuccess = false;

    /**
     * Volatile because onDestroy writes it on the UI thread while the polling thread reads it.
     */
    private volatile boolean polling = true;

    /**
     * Set only on the UI thread, after all four queries have failed.
     */
    private boolean queryFinished = false;

    private TextView titleView;

    private View payOkIcon;

    private View loadingView;
    private View confirmView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mp_ac_payment_result);
        initActionBar();
        if (getIntent() != null) {
            orderSuccess = getIntent().getBooleanExtra(EXTRA_IS_ORDER_SUCCESS, false);
        }
        titleView = (TextView) findViewById(R.id.tv_pay_result_title);
        payOkIcon = findViewById(R.id.iv_pay_ok_icon);
        loadingView = findViewById(R.id.iv_wait_loading);
        confirmView = findViewById(R.id.tv_wait_confirm);
        if (orderSuccess) {
            showPaySuccess();
        }
        // Without an order the screen finishes at once.
        Order order = MobilePayUtils.getCurrentOrder();
        Logger.LOGD(TAG, "order " + order);
        if (order != null) {
            MobilePayUtils.initOrderView(this, order, null);
            // Status 1 is the value the entry screen's onResumeAfterPrivacy answers by finishing
            // with RESULT_OK.
            order.setOrderStatus(1);
            if (!orderSuccess) {
                pollOrderStatus(order);
            } else {
                PayEventLogger.print(PaymentResultActivity.this, 400021);
                PayEventLogger.print(PaymentResultActivity.this, 400022);
            }
        } else {
            finish();
        }
    }

    private void initActionBar() {
        View doneView = getLayoutInflater().inflate(R.layout.mp_actionbar_done_only, null);
        ActionBar actionBar = getSupportActionBar();
        // The action bar shows only the custom done view, placed at the right.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.RIGHT);
        actionBar.setCustomView(doneView, params);
        doneView.findViewById(R.id.tv_actionbar_done).setOnClickListener(this);
    }

    private void pollOrderStatus(final Order order) {
        new Thread(TAG) {

            @Override
            public void run() {
                // The index is also used in the sleep and in the event chosen for a hit.
                for (int i = 0; i < 4; i++) {
                    if (!polling) {
                        break;
                    }
                    if (MobilePayUtils.quertOrderStatus(order)) {
                        polling = false;
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                showPaySuccess();
                            }
                        });
                        // The event logged names the attempt that succeeded, from 0 to 3.
                        if (i == 0) {
                            PayEventLogger.print(PaymentResultActivity.this, 400021);

                        } else if (i == 1) {
                            PayEventLogger.print(PaymentResultActivity.this, 400015);
                        } else if (i == 2) {
                            PayEventLogger.print(PaymentResultActivity.this, 400016);
                        } else if (i == 3) {
                            PayEventLogger.print(PaymentResultActivity.this, 400017);
                        }
                        PayEventLogger.print(PaymentResultActivity.this, 400022);
                        return;
                    }

                    try {
                        // Pauses grow as 3, 6, 9 and 12 seconds; the last failed attempt still
                        // sleeps 12 s, so giving up takes about 30 s plus query time.
                        sleep(3000 * (i + 1));
                    } catch (InterruptedException e) {
                        Logger.LOGE(TAG, e);
                    }
                }

                // If onDestroy ran during the last pause, the UI is not touched.
                if (!polling) {
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        queryFinished = true;
                        confirmView.setVisibility(View.VISIBLE);
                        loadingView.setVisibility(View.GONE);
                        loadingView.clearAnimation();
                        PayEventLogger.print(PaymentResultActivity.this, 400018);
                    }
                });

            }

        }.start();

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_actionbar_done) {
            // Done after polling gave up logs 400019; in any other state, including success, it
            // logs 400011.
            if (queryFinished) {
                PayEventLogger.print(this, 400019);
            } else {
                PayEventLogger.print(this, 400011);
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The screen is finished first and the event logged afterwards, again chosen by
        // queryFinished.
        super.onBackPressed();
        if (queryFinished) {
            PayEventLogger.print(this, 400020);
        } else {
            PayEventLogger.print(this, 400012);
        }
        Logger.LOGD(TAG, "onBackPressed()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.LOGD(TAG, "onResume()");
    }

    /**
     * Hides both waiting views; clearAnimation stops any animation still on the loading view.
     */
    private void showPaySuccess() {
        payOkIcon.setVisibility(View.VISIBLE);
        titleView.setText(StringResources.mp_a_msg_payment_finish);
        titleView.setTextColor(getResources().getColor(R.color.mp_main_color));
        titleView.setVisibility(View.VISIBLE);
        confirmView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        loadingView.clearAnimation();

    }

    @Override
    protected void onDestroy() {
        // Only stops the loop at its next check; a sleep or query already running is not
        // interrupted.
        polling = false;
        super.onDestroy();
        Logger.LOGD(TAG, "onDestroy()");
    }
}
