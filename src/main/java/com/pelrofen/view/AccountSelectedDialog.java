/*
 * Shows a dialog that lists the device's accounts, each with its contact groups, as an expandable
 * checklist. getAccountsInfo builds the list: an optional local account first, then syncable
 * system accounts, then an optional holder account last. buildContentView copies any previously
 * chosen check state onto that list. Its click handlers then change the shared AccountData objects
 * in place, and the adapter renders straight from those objects. The button handlers read the
 * final choices from the same list, can save them per account, and report the checked accounts to
 * the OnChooseClickListener. Arguments come from newInstance and are read in onCreate, before
 * onCreateDialog builds the view.
 */
package com.pelrofen.view;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.res.DialogHelper;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.entity.AccountData;
import com.pelrofen.camcard.entity.GroupData;
import com.pelrofen.camcard.CardUtils;

import java.util.ArrayList;
import java.util.List;

public class AccountSelectedDialog extends DialogFragment {

	private boolean needSysAccount = true;
	private boolean beforeSave;
	/**
	 * Earlier chosen accounts taken from the arguments. When non-null, their account and group
	 * checks are copied onto the freshly loaded list.
	 */
	private ArrayList accounts;
	private boolean cancelable;
	private boolean needHolderAccount = true;
	/**
	 * The list shown on screen and the same object the adapter holds, so a check changed through
	 * either one is seen by the other.
	 */
	private ArrayList displayedAccounts;
	private boolean needSaveSelect = true;  //是否保持名片选择了的分组、联系人
	AccountExpandableAdapter adapter;
	/**
	 * Gets child clicks and button results. It may be null, and every call site checks for that.
	 */
	OnChooseClickListener chooseListener = null;
	/**
	 * Set in onActivityCreated. The button handlers read and write the preference flags through
	 * it.
	 */
	SharedPreferences preferences = null;
	/**
	 * Application context used by the button handlers to save or clear each account's settings.
	 */
	private Context appContext = null;

	/**
	 * Same as the full overload with needSaveSelect set to true.
	 */
	public static AccountSelectedDialog newInstance(boolean needSysAccount, boolean beforeSave, ArrayList<AccountData> accounts, boolean cancelable, boolean needHolderAccount, OnChooseClickListener listener) {
		return newInstance(needSysAccount, beforeSave, accounts, cancelable, needHolderAccount, listener, true);
	}
	
	/**
	 * The listener is set directly on the instance. Every other option goes into the arguments
	 * Bundle, which onCreate reads back under the same keys.
	 */
	public static AccountSelectedDialog newInstance(boolean needSysAccount, boolean beforeSave, ArrayList<AccountData> accounts, boolean cancelable, boolean needHolderAccount, OnChooseClickListener listener, boolean needSaveSelect) {
		AccountSelectedDialog f = new AccountSelectedDialog();
		f.setOnChooseClickListener(listener);
		Bundle args = new Bundle();
		args.putBoolean("NEED_SYS_ACCOUNT", needSysAccount);
		args.putBoolean("IS_BEFORE_SAVE", beforeSave);
		args.putBoolean("CANCELABLE", cancelable);// 是否可取消
		args.putBoolean("NEED_HOLDER_ACOUNT", needHolderAccount);
		args.putSerializable("ACCOUNT_LIST", accounts);
		args.putBoolean("NEED_SAVE_SELECT", needSaveSelect); // 是否保持名片选择了的分组、联系人
		f.setArguments(args);
		return f;
	}

	public void setOnChooseClickListener(OnChooseClickListener listener) {
		this.chooseListener = listener;
	}

	/**
	 * Loads the accounts fresh, overlays the saved check state, then wires the account-checkbox
	 * and group-row handlers around one shared list.
	 */
	private View buildContentView() {
		View view = View.inflate(getActivity(),
				R.layout.choose_account_group, null);
		final ExpandableListView listView = (ExpandableListView) view
				.findViewById(R.id.accountList);
		// Always reloads from the system, so accounts added or removed since the last choice are
		// reflected. Only check state is carried over from the arguments.
		ArrayList<AccountData> sysData = getAccountsInfo(getActivity(), needSysAccount, needHolderAccount);
		if (accounts != null) {
			sysData = applySavedCheckState(sysData, accounts);
		}
		displayedAccounts = sysData;
		final Handler handler = new Handler();
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is the group position, set on each bind in getGroupView.
				final Integer id = (Integer) v.getTag();
				final CheckBox checkBox = (CheckBox) v;
				AccountExpandableAdapter expandableListAdapter = (AccountExpandableAdapter) listView
						.getExpandableListAdapter();
				// When the holder account is shown, it is the last group. Clicking its checkbox
				// just forces it back to checked, so it can never be cleared here.
				if (needHolderAccount && expandableListAdapter != null
						&& expandableListAdapter.getGroupCount() - 1 == id) {
					checkBox.setChecked(true);
					return;
				}
				AccountData accountData = (AccountData) expandableListAdapter
						.getGroup(id);
				if (accountData != null) {
					if (checkBox.isChecked()) {
						// If an account has one group, that group's id is -1, and nothing is
						// checked, checking the account also checks that group. This stops the
						// account being checked with no group selected.
						if (!accountData.isGroupsChecked()
								&& accountData.getGroups().size() == 1
								&& accountData.getGroups().get(0).getId() == -1L) {
							accountData.getGroups().get(0).setChecked(true);
						}
						accountData.setAccountCheck(true);
					} else {
						// Every group must be cleared too. Otherwise getGroupView would mark the
						// account checked again, because it treats any checked group as a checked
						// account.
						accountData.setAccountCheck(false);
						List<GroupData> groups = accountData.getGroups();
						if (groups != null) {
							for (GroupData groupData : groups) {
								groupData.setChecked(false);
							}
						}
					}
					// Redraws all rows after 100 ms on the main-thread Handler, so each account
					// row picks up the new group states.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							listView.invalidateViews();
						}
					}, 100);
				}
			}
		};
		adapter = new AccountExpandableAdapter(sysData, clickListener);
		listView.setAdapter(adapter);
		listView.setGroupIndicator(null);
		// With only one account there is nothing to choose between, so its groups are shown
		// expanded at once.
		if (sysData.size() == 1) {
			listView.expandGroup(0);
		}
		// register listener for event
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The row's checkbox in the expand_group_entry layout. The box is toggled first
				// and its new state is then copied into the GroupData, because rows are redrawn
				// from the data.
				CheckBox cb = (CheckBox) v.findViewById(android.R.id.checkbox);
				// 选择账号的选择监听
				if (chooseListener != null)
					chooseListener.onChildItemClick();
				// The last displayed account is the holder account when one is shown. The index is
				// clamped to 0 so that an empty list never yields -1.
				int holderIndex = displayedAccounts.size();
				if (holderIndex > 0)
					holderIndex -= 1;
				cb.toggle();

				// 更新数据
				GroupData child = (GroupData) adapter.getChild(groupPosition, childPosition);
				child.setChecked(cb.isChecked());

				// Inside the holder account, the group with id -1 and the other groups exclude
				// each other. The check below also keeps at least one of its groups checked.
				if (needHolderAccount && groupPosition == holderIndex) {
					// 手机账号和通信录 群组互斥
					if (id == -1L) {
						if (cb.isChecked()) {
							// 选中通信录分组，去除其他选中的分组
							List<GroupData> groups = ((AccountData)displayedAccounts.get(holderIndex)).getGroups();
							for (GroupData data : groups) {
								if (data.getId()!=-1) {
									data.setChecked(false);
								}
							}
						}
					} else {
						if (cb.isChecked()) {
							// 选中其他分组，去除通信录分组的选中
							List<GroupData> groups = ((AccountData)displayedAccounts.get(holderIndex)).getGroups();
							for (GroupData data : groups) {
								if (data.getId()==-1) {
									data.setChecked(false);
									break;
								}
							}
						}
					}
					//判断 名片夹是否都不选择，自动选择通信录
					boolean checkHolder = true;
					GroupData holderGroupData = null;
					// The loop stops at the first checked group. If none is checked it runs the
					// whole list, so the id -1 group is always found when it exists. Example:
					// unchecking the only checked group, id 5, skips both exclusivity branches,
					// finds nothing checked, and checks group -1 again.
					List<GroupData> groups = ((AccountData)displayedAccounts.get(holderIndex)).getGroups();
					for (GroupData data : groups) {
						if (data.getId()==-1) {
							holderGroupData = data;
						}
						if (data.isChecked()) {
							checkHolder = false;
							break;
						}
					}
					if (checkHolder && holderGroupData!=null) {
						holderGroupData.setChecked(true);
					}
				}
				parent.invalidateViews();
				// Returning true marks the click as handled.
				return true;
			}
		});
		return view;
	}

	/**
	 * Linear search by account type. The RuntimeException for a missing type is caught in
	 * getAccountsInfo, which then skips that account.
	 */
	private static AuthenticatorDescription findAuthenticator(String accountType, AuthenticatorDescription[] typeDes) {
		for (int i = 0; i < typeDes.length; i++) {
			if (typeDes[i].type.equals(accountType)) {
				return typeDes[i];
			}
		}
		throw new RuntimeException("Unable to find matching authenticator");
	}

	/**
	 * The order of the result matters. The local account comes first, system accounts in
	 * AccountManager order next, and the holder account last. buildContentView takes the holder
	 * account to be the last entry.
	 */
	public static ArrayList<AccountData> getAccountsInfo(Context ctx, boolean needSysAccount, boolean needHolderAccount) {
		ArrayList<AccountData> sysData = new ArrayList<AccountData>();
		// 手机联系人及系统账户
		if (needSysAccount) {
			AuthenticatorDescription localAuth = new AuthenticatorDescription(
					"local", ctx.getPackageName(), R.string.local_account,
					R.drawable.icon, 0, 0);
			AccountData localAccount = new AccountData(
					ctx.getApplicationContext(),
					ctx.getString(R.string.local_account), localAuth);
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(ctx);
			// Defaults to false. When it is true, the local account and its group (if it has
			// exactly one) start checked. Either dialog button that finishes the flow turns the
			// flag off.
			boolean isFirstShowSelectAccount = prefs.getBoolean(
					"setting_first_show_account", false);
			
			// 首次显示时默认勾选手机联系人
			if (isFirstShowSelectAccount) {

				localAccount.setAccountCheck(true);

				if (localAccount.getGroups().size() == 1) {
					localAccount.getGroups().get(0).setChecked(true);
				}
			}
			
			// A checked local account with groups always leaves here with at least its first group
			// checked.
			if (localAccount.isAccountChecked() && localAccount.getGroups() != null && localAccount.getGroups().size() > 0 && !localAccount.isHaveGroupChecked()) {
				// 账户已勾选但没有选中分组时，默认选中第一个分组
				localAccount.getGroups().get(0).setChecked(true);
			}
			
			sysData.add(localAccount);
			Account[] accounts = AccountManager.get(ctx).getAccounts();
			AuthenticatorDescription[] typedecs = AccountManager.get(ctx)
					.getAuthenticatorTypes();
			for (int i = 0; i < accounts.length; ++i) {
				// Accounts with these names, or names containing these words, are never listed.
				if (accounts[i].name.equals("Weather")
						|| accounts[i].name.equals("Stocks")
						|| accounts[i].name.equals("News")
						|| accounts[i].name.contains("TouchDown")
						|| accounts[i].name.contains("Tips & Help"))
					continue;
				// getIsSyncable returns a positive value for syncable, 0 for not syncable and a
				// negative value for unknown. Only positive values are listed. The one account
				// type tested just below is always treated as syncable.
				int syncable = ContentResolver.getIsSyncable(accounts[i],
						ContactsContract.AUTHORITY);
				CardUtils.debug("AccountDialog", "accounts[i]=" + accounts[i] + "  syncable=" + syncable);
				if ("com.htc.android.mail.eas".equalsIgnoreCase(accounts[i].type))
					syncable = 1;
				if (syncable > 0) {
					String type = accounts[i].type;
					// The catch lets one account without a matching authenticator be skipped
					// without stopping the rest of the list.
					try {
						AuthenticatorDescription rawDesc = findAuthenticator(
								type, typedecs);
						AccountData accountData = new AccountData(
								ctx,
								accounts[i].name, accounts[i].name, rawDesc);
						sysData.add(accountData);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// CamCard 账户
		if (needHolderAccount) {
			// Appended last, after all system accounts. The holder-account logic in the click
			// handler depends on this.
			AuthenticatorDescription holderAuth = new AuthenticatorDescription(
					"com.pelrofen.camcard.CardHolder", ctx.getPackageName(),
					R.string.btn_card_holder, R.drawable.icon, 0, 0);
			AccountData holderAccountData = new AccountData(
					ctx.getApplicationContext(),
					ctx.getString(R.string.c_camcard_account_name), holderAuth);
			sysData.add(holderAccountData);
		}
		return sysData;
	}

	/**
	 * Loads the local and system accounts without the holder account, and keeps those whose
	 * isHaveGroupChecked is true.
	 */
	public static ArrayList<AccountData> getCheckedSysAccountInfo(Context ctx) {

		ArrayList<AccountData> checkedAccountDatas = new ArrayList<AccountData>();
		ArrayList<AccountData> sysData = getAccountsInfo(ctx, true, false);
		
		if (sysData != null) {
			
			for (AccountData accountData : sysData) {
				
				if (accountData.isHaveGroupChecked()) {
					checkedAccountDatas.add(accountData);
				}
			}
		}
		
		return checkedAccountDatas;
	}

	/**
	 * Clears every fresh account and group, then restores the account checks and group checks from
	 * the saved list. Accounts are matched with sameAs and groups by name. Saved entries with no
	 * match are ignored.
	 */
	private ArrayList applySavedCheckState(ArrayList newaccounts,
			ArrayList accounts) {
		if (newaccounts == null)
			return newaccounts;
		boolean holderGroupChecked = false;
		if (accounts != null && accounts.size() > 0) {
			if (((AccountData) accounts.get(0)).sameAs((AccountData) newaccounts.get(0)) && ((AccountData) accounts.get(0)).isAccountChecked()) {
				// 默认选中。设备账号
				((AccountData) newaccounts.get(0)).setAccountCheck(true);
			}
			// Resets every fresh account and group, so only state found in the saved list
			// survives.
			for (AccountData account : (ArrayList<AccountData>) newaccounts) {
				for (GroupData group : account.getGroups()) {
					group.setChecked(false);
				}
				account.setAccountCheck(false);
			}
			// Copies the account-level flag from the first matching fresh account.
			for (AccountData account : (ArrayList<AccountData>) accounts) {
				for (AccountData account2 : (ArrayList<AccountData>) newaccounts) {
					if (account2.sameAs(account)) {
						account2.setAccountCheck(account.isAccountChecked());
						break;
					}
				}
			}
		} else {
			for (AccountData account : (ArrayList<AccountData>) newaccounts) {
				for (GroupData group : account.getGroups()) {
					group.setChecked(false);
				}
				account.setAccountCheck(false);
			}
		}
		if (accounts != null && accounts.size() > 0) {
			holderGroupChecked = false;
			for (AccountData account : (ArrayList<AccountData>) accounts) {
				AccountData mockAccount = null;
				// No break here, so if several fresh accounts match, the last one receives the
				// groups.
				for (AccountData account2 : (ArrayList<AccountData>) newaccounts) {
					if (account2.sameAs(account)) {
						mockAccount = account2;
					}
				}
				if (mockAccount == null)
					continue;
				// Example: a saved account A has its group "Friends" checked. The matching fresh A
				// gets its "Friends" group checked, and holderGroupChecked becomes true.
				for (GroupData g1 : account.getGroups()) {
					if (g1.isChecked()) {
						GroupData g2 = mockAccount.getGroup(g1.getName());
						if (g2 != null) {
							g2.setChecked(true);
							holderGroupChecked = true;
						}
					}
				}
			}
		}
		// 没有恢复任何分组的选中时，默认选中CamCard账户中的通信录分组
		if (!holderGroupChecked) {
			// Applies the same default that the child-click handler keeps: the holder account's
			// group with id -1.
			for (AccountData account : (ArrayList<AccountData>) newaccounts) {
				if ("com.pelrofen.camcard.CardHolder".equals(account.getType())) {
					List<GroupData> groups = account.getGroups();
					for (GroupData g2 : groups) {
						if (g2.getId() == -1) {
							g2.setChecked(true);
							break;
						}
					}
				}
			}

		}
		return newaccounts;
	}

	/**
	 * Serves account rows and group rows straight from the caller's AccountData list, without
	 * copying it.
	 */
	public static class AccountExpandableAdapter extends
			BaseExpandableListAdapter {
		ArrayList accounts;
		View.OnClickListener clickListener;

		public AccountExpandableAdapter(ArrayList<AccountData> sysData) {
			accounts = sysData;
		}

		public AccountExpandableAdapter(ArrayList<AccountData> sysData,
				View.OnClickListener clickListener) {
			accounts = sysData;
			this.clickListener = clickListener;
		}

		/**
		 * Selects by the account flag only. getGroupView sets that flag whenever a group is
		 * checked, so any account whose row has been drawn counts as checked once one of its
		 * groups is.
		 */
		public ArrayList<AccountData> getCheckedAccounts() {
			ArrayList<AccountData> checkedAccounts = new ArrayList<AccountData>();
			for (AccountData acc : (ArrayList<AccountData>) accounts) {
				if (acc.isAccountChecked()) {
					checkedAccounts.add(acc);
				}
			}
			return checkedAccounts;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return ((AccountData) accounts.get(groupPosition)).getGroups().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return ((AccountData) accounts.get(groupPosition)).getGroups().get(childPosition)
					.getId();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			final GroupData group = (GroupData) getChild(groupPosition,
					childPosition);
			// This group is hidden by returning an empty layout in its place.
			if (group.isGoogleDefaultGroup()
					&& group.getName().equals("My Contacts")) {
				return View.inflate(parent.getContext(),
						R.layout.null_item, null);
			}
			// A recycled view may be that empty layout, so it is reused only if it has the label
			// view.
			if (convertView == null || convertView.findViewById(R.id.label_group_name) == null) {
				convertView = View.inflate(parent.getContext(),
						R.layout.expand_group_entry, null);
			}

			((TextView) convertView.findViewById(R.id.label_group_name))
					.setText(group.getName());
			((TextView) convertView.findViewById(R.id.label_group_count))
					.setText("(" + group.getCount() + ")");
			((CheckBox) convertView.findViewById(android.R.id.checkbox))
					.setChecked(group.isChecked());

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return ((AccountData) accounts.get(groupPosition)).getGroups().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return accounts.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return accounts.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(parent.getContext(),
						R.layout.expand_account_entry, null);
			}
			// transfer isExpand to checked
			((CheckBox) convertView.findViewById(R.id.expandIcon))
					.setChecked(!isExpanded);

			AccountData accountData = (AccountData) getGroup(groupPosition);

			((ImageView) convertView.findViewById(R.id.accountIcon))
					.setImageDrawable(accountData.getIcon());

			((TextView) convertView.findViewById(R.id.firstAccountLine))
					.setText((accountData.getDisplayName()));
			((TextView) convertView.findViewById(R.id.secondAccountLine))
					.setText(accountData.getTypeLabel());
			// if one group checked, render the accountData as checked too
			boolean isActChecked = false;
			// Any checked group marks the account as checked. Note that drawing the row writes
			// that flag back into the data.
			for (GroupData group : accountData.getGroups()) {
				if (group.isChecked()) {
					isActChecked = true;
					break;
				}
			}
			if (!isActChecked) {
				isActChecked = accountData.isAccountChecked();
			} else {
				accountData.setAccountCheck(true);
			}

			CheckBox iconCheckbox = (CheckBox) convertView
					.findViewById(R.id.icon_status);
			// Views are recycled across positions, so the listener and position tag are reset on
			// every bind.
			iconCheckbox.setOnClickListener(clickListener);
			iconCheckbox.setTag(groupPosition);
			if (isActChecked) {
				((CheckBox) convertView.findViewById(R.id.icon_status))
						.setChecked(true);
			} else {
				((CheckBox) convertView.findViewById(R.id.icon_status))
						.setChecked(false);
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public ArrayList<AccountData> getShowAccounts() {
			// Returns the live list the dialog changes, not a copy.
			return accounts;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Sets up preferences and appContext here, because the button handlers need both.
		super.onActivityCreated(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		appContext = getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Requires the arguments Bundle set by newInstance. Missing boolean keys read as false.
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		needSysAccount = args.getBoolean("NEED_SYS_ACCOUNT");
		beforeSave = args.getBoolean("IS_BEFORE_SAVE");
		accounts = (ArrayList) args.getSerializable("ACCOUNT_LIST");
		cancelable = args.getBoolean("CANCELABLE");
		needHolderAccount = args.getBoolean("NEED_HOLDER_ACOUNT");
		needSaveSelect = args.getBoolean("NEED_SAVE_SELECT");
		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// With beforeSave, the buttons become "always ask" and "set default" instead of OK and
		// Cancel.
		return new DialogHelper.AlertDialogBuilder(getActivity())
				.setTitle(R.string.c_choose_save_local_account)
				.setCancelable(cancelable)
				.setView(buildContentView())
				.setPositiveButton(beforeSave ? R.string.c_always_asking : android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// 保存前弹出时，记录为每次都询问
						if (beforeSave) {
							preferences.edit().putBoolean("setting_choose_account_before_save", true).commit();
						}
						
						// Turns off the first-show flag, so getAccountsInfo does not apply its
						// first-show checks again.
						if (preferences.getBoolean("setting_first_show_account", false)) {
							preferences.edit().putBoolean("setting_first_show_account", false).commit();
						}
						
						// Every shown account is either saved, if checked, or cleared. Unchecked
						// accounts therefore lose any earlier saved setting.
						if (needSaveSelect) {
							/** 保存需要保存的帐号分组信息 */
							ArrayList<AccountData> showAccounts = adapter.getShowAccounts();
							if (showAccounts != null) {
								for (AccountData accountData : showAccounts) {
									
									if (accountData.isAccountChecked()) {
										
										accountData.saveAccountSetting(appContext);
									} else {
										
										accountData.clearAccountSetting(appContext);
									}
								}
							}
						}
						// A temporary local account used only as the comparison key for sameAs.
						AuthenticatorDescription localAuth = new AuthenticatorDescription(
								"local", appContext.getPackageName(), R.string.local_account,
								R.drawable.icon, 0, 0);
						AccountData localAccount = new AccountData(appContext, appContext.getString(R.string.local_account), localAuth);

						// This runs after saving, so the first-group default below changes the
						// list handed to the listener but not what was already saved. Only the
						// first matching account is changed.
						ArrayList<AccountData> checkedAccounts = adapter.getCheckedAccounts();
						for (AccountData accountData : checkedAccounts) {
							
							if (accountData.sameAs(localAccount) && accountData.isAccountChecked()
									&& accountData.getGroups() != null && accountData.getGroups().size() > 0
									&& !accountData.isGroupsChecked()) {
								// 手机联系人已勾选但没有选中分组时，默认选中第一个分组
								accountData.getGroups().get(0).setChecked(true);
								break;
							}
						}
						
						if (chooseListener != null)
							chooseListener.onOkBtnClick(checkedAccounts, beforeSave);
						// Closes the dialog after the listener has been notified.
						onMustDo();
					}
				})
				.setNegativeButton(beforeSave ? R.string.c_setting_default : android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						// With beforeSave, this button stores the current choice as the default
						// and reports it through onOkBtnClick. Otherwise it is a plain cancel.
						if (beforeSave) {
							// 保存默认的勾选情况，每次扫描完成后，自动保存绑定在默认的账户
							preferences.edit().putBoolean("setting_choose_account_before_save", false).commit();
							
							if (preferences.getBoolean("setting_first_show_account", false)) {
								preferences.edit().putBoolean("setting_first_show_account", false).commit();
							}
							
							if (needSaveSelect) {
								// Same save-or-clear pass as the positive button.
								ArrayList<AccountData> showAccounts = adapter.getShowAccounts();
								if (showAccounts != null) {
									for (AccountData accountData : showAccounts) {
										
										if (accountData.isAccountChecked()) {
											
											accountData.saveAccountSetting(appContext);
										} else {
											
											accountData.clearAccountSetting(appContext);
										}
									}
								}
							}
							AuthenticatorDescription localAuth = new AuthenticatorDescription(
									"local", appContext.getPackageName(), R.string.local_account,
									R.drawable.icon, 0, 0);
							AccountData localAccount = new AccountData(appContext, appContext.getString(R.string.local_account), localAuth);
							
							ArrayList<AccountData> checkedAccounts = adapter.getCheckedAccounts();
							
							for (AccountData accountData : checkedAccounts) {
								
								if (accountData.sameAs(localAccount) && accountData.isAccountChecked()
										&& accountData.getGroups() != null && accountData.getGroups().size() > 0
										&& !accountData.isGroupsChecked()) {
									// 手机联系人已勾选但没有选中分组时，默认选中第一个分组
									accountData.getGroups().get(0).setChecked(true);
									break;
								}
							}
							
							if (chooseListener != null)
								chooseListener.onOkBtnClick(checkedAccounts, beforeSave);
						} else {
							if (chooseListener != null)
								chooseListener.onCancelBtnClick();
						}
						// Dismisses on both paths.
						onMustDo();
						
					}
				}).create();
	}

	@Override
	public void onStart() {
		// Sets the title again each time the fragment starts.
		if (getDialog() != null)
			getDialog().setTitle(R.string.c_choose_save_local_account);
		super.onStart();
	}

	/**
	 * Dismisses only while a dialog exists.
	 */
	public void onMustDo() {
		if (getDialog() != null)
			dismiss();
	}

	/**
	 * Callbacks from the dialog. onChildItemClick fires before the group's check state changes.
	 */
	public interface OnChooseClickListener {
		public void onChildItemClick();

		/**
		 * 
		 * @param selAccounts 当前选择了的帐号
		 * @param isBeforeSave 是否为保存前弹出的选择
		 */
		public void onOkBtnClick(List<AccountData> selAccounts,
				boolean isBeforeSave);

		public void onCancelBtnClick();
	}

}
