/*
 * Lets the user pick which phone numbers or email addresses of a set of cards receive one group
 * SMS or email, then hands the joined recipients to a system chooser. onCreate normalizes the
 * incoming card ids, and initExpandableList loads each card's data rows into cardList, either
 * inline or in InitTask when there are more than SHOW_PRG_DLG_THRESH_HOLD ids. GroupItemAdapter
 * shows the cards as always-expanded groups with one checkable child per row, and checkbox clicks
 * toggle items in cardList and refresh the title count. On OK, getAndSaveGroupSendMethod joins the
 * checked values and stores each row's choice in is_primary. Then sendGroupSMS or sendGroupEmail
 * starts the chooser, and its result closes the activity.
 */
package com.pelrofen.camcard.cardholder;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.entity.GroupActionItem;
import com.pelrofen.camcard.entity.GroupCardItem;
import com.pelrofen.camcard.provider.CardContacts;

import java.io.File;
import java.util.ArrayList;

public class GroupSendActivity extends ActionBarActivity implements
        View.OnClickListener {
    private static final String TAG = "GroupSendActivity";
    
	/**
	 * Number of comma-separated tokens in groupContactIds, including any -1 sentinel. Above
	 * SHOW_PRG_DLG_THRESH_HOLD, loading and sending run in AsyncTasks behind a progress dialog.
	 */
	private int cardNum = 0;
	
    /**
     * Comma-separated card ids that are spliced into the SQL IN clauses. After onCreate it holds
     * only parsed longs, or "-1" when none parsed.
     */
    private String groupContactIds;
    
    public final static String INTENT_GROUP_IDS = "GroupSendActivity.groupIds";
    public final static String INTENT_CARD_IDS = "GroupSendActivity.cardIds";
    
    public final static String INTENT_GROUP_ACTION_TYPE = "GroupSendActivity.groupActionType";
    
    public final static int GROUP_SMS = 1;
    public final static int GROUP_EMAIL = 2;
    
    public final static String SMS_SEPARATOR = ";";
    public final static String EMAIL_SEPARATOR = ",";
    
    /**
     * Either GROUP_SMS or GROUP_EMAIL, taken from the intent and defaulting to SMS. It picks the
     * mime type loaded, the separator, the title and the send intent.
     */
    private int groupSendMethod;
    
    private static final int REQUEST_SEND_RESULT = 100;
    
    private android.widget.ExpandableListView listView; 
    
    /**
     * Cards shown in the list, each holding its GroupActionItem rows. The adapter reads this same
     * list, and clicks change its items in place.
     */
    private ArrayList<GroupCardItem> cardList;
    
    private static final int SHOW_PRG_DLG_THRESH_HOLD = 100;
    
    /**
     * Joins card ids passed as a list, so [4, 8] becomes "4,8,-1" and cardNum later counts 3. A
     * null list returns null, so onCreate can finish.
     */
    private String getSelectedCardIds(ArrayList<Long> selectedList) {
    	if (selectedList == null) {
    		return null;
    	} else {
    		StringBuffer buf = new StringBuffer();
    		for (long cardId : selectedList) {
    			buf.append(cardId + ",");
    		}
    		// -1 closes the list so it never ends with a separator
    		buf.append("-1");
    		return buf.toString();
    	}
    }
    
    /**
     * Rebuilds an id string from its parseable long tokens, dropping blanks and non-numbers; for
     * example, "5, x,,12" gives "5,12". When nothing parses the result is "-1", so the IN (...)
     * clause is never empty.
     */
    private static String toNumericIdList(String ids) {
    	StringBuilder sb = new StringBuilder();
    	for (String part : ids.split(",")) {
    		String token = part.trim();
    		if (token.length() == 0) {
    			continue;
    		}
    		long value;
    		try {
    			value = Long.parseLong(token);
    		} catch (NumberFormatException e) {
    			continue;
    		}
    		if (sb.length() > 0) {
    			sb.append(',');
    		}
    		sb.append(value);
    	}
    	if (sb.length() == 0) {
    		sb.append("-1");
    	}
    	return sb.toString();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
        if (CardUtils.isTabletDevice(this)) {
            wrapDialog(getWindow());
        }
	setContentView(R.layout.group_send_list);
        
	Intent intent = getIntent();
    	if (intent != null) {
    		// Group ids take precedence; the serialized card id list is read only when no group id
    		// string was passed.
    		groupSendMethod = intent.getIntExtra(INTENT_GROUP_ACTION_TYPE, GROUP_SMS);
    		groupContactIds = intent.getStringExtra(INTENT_GROUP_IDS);
    		if (groupContactIds == null) {
        		@SuppressWarnings("unchecked")
        		ArrayList<Long> selectedList = (ArrayList<Long>)intent.getSerializableExtra(INTENT_CARD_IDS);
        		groupContactIds = getSelectedCardIds(selectedList);
    		}
    		if (groupContactIds == null) {
    			finish();
    			return;
    		}
    		// Normalized before cardNum is counted and before any query splices it into SQL.
    		groupContactIds = toNumericIdList(groupContactIds);
    		
    		String [] split = groupContactIds.split(",");
    		if (split != null) {
    			cardNum = split.length;
    		}
    		
    		findViewById(R.id.group_btn_ok).setOnClickListener(this);
    		findViewById(R.id.group_btn_cancel).setOnClickListener(this);
    		initExpandableList();
    	} 
    	else {
    		finish();
    	}
    }

    private void initExpandableList() {
    	listView = (android.widget.ExpandableListView)findViewById(R.id.groupSendList);
    	// Hides the expand/collapse arrow, since updateListView keeps every group expanded.
    	listView.setGroupIndicator(null);
    	
    	if (cardNum > SHOW_PRG_DLG_THRESH_HOLD) {
    		startInitCardListTask();
    	} else {
        	// Small sets load on the main thread. cardList stays null here only when
        	// groupContactIds is null, which leads to finish().
        	initCardListFromCamCard();
        	if (cardList != null) {
        		updateListView();
        		updateTitle();
        	} else {
        		finish();
        	}
    	}
    }
    
    private void updateListView() {
    	GroupItemAdapter groupItemAdapter = new GroupItemAdapter(cardList); 
    	listView.setAdapter(groupItemAdapter);
    	// Each group is expanded once, right after the new adapter is attached.
    	int count = cardList.size();  
    	for (int position = 0; position < count; position++)  {
    		listView.expandGroup(position);  
    	}
    	listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {  
    	    public boolean onGroupClick(ExpandableListView parent,  
    	        View v, int groupPosition, long id) {  
    	    		return true; // This way the expander cannot be collapsed  
    	    }  
    	});
    }
    
    private void startInitCardListTask() {
    	InitTask task = new InitTask();
    	task.execute();
    }
    
    /**
     * Fills cardList in two query stages. A grouped query finds the cards that have rows of the
     * chosen mime type, with the most rows first, then a per-card query builds each card's
     * GroupActionItem children. Cards with no matching rows are appended last with a null child
     * list. InitTask calls this on a worker thread, so it touches no views.
     */
    private void initCardListFromCamCard() {
    	if (groupContactIds == null) {
    		return;
    	}
    	// Wrapped in commas so each found id can be removed by an exact ",id," match; ids left
    	// over afterwards have no matching rows.
    	String tmpContactIds = "," + groupContactIds + ",";
    	ContentResolver resolver = getContentResolver();
    	final Resources res = this.getResources();
    	if (cardList == null) {
    		cardList = new ArrayList<GroupCardItem>();
    	} else {
    		cardList.clear();
    	}
    	// 2: phone, 5: email
    	int realMimeType = groupSendMethod == GROUP_SMS ? 2 : 5;
    	String subSql = "";
    	if (realMimeType == 2) {
    		// leave out fax numbers
    		subSql = " AND data2 not in (5,4,13)";
    	}
    	// Returns one row per card, holding contact_id and its matching-row count. The "Group By"
    	// clause rides at the end of the selection text.
    	Cursor cursor = resolver.query(
    			CardContacts.CardContent.CONTENT_URI, 
    			new String[]{"contact_id", "count(content_mimetype)"},
    			"content_mimetype = " + realMimeType + subSql + " AND contact_id in (" + groupContactIds + ")" + " Group By contact_id", 
    			null, 
    			"count(content_mimetype) DESC"
    	);
    	if (cursor != null) {
    		while (cursor.moveToNext()) {
    			long cardId = cursor.getLong(0);
    			if (tmpContactIds != null) {
    				tmpContactIds = tmpContactIds.replace("," + cardId + ",", ",");
    			}
    			ArrayList<GroupActionItem> groupList = null;
    			boolean selectAll = true;
    			// Columns are 0 row _id, 1 number or address, 2 subtype, 3 is_primary, and 4 a
    			// custom label used when the subtype is 0.
    			Cursor tmpCursor = resolver.query(
    				ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, cardId),
    						new String[] {"_id", "data1", "data2", "is_primary", "data3"},
                            "content_mimetype = " + realMimeType + subSql, null, null);

    			if (tmpCursor != null) {
    				groupList = new ArrayList<GroupActionItem>();
    				int dataCnt = tmpCursor.getCount();
    				while (tmpCursor.moveToNext()) {
    					int subType = tmpCursor.getInt(2);
    					String label = "";
    					if (subType == 0) {
    						label = tmpCursor.getString(4);
    					} else {
    						label = CardUtils.getLabel(res, realMimeType, subType);
    					}
    					// An is_primary of 2 marks a row saved as unchecked by
    					// getDefaultSelectionBuilder, and any other value starts checked.
    					// selectAll turns false at the first such row and stays false.
    					boolean selected = tmpCursor.getInt(3) != 2;
    					if (selectAll) {
    						selectAll = selected;
    					}
    					// For SMS cards with more than one number, rows not explicitly saved as
    					// chosen (is_primary other than 1) stay checked only for subtypes 2 and
    					// 17. For example, three rows with is_primary 0 and subtypes 2, 3 and 17
    					// check only the first and third. selectAll is still true, because it is
    					// set before this narrowing.
    					if (selected && tmpCursor.getInt(3) != 1 && realMimeType == 2 && dataCnt > 1) {
                            if (subType != 2 && subType != 17) {
                                selected = false;
                            }
    					}
    					
    					GroupActionItem actionItem = new GroupActionItem(cardId, tmpCursor.getLong(0), realMimeType, tmpCursor.getString(1),
    						label, selected, selected, false);
    					groupList.add(actionItem);
    				}
    				tmpCursor.close();
    			}
    			GroupCardItem item = new GroupCardItem(cardId, getDisplayName(resolver, cardId), groupList, selectAll);
    			cardList.add(item);
    		}
    		cursor.close();
    	}
    	
    	// For example, ids "3,7,9" with data found for 3 and 9 leave ",7,", which becomes "7,".
    	// That adds card 7 with no children, and the "-1" sentinel is skipped by the id > 0 check.
    	if (tmpContactIds != null) {
    		// 查找不到数据，所以没办法保存数据
    		tmpContactIds = tmpContactIds.replaceFirst(",", "");
    		if (!TextUtils.isEmpty(tmpContactIds)) {
    			String [] tmpIds = tmpContactIds.split(",");
    			if (tmpIds != null) {
    				for (String tmpId : tmpIds) {
    					int id = Integer.valueOf(tmpId);
    					if (id > 0) {
    						GroupCardItem item = new GroupCardItem(id, getDisplayName(resolver, id), null, false);
        					cardList.add(item);
    					}
    				}
    			}
    		}
    	}
    }
    
    /**
     * Reads data1 from the card's first row of mime type 1 as the shown name. Returns null when
     * there is no such row or no cursor.
     */
    private String getDisplayName(ContentResolver resolver, long cardId) {
    	String displayName = null;
    	Cursor cursor = resolver.query(ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, cardId),
                new String[] {"data1"},
    			"content_mimetype = 1", 
    			null, 
    			null 
    	);
    	if (cursor != null) {
    		if (cursor.moveToFirst()) {
    			displayName = cursor.getString(0);
    		}
    		cursor.close();
    	}
    	return displayName;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
	CardUtils.debug(TAG, "ddebug GroupSendActivity onActivityResult requestCode "+ requestCode + 
	    " resultCode " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        
       // Any result from the send chooser, including a cancel, ends this screen with RESULT_OK.
       if (requestCode == REQUEST_SEND_RESULT) {
                setResult(RESULT_OK);
                finish();
            }
    }
    
    /**
     * Walks every child of every card. Checked values are joined in list order, and every row gets
     * an is_primary update (1 checked, 2 unchecked) so the next load restores the same choices. If
     * applyBatch throws, the error is printed and the recipient string is still returned. When
     * SendTask calls this, it runs on a worker thread.
     */
    private String getAndSaveGroupSendMethod() {
    	StringBuilder sb = new StringBuilder();
        ArrayList<ContentProviderOperation> listOper = new ArrayList<ContentProviderOperation>();
        String splitTag = EMAIL_SEPARATOR;
        // SMS recipients are joined with ';', except on one device model that gets ','; email
        // always uses ','.
        if (groupSendMethod == GROUP_SMS) {
    	    if (Build.MODEL.equals("GT-P7300")) {
        		splitTag = EMAIL_SEPARATOR;
        	} else {
        		splitTag = SMS_SEPARATOR;
        	}
        }
        boolean first = true;
        for (GroupCardItem item : cardList) {
        	ArrayList<GroupActionItem> itemlistActionItems = item.getGroupActionList();
        	if (itemlistActionItems != null) {
        		for (GroupActionItem actionItem : itemlistActionItems) {
        			if (actionItem.isCheck()) {
        				if(!first) {
    	            		sb.append(splitTag);
    	            	}
        				sb.append(actionItem.getContactMethod());
    	            	first = false;
        			}
	            	listOper.add(getDefaultSelectionBuilder(actionItem.getRowId(), actionItem.isCheck()));
        		}
        	}
        }

        try{  
        	ContentResolver resolver = getContentResolver();
        	resolver.applyBatch(CardContacts.AUTHORITY , listOper);  
        }catch (Exception e){  
            e.printStackTrace();  
        }

        return sb.toString();
    }
    
    /**
     * Static so other activities can call it. method must be a comma-joined address string, which
     * is split into the BCC array, and content, imagePath and packageName are each skipped when
     * null. The chooser result returns with requestId.
     */
    public static void sendGroupEmail(Activity activity, String method, String content, String imagePath, String packageName, int requestId) {
    	Intent email = new Intent(android.content.Intent.ACTION_SEND); 
    	email.setType("message/rfc822");
        String[] splitStr = method.split(EMAIL_SEPARATOR);
        email.putExtra(android.content.Intent.EXTRA_BCC, splitStr);
        if(content != null)
            email.putExtra(android.content.Intent.EXTRA_TEXT, content);
        if(imagePath != null) {
            File f = new File(imagePath);
            email.putExtra(android.content.Intent.EXTRA_STREAM,
            Uri.fromFile(f));
        }
        if (packageName != null) {
            email.setPackage(packageName);
        }
        activity.startActivityForResult(Intent.createChooser(email, activity.getString(R.string.card_category_sendmail_padding_str)), requestId);

    }
    
    public static void sendGroupSMS(Activity activity, String method, String content, int requestId) {
    	// All numbers go into one smsto URI, joined by the separator chosen in
    	// getAndSaveGroupSendMethod.
    	Uri uri = Uri.fromParts("smsto", method, null);
        Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO,
        uri);

        if (content != null)
            smsIntent.putExtra("sms_body", content);

        activity.startActivityForResult(Intent.createChooser(smsIntent, activity.getString(R.string.card_category_sendsms_padding_str)), requestId);
    }
    
    /**
     * Builds an update of one data row's is_primary, 1 when checked and 2 when not, which
     * initCardListFromCamCard reads back on the next load.
     */
    private ContentProviderOperation getDefaultSelectionBuilder(long dataId, boolean defaultBoolean){
        ContentProviderOperation.Builder builder = 
        ContentProviderOperation.newUpdate(ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI, dataId));
        builder.withValue("is_primary", defaultBoolean ? 1 : 2);
        return builder.build();
    }
    
    /**
     * Counts checked children across all cards; onClick requires at least one before sending.
     */
    int getSelectedItemsNumber() {
    	int total = 0;
    	 for (GroupCardItem item : cardList) {
         	ArrayList<GroupActionItem> itemlistActionItems = item.getGroupActionList();
         	if (itemlistActionItems != null) {
         		for (GroupActionItem actionItem : itemlistActionItems) {
         			if (actionItem.isCheck()) {
         				total++;
         			}
         		}
         	}
         }
    	 return total;
    }
    
    @Override
    public void onClick(View v) {
    	int id = v.getId();
    	if (id == R.id.group_btn_ok){
		    if (getSelectedItemsNumber() < 1) {
		    	Toast.makeText(this, R.string.no_card_select, Toast.LENGTH_SHORT).show();
		    } else {
                // The result is set before sending starts; onActivityResult later sets RESULT_OK
                // again and finishes.
                setResult(Activity.RESULT_OK);
		    	go2GroupSend();
		    }
    	} else if (id == R.id.group_btn_cancel) {
            setResult(Activity.RESULT_CANCELED);
            finish();
    	} else if (id == R.id.groupSendItem) {
    		// The tag is {groupPosition, childPosition}, set by getChildView on the row's
    		// groupSendItem view.
    		int [] value = (int [])v.getTag();
    		GroupItemAdapter itemAdapter = (GroupItemAdapter)listView.getExpandableListAdapter();
    		GroupCardItem cardItem = (GroupCardItem)itemAdapter.getGroup(value[0]);
    		if (cardItem != null) {
    			GroupActionItem actionItem = cardItem.getGroupActionItem(value[1]);
    			if (actionItem != null) {
    				actionItem.setCheck(!actionItem.isCheck());
        			// Unchecking any row clears the card's select-all flag; checking sets it again
        			// only when checkActionItemState reports true.
        			if (!actionItem.isCheck()) {
        				cardItem.setBooleanSelectAll(false);
        			} else {
        				if (cardItem.checkActionItemState()) {
        					cardItem.setBooleanSelectAll(true);
        				}
        			}
    				// Redraws the visible rows so their checkboxes match the toggled model.
    				listView.invalidateViews();
    			}
				updateTitle();
    		}
    	}
    }
    
    /**
     * Counts checked children for the title text.
     */
    private int getCheckedItemCount() {
    	int count = 0;
   	 	for (GroupCardItem item : cardList) {
   	 		ArrayList<GroupActionItem> itemlistActionItems = item.getGroupActionList();
   	 		if (itemlistActionItems != null) {
   	 			for (GroupActionItem actionItem : itemlistActionItems) {
   	 				if (actionItem.isCheck()) {
   	 					count++;
   	 				}
   	 			}
   	 		}
   	 	}
   	 return count;
    }
    
    private void updateTitle() {
    	if (groupSendMethod == GROUP_SMS) {
    		setTitle(getString(R.string.c_cardholder_title_select_mobile, getCheckedItemCount()));
    	} else {
    		setTitle(getString(R.string.c_cardholder_title_select_email, getCheckedItemCount()));
    	}
    }
    
    /**
     * Large sets build the recipient string and run the batch update in SendTask behind the
     * dialog; otherwise both happen inline.
     */
    private void go2GroupSend() {
    	if (cardNum > SHOW_PRG_DLG_THRESH_HOLD) {
    		SendTask task = new SendTask();
    		task.execute();
    	} else {
    		String method = getAndSaveGroupSendMethod();
        	go2GroupSend(method);  
    	}	
    }
    
    private void go2GroupSend(String method) {
    	if (groupSendMethod == GROUP_SMS) {
            sendGroupSMS(GroupSendActivity.this, method, null, REQUEST_SEND_RESULT);
    	} else {
    		sendGroupEmail(GroupSendActivity.this, method, null, null, null, REQUEST_SEND_RESULT);
    	}
    }
    
    /**
     * Adapts cardList so that each GroupCardItem is a group showing its display name and each
     * GroupActionItem is a child row with a checkbox, label and value. A null list shows no
     * groups, which InitTask uses while loading.
     */
    class GroupItemAdapter extends BaseExpandableListAdapter {
		ArrayList<GroupCardItem> itemList;
		
		public GroupItemAdapter(ArrayList<GroupCardItem> cardList) {
			itemList = cardList;
		}
		
		public int getGroupCount() {
			return itemList != null ? itemList.size() : 0;
		}

		public int getChildrenCount(int groupPosition) {
			return itemList != null ? itemList.get(groupPosition).getGroupActionListSize() : 0;
		}

		public Object getGroup(int groupPosition) {
			return itemList != null ? itemList.get(groupPosition) : null;
		}

		public Object getChild(int groupPosition, int childPosition) {
			return itemList != null ? itemList.get(groupPosition).getGroupActionItem(childPosition) : null;
		}

		public long getGroupId(int groupPosition) {
			return itemList != null ? itemList.get(groupPosition).getCardId() : 0;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return itemList != null ? itemList.get(groupPosition).getGroupActionItem(childPosition).getRowId() : 0;
		}

		public boolean hasStableIds() {
			return false;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
	        	convertView = View.inflate(parent.getContext(), R.layout.group_name_item, null);
	        }
			TextView titleTextView = (TextView) convertView.findViewById(R.id.groupName);
			
			GroupCardItem cardItem = itemList.get(groupPosition);
			titleTextView.setText(cardItem.getDisplayName());
			return convertView;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			
			// Returns null when no item exists at this position; otherwise it reuses convertView
			// when one is given.
			View item = null;
			GroupActionItem actionItem = itemList.get(groupPosition).getGroupActionItem(childPosition); 
			if (actionItem != null) {
				
		        if (convertView == null) {
		        	convertView = View.inflate(parent.getContext(), R.layout.group_send_item, null);
		        }
				CheckBox check = (CheckBox)convertView.findViewById(R.id.sendCheckBox);
				TextView labelTextView = (TextView)convertView.findViewById(R.id.groupItemLabel);
				TextView contentTextView = (TextView)convertView.findViewById(R.id.groupContent);
				check.setChecked(actionItem.isCheck());
				labelTextView.setText(actionItem.getContactLabel());
                String ctnMethod = actionItem.getContactMethod();
                // Phone numbers go through CardUtils.extNumToEXT for display only; the item's
                // stored value, which is what gets sent, is unchanged.
                if (actionItem.getMimeType() == 2) {
                    ctnMethod = CardUtils.extNumToEXT(ctnMethod);
                }
				contentTextView.setText(ctnMethod);
				// The position pair is stored on the clickable row so onClick can find the item,
				// and the activity listens to every row.
				int []  tag = new int[]{groupPosition, childPosition};
				View sendItem = convertView.findViewById(R.id.groupSendItem);
				sendItem.setTag(tag);
				sendItem.setOnClickListener(GroupSendActivity.this);
				item = convertView;
			}
			return item; 
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		public ArrayList<GroupCardItem> getItemList() {
			return itemList;
		}
    }
    
    /**
     * Dialog id for the spinner that both InitTask and SendTask show.
     */
    private static final int LOAD_PRG_DLG = 100;
    
    @Override
	protected Dialog onCreateDialog(int id) {
    	switch (id) {
		case LOAD_PRG_DLG:
			ProgressDialogCompat dialog = new ProgressDialogCompat(this);
			dialog.setProgressStyle(ProgressDialogCompat.STYLE_SPINNER);
			// Not cancelable, so the user waits until the task's onPostExecute dismisses it.
			dialog.setCancelable(false);
			dialog.setMessage(getString(R.string.loading));
			return dialog;
		default:
			break;
		}
		return super.onCreateDialog(id);
	}
    
    /**
     * Loads cardList off the main thread for large sets. The list first gets an empty adapter, so
     * it shows nothing while cardList is rebuilt, and onPostExecute then sets the real adapter.
     */
    class InitTask extends AsyncTask<Void, Void, Void> {
    	
    	@Override
		protected void onPreExecute() {
    		showDialog(LOAD_PRG_DLG);
    		listView.setAdapter(new GroupItemAdapter(null));
		}

		@Override
		protected Void doInBackground(Void... params) {
			initCardListFromCamCard();
			return null;
		}
    	
		@Override
		protected void onPostExecute(Void result) {
			try {
				// dismissDialog throws IllegalArgumentException when no dialog with this id was
				// shown. The catch lets the list still be populated.
				dismissDialog(LOAD_PRG_DLG);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			if (cardList != null) {
        		updateListView();
        		updateTitle();
        	} else {
        		finish();
        	}
		}
    }
    
    /**
     * Builds the recipients and saves the selections on a worker thread, then opens the send
     * chooser on the main thread.
     */
    class SendTask extends AsyncTask<Void, Void, String> {
    	@Override
    	protected void onPreExecute() {
    		showDialog(LOAD_PRG_DLG);
    	}
    	
    	@Override
    	protected String doInBackground(Void... params) {
    		return getAndSaveGroupSendMethod();
    	}
    	
    	@Override
    	protected void onPostExecute(String result) {
    		try {
    			dismissDialog(LOAD_PRG_DLG);
    		} catch(IllegalArgumentException e) {
    			e.printStackTrace();
    		}
    		go2GroupSend(result);
    	}
    }
}
