/*
 * Lets the user pick a payment channel for an order and starts payment with it. The order comes as
 * JSON in the "EXTRA_ORDER" extra, is parsed in onCreateAfterPrivacy, handed to MobilePayUtils as
 * the current order, and then drives the list built in initView: Alipay always at position 0,
 * WeChat at position 1 only when its app is installed. Tapping pay runs the chosen channel's
 * payByNativeApp on a worker thread, whose listener posts messages 1 and 2 to the handler for the
 * progress and failure dialogs and opens PaymentResultActivity when payment finishes. On later
 * resumes an unpaid order is queried again in the background, and the resumed flag, set in
 * onResumeAfterPrivacy and cleared in onPause, keeps a late query from opening the result screen
 * while paused.
 */
package com.pelrofen.mobilepay;

import com.pelrofen.camcard.enterprise.R;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrofen.actionbar.BasePrivacyInterruptActivity;

import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;

import app.resources.DrawableResIds;
import app.resources.StringResources;

import com.pelrofen.log4a.Logger;
import app.pay.MobilePayUtils;
import app.pay.PayEventLogger;
import app.pay.PayListener;
import app.payment.AlipayChannel;
import app.resource.EnvironmentUtils;
import weixin.WeixinConfig;

import java.util.ArrayList;
import java.util.List;

public class PaymentEntryActivity extends BasePrivacyInterruptActivity implements View.OnClickListener {

	private static final String TAG = "PaymentEntryActivity";

	/**
	 * Parsed order; when parsing fails the screen finishes before initView, which reads it.
	 */
	private Order order;

	/**
	 * Once true, back and the up button show the cancel dialog instead of leaving.
	 */
	private boolean paying;

	/**
	 * While true, taps on the pay button are ignored; handler message 2 clears it.
	 */
	private boolean payRequesting;

	/**
	 * Built lazily on the first message 1 and reused for later requests.
	 */
	private ProgressDialogCompat progressDialog = null;
	private PaymentChannelAdapter channelAdapter;

	/**
	 * True until the first onResumeAfterPrivacy; while true an order with status 0 is not queried.
	 */
	private boolean firstResume = true;

	/**
	 * 使用此标记来判断是否已经从onResume()进入到onPause()
	 * 方便onReume()里提交请求时，不会在获取到订单信息后又直接跳转到
	 * PaymentResultActivity
	 */
	private boolean resumed = false;

	private void initView() {
		TextView tvBottomPrice = (TextView) findViewById(R.id.tv_bottom_price);
		MobilePayUtils.setOrderPrice(tvBottomPrice, order.getPrice());

		MobilePayUtils.initOrderView(this, order, tvBottomPrice);

		ListView lvPaymentList = (ListView) findViewById(R.id.lv_channel_list);
		PaymentChannelAdapter.ChannelItem itemAlipayApp = new PaymentChannelAdapter.ChannelItem();
		itemAlipayApp.iconRes = DrawableResIds.ic_mp_alipay;
        itemAlipayApp.channelSubjectRes = StringResources.mp_a_label_alipay_subject;
        List<PaymentChannelAdapter.ChannelItem> channels = new ArrayList<PaymentChannelAdapter.ChannelItem>(2);
		channels.add(itemAlipayApp);

		// Because Alipay is always added first, onClick can treat position 0 as Alipay and any
		// other position as WeChat.
		if (isInstallApp(this, "com.tencent.mm")) {
			PaymentChannelAdapter.ChannelItem itemWeixinApp = new PaymentChannelAdapter.ChannelItem();
			itemWeixinApp.iconRes = DrawableResIds.ic_mp_wechat;
			itemWeixinApp.channelSubjectRes = StringResources.mp_a_label_wechat_subject;
			channels.add(itemWeixinApp);
			ViewGroup.LayoutParams layoutParams = lvPaymentList.getLayoutParams();
			// Two rows plus one divider so both channels show without scrolling; for example a 56
			// px row and a 1 px divider give 56 * 2 + 1 = 113 px.
			layoutParams.height = getResources().getDimensionPixelSize(R.dimen.mp_item_height) * 2 + getResources().getDimensionPixelSize(R.dimen.mp_divider_height);
			lvPaymentList.setLayoutParams(layoutParams);
		} else {
			ViewGroup.LayoutParams layoutParams = lvPaymentList.getLayoutParams();
			// A single row needs no divider, so the height is one row.
			layoutParams.height = getResources().getDimensionPixelSize(R.dimen.mp_item_height);
			lvPaymentList.setLayoutParams(layoutParams);
		}
		channelAdapter = new PaymentChannelAdapter(this, channels);
		lvPaymentList.setAdapter(channelAdapter);
		lvPaymentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				channelAdapter.selectItem(position);
			}
		});
	}

	/**
	 * 判断某个app是否安装
	 */
	public static boolean isInstallApp(Context context,String packageName) {
        // Returns true only when the package manager finds the package; a null context or empty
        // name returns false without asking, and NameNotFoundException or any RuntimeException is
        // logged and leaves the result false.
        boolean isInstall = false;
        if(context != null && !TextUtils.isEmpty(packageName)){
            try {
                PackageManager manager = context.getPackageManager();
                PackageInfo packageInfo;
                // From TIRAMISU on, the PackageInfoFlags overload is used; older levels take the
                // int-flags overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageInfo = manager.getPackageInfo(packageName,
                            PackageManager.PackageInfoFlags.of(0L));
                } else {
                    packageInfo = manager.getPackageInfo(packageName, 0);
                }
                Logger.LOGD(TAG," versionCode = "+packageInfo.versionCode+" versionName = "+packageInfo.versionName);
                isInstall = true;
            }catch (PackageManager.NameNotFoundException e){
                Logger.LOGE(TAG,"NameNotFoundException"+" packageName "+packageName+e.getMessage());
            } catch (RuntimeException e){
                Logger.LOGE(TAG, "RuntimeException", e);
            }
        }
        Logger.LOGD(TAG,packageName+" isInstallApp = "+isInstall);
        return isInstall;
    }

	private void payByAlipay() {
		// The channel runs on its own thread so payByNativeApp does not block the UI thread; its
		// callbacks reach the UI only through the handler.
		new Thread() {

			@Override
			public void run() {
				PaymentChannel paymentChannel = new AlipayChannel(PaymentEntryActivity.this);
				PayListener payLisnter = new PayListener() {

					@Override
					public void onPayPreStart(Order order) {
						handler.sendEmptyMessage(1);
					}

					@Override
					public void onPayPreFinish(Order order, boolean success) {
						// The success flag travels as a Boolean in msg.obj, which the handler
						// unboxes.
						handler.sendMessage(handler.obtainMessage(2, success));
					}

					@Override
					public void onPayFinish(Order order) {
						// 启动结果activity
						Intent intent = new Intent(PaymentEntryActivity.this, PaymentResultActivity.class);
						intent.putExtra(PaymentResultActivity.EXTRA_IS_ORDER_SUCCESS, true);
						startActivity(intent);
						// The entry screen finishes so back from the result screen does not return
						// here.
						finish();
					}
				};
				paymentChannel.payByNativeApp(order, payLisnter);
			}

		}.start();

	}

	private void payByWeixin() {
		// Same flow as payByAlipay but with the WeixinConfig channel.
		new Thread() {

			@Override
			public void run() {
				PaymentChannel paymentChannel = new WeixinConfig(PaymentEntryActivity.this);
				PayListener payLisnter = new PayListener() {

					@Override
					public void onPayPreStart(Order order) {
						handler.sendEmptyMessage(1);
					}

					@Override
					public void onPayPreFinish(Order order, boolean success) {
						handler.sendMessage(handler.obtainMessage(2, success));
					}

					@Override
					public void onPayFinish(Order order) {
						// 启动结果activity
						Intent intent = new Intent(PaymentEntryActivity.this, PaymentResultActivity.class);
						intent.putExtra(PaymentResultActivity.EXTRA_IS_ORDER_SUCCESS, true);
						startActivity(intent);
						finish();
					}
				};
				paymentChannel.payByNativeApp(order, payLisnter);
			}
		}.start();
	}

	/**
	 * Created without a Looper argument, so it binds to the thread that builds the activity and
	 * its messages run there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // 正在提交付款请求
				if (progressDialog == null) {
					progressDialog = new ProgressDialogCompat(PaymentEntryActivity.this);
					progressDialog.setMessage(getString(StringResources.mp_a_msg_request_pay));
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					// 禁止被取消
					progressDialog.setCancelable(false);
				}
				// A failure to show the dialog is only logged.
				try {
					progressDialog.show();
				} catch (Exception e) {
					Logger.LOGD(TAG, e);
				}
				break;
			case 2: // 支付请求完毕
				// Cleared for either outcome, so the pay button works again.
				payRequesting = false;
				try {
					// If message 2 arrives before any message 1, progressDialog is null; the
					// exception is caught and only logged.
					progressDialog.dismiss();
				} catch (Exception e) {
					Logger.LOGE(TAG, e);
				}
				boolean success = (Boolean) msg.obj;

				if (!success) {
					showPrepayFailedDialog();
					PayEventLogger.print(PaymentEntryActivity.this, 400014);
				}
				break;
			}

		}
	};

	/**
	 * 用户点取消支付 或者后退键时候显示
	 * */
	private void showCancelPayDialog() {
		// Continue only logs and lets the dialog close; Cancel logs and finishes with
		// RESULT_CANCELED.
		DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(this);
		builder.setTitle(StringResources.mp_a_title_notification);
		builder.setPositiveButton(StringResources.mp_a_btn_continue_pay, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				PayEventLogger.print(PaymentEntryActivity.this, 400009);
			}
		});
		builder.setNegativeButton(StringResources.mp_a_btn_cancel_pay, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				PayEventLogger.print(PaymentEntryActivity.this, 400008);
				finishWithResult(false, null);
			}
		});
		builder.setMessage(getString(StringResources.mp_a_msg_cancel_pay, order.getProductSubject()));
		builder.create().show();
		PayEventLogger.print(this, 400007);
	}

	private void showPrepayFailedDialog() {
		DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(this);
		builder.setTitle(StringResources.mp_a_title_notification);
		builder.setMessage(StringResources.mp_a_msg_prepay_failed);
		builder.setPositiveButton(StringResources.mp_a_btn_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		// Not cancelable, so the user must press OK, whose listener does nothing beyond closing
		// the dialog.
		builder.setCancelable(false);
		builder.create().show();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_pay_by_app) {
			if (payRequesting) {
				return;
			}
			PayEventLogger.print(this, 400001);
			// Without a network nothing starts and paying keeps its previous value.
			if (!EnvironmentUtils.isNetworkAvailable(this)) {
				showPrepayFailedDialog();
				PayEventLogger.print(this, 400013);
				return;
			}
            //选择第一个表示为支付宝
			if (channelAdapter.getSelectedItemPostion() == 0) {
				PayEventLogger.print(this, 400003);
				//调用支付宝支付
				payByAlipay();
				Logger.LOGD(TAG, "payByAlipay");
			} else {//否则为微信
				// Only WeChat's worker reports back (message 2), which lets the button work again.
				payRequesting = true;
				PayEventLogger.print(this, 400002);
				//调用微信支付
				payByWeixin();
				Logger.LOGD(TAG, "payByWeixin");
			}
			// Set after either channel starts, so leaving now asks first through
			// showCancelPayDialog.
			paying = true;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateAfterPrivacy() {
		super.onCreateAfterPrivacy();
		setContentView(R.layout.mp_ac_payment_entry);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		findViewById(R.id.btn_pay_by_app).setOnClickListener(this);
		// Parse failure is logged and treated as a missing order.
		String orderJson = getIntent().getStringExtra("EXTRA_ORDER");

		Order myOrder = null;
		try {
			myOrder = Order.parse(orderJson);
		} catch (Exception e) {
			Logger.LOGE(TAG, "onCreate() parse Exception", e);
		}
		this.order = myOrder;
		// Called even when parsing failed, passing null.
		MobilePayUtils.setCurrentOrder(myOrder);
		// Finishing before initView avoids reading a null order's price.
		if (order == null) {
			Logger.LOGE(TAG, "Invalid order finish()");
			finish();
			return;
		}
		initView();
	}

	/**
	 * On success the launching intent goes back with "return_url" added and RESULT_OK; otherwise
	 * RESULT_CANCELED is set with no data.
	 */
	private void finishWithResult(boolean result, String returnUrl) {
		if (result) {
			Intent data = getIntent();
			data.putExtra("return_url", returnUrl);
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.LOGD(TAG, "onDestroy()");
	}

	@Override
	public void onBackPressed() {
		if (paying) {
			showCancelPayDialog();
		} else {
			PayEventLogger.print(this, 400004);
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up button goes through onBackPressed so it gets the same cancel confirmation.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MainApplication calls onResumeAfterPrivacy once, when the screen is created; a resume after
		// onPause (back from WeChat) calls it here.
		if (!resumed && order != null) {
			onResumeAfterPrivacy();
		}
	}

	@Override
	public void onResumeAfterPrivacy() {
		super.onResumeAfterPrivacy();
		Logger.LOGD(TAG, "onResume() " + order);
		resumed = true;
		if (order != null) {
			// Status 1 finishes with the order's return URL, 2 and other non-zero values only log,
			// and 0 leads to a server query unless this is the first resume.
			if (order.getOrderStaus() == 1) {
				finishWithResult(true, order.getReturnUrl());
				PayEventLogger.print(this, 400005);
			} else if (order.getOrderStaus() == 2) {
				PayEventLogger.print(this, 400005);
			} else if (order.getOrderStaus() != 0) {
				PayEventLogger.print(this, 400006);
			} else {
				if (firstResume) {
					//第一次进入该页面不查询服务器的订单状态
					firstResume = false;
					return;
				}
				// After a one-second pause the status is queried off the UI thread; an interrupted
				// sleep is logged and the query still runs.
				new Thread() {

					@Override
					public void run() {
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							Logger.LOGE(TAG, e);
						}
						Logger.LOGD(TAG, "onResume order status = " + order.getOrderStaus() + ", start query");
						if (MobilePayUtils.quertOrderStatus(order)) {
							// If onPause ran while the query was pending, resumed is false and the
							// result screen is not opened.
							if (!resumed) {
								return;
							}
							Logger.LOGD(TAG, "onResume query true and to result");
							try {
								Intent intent = new Intent(PaymentEntryActivity.this, PaymentResultActivity.class);
								intent.putExtra(PaymentResultActivity.EXTRA_IS_ORDER_SUCCESS, true);
								startActivity(intent);
							} catch (Exception e) {
								Logger.LOGE(TAG, e);
							}
						}
					}

				}.start();
			}

		}
        // Cleared on every path that reaches here, including non-zero statuses, so only the first
        // call can skip the query.
        firstResume = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

}
