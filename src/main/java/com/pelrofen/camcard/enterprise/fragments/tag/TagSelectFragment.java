/*
 * Lets the user tick company tags for one card, and then either saves the change to the server or
 * hands the ticked tags back to the caller. onCreate reads the card id, vcf id, save flag and
 * preselected tags from the arguments. onActivityCreated starts LoadTagsTask, which lists all
 * tags, ticks the preselected ones (or the card's current ones, fetched by vcf id) and fills the
 * shared groupList the adapter shows. Tapping a row toggles its GroupData checked flag. OK either
 * runs SaveTagsTask, which sends the added and removed ids, or returns the ticked tags directly;
 * the nested Activity hosts the fragment with its intent extras as arguments.
 */
package com.pelrofen.camcard.enterprise.fragments.tag;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.entity.GroupData;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.CardTagInfo;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;

import java.util.ArrayList;
import java.util.Iterator;

public class TagSelectFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView> {
	private PullToRefreshListView listView = null;
	private View emptyView = null;
	private TextView emptyTextView;
	private TagListAdapter adapter = null;
	/**
	 * After initAdapter this is the same list object the adapter displays. LoadTagsTask replaces
	 * its contents in place, so the new rows appear after notifyDataChanged.
	 */
	private ArrayList groupList = new ArrayList();
	/**
	 * Tags the card had when the screen opened; SaveTagsTask diffs the ticked rows against it to
	 * find removals. It is null when the arguments carry no EXTRA_TAGS, until LoadTagsTask fills
	 * it with the card's tags when a vcf id is given.
	 */
	private ArrayList selectedTags = new ArrayList();
	private View footerView;
	private TextView companyTagText;
	/**
	 * When false, OK returns the ticked tags in the result instead of calling the server.
	 */
	private boolean needSave = true;
	private CCSAPI api = null;
	private long cardId = -1;
	private String vcfId = null;
	private ArrayList cardIds = new ArrayList();
	/**
	 * Message 1, sent after every load, ends the pull-to-refresh spinner; onDestroy drops any
	 * pending messages.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				listView.onRefreshComplete();
			}
		}
	};
	/**
	 * Shows GroupData rows as a name plus a checkbox that mirrors isChecked, and recycles row
	 * views through their ViewHolder tag.
	 */
	private class TagListAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private ArrayList datas = new ArrayList();

		public TagListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		public ArrayList<GroupData> getDatas() {
			return datas;
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids come from GroupData.getId, not from the position.
			GroupData data = (GroupData) datas.get(position);
			return data.getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.card_group_select_item,
						null);
				holder = new ViewHolder();
				holder.mTextView = (TextView) convertView
						.findViewById(R.id.tv_card_group_item_data);
				holder.mCheckBox = (CheckBox) convertView
						.findViewById(R.id.ck_card_group_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.mTextView
					.setText(((GroupData) datas.get(position)).getName());
			holder.mCheckBox.setChecked(((GroupData) datas.get(position))
					.isChecked());

			return convertView;
		}

		public void notifyDataChanged() {
			notifyDataSetChanged();
		}

		/**
		 * Keeps the given list by reference, so later changes to it show up after
		 * notifyDataChanged.
		 */
		public void setDatas(ArrayList<GroupData> datas) {
			this.datas = datas;
		}

		public class ViewHolder {
			public TextView mTextView = null;
			public CheckBox mCheckBox = null;
		}
	}

	@Override
	public void onActivityCreated(Bundle arg1) {
		super.onActivityCreated(arg1);
		// The task starts before the adapter exists, but its onPostExecute runs on the main thread
		// after this method returns, by which time adapter is set.
		new LoadTagsTask().execute(vcfId);
		initAdapter();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_cancel) {
			getActivity().finish();
		} else if (id == R.id.btn_ok) {
			// With saving on, the server call decides the result. With saving off, each ticked row
			// becomes a TagInfo built from its name, id and corp tag id, and the list is returned
			// under EXTRA_TAGS.
			if(needSave) {
				new SaveTagsTask(adapter.getDatas()).execute();
			} else {
				
				// return tags
				ArrayList tags = new ArrayList();
				ArrayList<GroupData> datas = adapter.getDatas();
				for (Iterator iterator = datas.iterator(); iterator.hasNext();) {
					GroupData groupData = (GroupData) iterator.next();
					if(groupData.isChecked()) {
						tags.add(new TagInfo(groupData.getName(), groupData.getId(), groupData.getCorpTagId()));
					}
				}
				Intent data = new Intent();
				data.putExtra("EXTRA_TAGS", tags);
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
				
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = MainApplication.getCCSApi();
		
		Bundle args = getArguments();
		if (args != null) {
			// A missing card id stays -1 and is still added to cardIds; a missing save flag
			// defaults to saving.
			this.cardId = args.getLong("EXTRA_CARD_ID", -1);
			this.vcfId = args.getString("EXTRA_VCF_ID");
			this.needSave = args.getBoolean("EXTRA_TAG_NEED_SAVE", true);
			this.selectedTags = (ArrayList) args
					.getSerializable("EXTRA_TAGS");
			this.cardIds.add(this.cardId);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.card_group_select, null);
		View btn = v.findViewById(R.id.btn_ok);
		btn.setOnClickListener(this);

		btn = v.findViewById(R.id.btn_cancel);
		btn.setOnClickListener(this);

		footerView = inflater.inflate(R.layout.company_tag_footer_layout, null);
		companyTagText = (TextView) footerView
				.findViewById(R.id.company_tag_text);

		listView = (PullToRefreshListView) v
				.findViewById(R.id.lv_card_group_select);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
		// The footer cannot be selected, and its text stays hidden until a load succeeds.
		listView.getListView().addFooterView(footerView, null, false);
		companyTagText.setVisibility(View.GONE);
		View okButton = v
				.findViewById(R.id.btn_ok);
		View cancelButton = v
				.findViewById(R.id.btn_cancel);

		okButton.setBackgroundResource(R.drawable.cc_button_normal_selector_corp);
		cancelButton.setBackgroundResource(R.drawable.cc_button_normal_selector_corp);

		emptyView = inflater.inflate(R.layout.list_empty, null);
		emptyTextView = ((TextView) emptyView
				.findViewById(R.id.tv_list_empty_title));
		emptyTextView.setText(R.string.s_no_tag_title);
		listView.setEmptyView(emptyView);
		// The empty title starts hidden; the load result decides whether it shows.
		emptyTextView.setVisibility(View.GONE);
		return v;
	}

	@Override
	public void onDestroy() {
		refreshHandler.removeCallbacksAndMessages(null);

		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int postion, long id) {
		// The pull-to-refresh list counts its header rows in the position, so they are subtracted.
		// Example: with one header, position 3 is row 2, and a tap on the header gives -1 and is
		// ignored.
		if((postion=postion-listView.getHeaderViewsCount())<0) return;
		GroupData data = adapter.getDatas().get(postion);
		// Flips the flag on the shared GroupData, so the choice stays in groupList, which is what
		// OK and SaveTagsTask read.
		adapter.getDatas().get(postion).setChecked(!data
				.isChecked());
		adapter.notifyDataChanged();
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> arg0) {
		// A pull rebuilds every row, so ticks not yet saved are reset to the selectedTags state.
		new LoadTagsTask().execute(vcfId);
	}

	private void initAdapter() {
		adapter = new TagListAdapter(getActivity());
		adapter.setDatas(groupList);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Hosts the fragment in content_fragment and passes the intent extras as its arguments. The
	 * title defaults to the company-tag title and is replaced by EXTRA_ACTIVITY_TITLE when that
	 * extra is non-empty.
	 */
	public static class Activity extends ActionBarActivity {
		private TagSelectFragment fragment = null;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.empty_content);
			fragment = new TagSelectFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
			.replace(R.id.content_fragment, fragment).commit();
			
			//set action bar title
			setTitle(R.string.s_tag_company_title);
			String title = getIntent().getStringExtra("EXTRA_ACTIVITY_TITLE");
			if(!TextUtils.isEmpty(title)) {
				setTitle(title);
			}
		}
	}
    /**
     * Builds rows in the background and returns -101 on success or the BaseException code. groups
     * is a fresh list for each task, so only onPostExecute touches groupList.
     */
    private class LoadTagsTask extends AsyncTask<String, Void, Integer> {
        ArrayList groups = new ArrayList();
        protected Integer doInBackground(String... params) {
            String vcfId = params[0];
            try {
                ArrayList<TagInfo> tags = api.listAllTags();
                if(tags != null) {
                    for (Iterator<TagInfo> iterator = tags.iterator(); iterator
                            .hasNext();) {
                        TagInfo tagInfo = iterator.next();
                        GroupData groupData = new GroupData(tagInfo.tag_id, tagInfo.tag_name);
                        groups.add(groupData);
                    }
                }

                // Each given tag ticks the first row whose corp tag id equals its tag id, and the
                // card's tags are not fetched from the server in this case.
                if(TagSelectFragment.this.selectedTags != null) {
                    for (Iterator iterator = TagSelectFragment.this.selectedTags.iterator(); iterator.hasNext();) {
                        TagInfo selectedTag = (TagInfo) iterator.next();
                        for (Iterator iterator2 = groups.iterator(); iterator2.hasNext();) {
                            GroupData groupData = (GroupData) iterator2.next();
                            if(TextUtils.equals(selectedTag.tag_id, groupData.getCorpTagId())) {
                                groupData.setChecked(true);
                                break;
                            }

                        }
                    }
                } else if(!TextUtils.isEmpty(vcfId)){
                    // no tags were passed in: load the card's current tags from the server
                    ArrayList fetchedTags = new ArrayList();
                    // Fetched card tags tick every matching row and are kept as TagInfo with id
                    // -1. If the server returns null, selectedTags becomes an empty list.
                    ArrayList<CardTagInfo> cardTags = api.listCardTags(vcfId);
                    if(cardTags != null) {
                        for (Iterator<CardTagInfo> iterator = cardTags.iterator(); iterator.hasNext();) {
                            CardTagInfo cardTagInfo = iterator.next();
                            TagInfo tagInfo = new TagInfo(cardTagInfo.tag_name, -1, cardTagInfo.tag_id);
                            fetchedTags.add(tagInfo);
                            for (Iterator iterator2 = groups.iterator(); iterator2.hasNext();) {
                                GroupData groupData = (GroupData) iterator2.next();
                                if(TextUtils.equals(tagInfo.tag_id, groupData.getCorpTagId())) {
                                    groupData.setChecked(true);
                                }
                            }
                        }
                    }
                    TagSelectFragment.this.selectedTags = fetchedTags;
                }

                // -101 is the success code that both onPostExecute methods compare against.
                return -101;
            } catch (BaseException e) {
                e.printStackTrace();
                return e.code;
            }
        }

        /**
         * Ends the spinner in every case. On success, groupList is replaced and the empty title
         * shows only for zero tags. On failure, and only while attached, the previous rows stay:
         * with a connection a load-failed toast appears, and without one the pull-down hint is
         * shown along with a network-error toast.
         */
        protected void onPostExecute(Integer result) {
            refreshHandler.sendEmptyMessage(1);
            if (result == -101) {
                groupList.clear();
                groupList.addAll(groups);

                if (groupList.size() > 0) {
                    emptyTextView.setVisibility(View.GONE);
                } else {
                    emptyTextView.setVisibility(View.VISIBLE);
                }
                adapter.notifyDataChanged();
                companyTagText.setVisibility(View.VISIBLE);
            } else if (getActivity() != null && !isDetached()) {
                if (CardUtils.isConnectOk(getActivity())) {
                    ((TextView) emptyView
                            .findViewById(R.id.tv_list_empty_title))
                            .setText(R.string.s_no_tag_title);
                    Toast.makeText(getActivity(),
                            R.string.hc_show_dialog_title_load_failed,
                            Toast.LENGTH_SHORT).show();
                } else {
                    ((TextView) emptyView
                            .findViewById(R.id.tv_list_empty_title))
                            .setText(R.string.s_pulldown_refresh);
                    emptyTextView.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(),
                            R.string.c_global_toast_network_error,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    /**
     * 保存选择的标签
     *
     */
    private class SaveTagsTask extends AsyncTask<String, Void, Integer> {
        private ArrayList savedTags = new ArrayList();
        private String tagNames = null;
        private ArrayList groups = null;
        /**
         * Holds the adapter's list itself rather than a copy, so the flags read are those present
         * when the background loop runs.
         */
        public SaveTagsTask(ArrayList<GroupData> datas) {
            groups = datas;
        }
        @Override
        protected Integer doInBackground(String... params) {
            StringBuilder tagNames = new StringBuilder();
            ArrayList newIds = new ArrayList();
            // Each checked row adds its name to the ", "-joined text, its corp tag id to newIds
            // and a TagInfo with id -1 to savedTags.
            for (Iterator iterator = groups.iterator(); iterator.hasNext();) {
                GroupData groupData = (GroupData) iterator.next();
                if(groupData.isChecked()) {
                    if(tagNames.length() > 0) {
                        tagNames.append(", ");
                    }
                    tagNames.append(groupData.getName());
                    newIds.add(groupData.getCorpTagId());
                    TagInfo info = new TagInfo(groupData.getName(), -1, groupData.getCorpTagId());
                    this.savedTags.add(info);
                }
            }

            ArrayList deleteTags = new ArrayList();
            // selectedTags comes from EXTRA_TAGS, or from LoadTagsTask when a vcf id is present;
            // while it is null nothing is deleted. An id already on the card is removed from
            // newIds, so what remains are the additions.
            if(selectedTags != null)
            for (Iterator iterator = selectedTags.iterator(); iterator.hasNext();) {
                TagInfo tag = (TagInfo) iterator.next();
                // Example: selectedTags A,B with B,C checked gives deleteTags [A] and leaves
                // newIds as [C].
                if(!newIds.contains(tag.tag_id)) {
                    deleteTags.add(tag.tag_id);
                } else {
                    newIds.remove(tag.tag_id);
                }
            }
            // An empty side is sent as null rather than as an empty array; with nothing checked
            // and nothing selected, both sides are null.
            String[] deleteTagIds = null;
            if(deleteTags.size() > 0) {
                deleteTagIds =new String[deleteTags.size()];
                for(int i=0; i<deleteTagIds.length; i++) {
                    deleteTagIds[i] = (String) deleteTags.get(i);
                }
            }
            String[] addTagIds = null;
            if(newIds.size() > 0) {
                addTagIds = new String[newIds.size()];
                for(int j=0; j<addTagIds.length; j++) {
                    addTagIds[j] = (String) newIds.get(j);
                }
            }
            try {
                // One call applies both the additions and the removals for the card's vcf id;
                // tagNames is kept only when the call succeeds.
                api.setCardTag(vcfId, addTagIds, deleteTagIds);
                this.tagNames = tagNames.toString();
                return -101;
            } catch (BaseException e) {
                e.printStackTrace();
                return e.code;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Nothing happens if the fragment has left its activity by the time the save finishes.
            if (getActivity() != null && isAdded()) {
                if (result == -101) {
                    Intent average = new Intent();
                    // The caller receives the joined names and the saved TagInfo list. On failure
                    // the rows are reloaded, which resets the ticks to selectedTags.
                    average.putExtra("EXTRA_TAG_STRING", this.tagNames);
                    average.putExtra("EXTRA_TAGS",this.savedTags);
                    getActivity().setResult(Activity.RESULT_OK, average);
                    getActivity().finish();
                } else {
                    new LoadTagsTask().execute(vcfId);
                    Toast.makeText(getActivity(), R.string.c_msg_save_failed,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }


    }
}
