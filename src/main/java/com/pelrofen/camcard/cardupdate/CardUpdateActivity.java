/*
 * Hosts the list of cards that have pending updates and routes a chosen entry to a comparison. A
 * list click first checks whether the new card file is present: if it is, go2Compare runs at once;
 * if not, a DownloadNewCardTask is started, and its onDownloadNewCardOver callback checks again.
 * On tablets the window is shrunk to dialog size, the list is told to auto-select its first row,
 * and the comparison appears in a CardUpdateCompareFragment dialog. On phones, a card info
 * activity is opened instead.
 */
package com.pelrofen.camcard.cardupdate;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.cardinfo.fragments.CardInfoFragment;
import com.pelrofen.camcard.entity.CardUpdateEntity;
import com.pelrofen.util.MessageUtil;

public class CardUpdateActivity extends ActionBarActivity implements
		CardUpdateListFragment.OnfreshenList, CardUpdateListFragment.OnCardUpdateListItemClick,
		CardUpdateUtil.OnDownloadNewCardOver {

	private CardUpdateListFragment cardUpdateListFragment;
	private CardUpdateCompareFragment cardUpdateCompareFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CardUtils.setOrientation(this);
		if (CardUtils.isTabletDevice(this)) {
			// Window attributes are applied before setContentView, so the layout is built at
			// dialog size.
			wrapDialog(getWindow());
		}
		setContentView(R.layout.activity_cardupdate);
		getSupportActionBar().setTitle(getString(R.string.title_updateList));

		cardUpdateListFragment = (CardUpdateListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_cardUpdateList);
		// After the activity is recreated, the fragment manager already holds the list fragment,
		// so a new one is added only when none is found.
		if (cardUpdateListFragment == null) {
			cardUpdateListFragment = new CardUpdateListFragment();
			FragmentTransaction mFragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			mFragmentTransaction.add(R.id.fragment_cardUpdateList,
					cardUpdateListFragment);
			mFragmentTransaction.commitAllowingStateLoss();
		}
		
		
		if(CardUtils.isTabletDevice(this)){
			// -1 tells the list to click whichever row it binds first, so the tablet comparison
			// opens with a card selected.
			cardUpdateListFragment.performItemClick(-1l);
		}

		MessageUtil.updateMessageStatusByType(this, "2");
	}

	/**
	 * Width is the screen width divided by 1.4; for example, 1400 px gives 1000 px. Height fills
	 * the screen and the content behind is dimmed by half.
	 */
	@Override
	public void wrapDialog(Window window) {
		WindowManager.LayoutParams mParams = window.getAttributes();

		float rate = 1.4f;
		mParams.width = (int) (window.getWindowManager().getDefaultDisplay()
				.getWidth() / rate);// 设置对话框宽度为屏幕的一定比例
		mParams.alpha = 1.0f; // 不透明
		mParams.dimAmount = 0.5f;// 背景变暗程度
		mParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(mParams);
	}

	@Override
	public void onCardUpdateListItemClick(long contactId,
			CardUpdateEntity cardUpdateEntity) {

		// 如果新名片未下载，则先下载，否则直接跳转到比较界面
		if (CardUpdateUtil.isNewCardExist(cardUpdateEntity.mVCF_ID)) {
			go2Compare(contactId, cardUpdateEntity);
		} else {
			CardUpdateUtil.DownloadNewCardTask dTask = new CardUpdateUtil.DownloadNewCardTask(this,
					contactId, cardUpdateEntity);
			dTask.execute();
		}
	}

	@Override
	public void onDownloadNewCardOver(long contactId,
			CardUpdateEntity cardUpdateEntity) {
		// The file is checked again because the download may have failed without saving it; in
		// that case only a toast is shown.
		if (CardUpdateUtil.isNewCardExist(cardUpdateEntity.mVCF_ID)) {
			go2Compare(contactId, cardUpdateEntity);
		} else {
			Toast.makeText(this,
					getString(R.string.toast_cardUpdate_download_failed),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 跳转到比较界面
	 * 
	 * @param contactId
	 * @param cardUpdateEntity
	 */
	private void go2Compare(long contactId, CardUpdateEntity cardUpdateEntity) {
		if (CardUtils.isTabletDevice(this)) {
			// The compare dialog is opened for the first card (or after it was closed) and then
			// refreshed in place for each further card.
			if (cardUpdateCompareFragment == null || !cardUpdateCompareFragment.isAdded()) {
				cardUpdateCompareFragment = CardUpdateCompareFragment.newInstance(contactId, cardUpdateEntity);
				cardUpdateCompareFragment.show(getSupportFragmentManager().beginTransaction(),
						"cardUpdateCompareFragment", true);
			} else {
				cardUpdateCompareFragment.RefreshViews(contactId,
						cardUpdateEntity);
			}
		} else {
			// Only the contact id is passed on phones; the update entity is not used on this path.
			Intent cardInfoIntent = new Intent(this,
					CardInfoFragment.Activity.class);
			cardInfoIntent.putExtra("contact_id", contactId);
			startActivity(cardInfoIntent);
		}
	}

	/**
	 * Resets the auto-click to "first row" before reloading, so the rebound list selects a row
	 * again.
	 */
	@Override
	public void onFreshenListAndPerformItemClick() {
		cardUpdateListFragment.performItemClick(-1l);
		cardUpdateListFragment.freshenList();
	}
}
