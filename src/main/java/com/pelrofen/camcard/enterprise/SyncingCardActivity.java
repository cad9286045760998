/*
 * Lists the people the sync manager reports, newest first, under date headers, and keeps the list
 * and title current while syncing runs. onCreate finds the list, loads and sorts the manager's
 * people into a Vector that the adapter shares by reference, then registers for count changes.
 * Each change reloads, re-sorts and redraws on the UI thread until onDestroy unregisters. Rows
 * show an avatar when one exists on disk, or else a card thumbnail, and tapping a row opens that
 * person's client details.
 */
package com.pelrofen.camcard.enterprise;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.fragments.client.ClientInfoFragment;
import com.pelrofen.camcard.sales.api.PeopleInfo;
import com.pelrofen.view.RoundRectImageView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import app.sync.VcfSyncManager;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import util.ImageLoader;

public class SyncingCardActivity extends ActionBarActivity implements VcfSyncManager.SyncVcfCountListener {

    /**
     * Created once in loadSyncedPeople; later refreshes only swap its data, so it must exist
     * before the first count change arrives.
     */
    private SyncingPeopleAdapter adapter;
    private ListView listView = null;
    private TextView tipsTextView = null;
    /**
     * The same Vector the adapter reads; each reload replaces it as a whole.
     */
    private Vector syncPeopleInfos = new Vector();

    /**
     * Assumes peopleInfos is sorted by create_time, newest first, because each row's header is
     * decided by comparing it with the previous row.
     */
    class SyncingPeopleAdapter extends BaseAdapter {
        private Context context = null;
        private ImageLoader imageLoader = null;
        private Vector peopleInfos = new Vector();

        private class ViewHolder {
            ImageView cardView;
            RoundRectImageView avatarView;
            TextView nameView;
            TextView positionView;
            TextView companyView;
            View headerContainer;
            TextView headerText;
            View bottomShadow;
            View headerShadow;

        }

        /**
         * Stores the passed Vector reference, so sorting that Vector in place is visible to the
         * adapter.
         */
        public SyncingPeopleAdapter(Context context, Vector<PeopleInfo> peopleInfos) {
            this.context = context;
            this.peopleInfos = peopleInfos;
            imageLoader = ImageLoader.getInstance(new Handler());
        }

        @Override
        public int getCount() {
            return peopleInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return peopleInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses row views through the ViewHolder kept in the tag. Every field is set again for
         * each row, or a recycled view would still show the previous person's images and text.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.syncing_people_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.cardView = (ImageView) convertView.findViewById(R.id.img_people_item_cardview);
                viewHolder.avatarView = (RoundRectImageView) convertView.findViewById(R.id.img_people_item_avatar);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_people_item_name);
                viewHolder.positionView = (TextView) convertView.findViewById(R.id.tv_people_item_position);
                viewHolder.companyView = (TextView) convertView.findViewById(R.id.tv_people_item_company);
                viewHolder.headerText = convertView.findViewById(R.id.tv_item_header);
                viewHolder.headerContainer = convertView.findViewById(R.id.container_item_header);
                viewHolder.headerContainer.setOnClickListener(headerClickListener);

                viewHolder.bottomShadow = convertView.findViewById(R.id.img_item_shadow);
                viewHolder.headerShadow = convertView.findViewById(R.id.img_item_header_shadow);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final PeopleInfo info = (PeopleInfo) peopleInfos.get(position);
            // The vcf id taken from the file name keys both image paths below.
            final String contentId = CCEUtils.getVcfId(info.file_name);
            updateHeaderDate(viewHolder, position, info.create_time);
            updateBottomShadow(viewHolder, position, info.create_time);
            // Placeholder until the async load finishes: the corporate card image when the person
            // has a template id, otherwise blank.
            if (!TextUtils.isEmpty(info.templateid)) {
                viewHolder.cardView.setImageResource(R.drawable.nocard_corp);
            } else {
                viewHolder.cardView.setImageBitmap(null);
            }

            viewHolder.avatarView.setImageResource(R.drawable.avatar);
            String avartarPath = Const.DIR_AVATAR + contentId + ".jpg";
            // With no avatar file, the card thumbnail is loaded instead. When that bitmap is null,
            // the callback falls back to the same placeholder rule.
            if (!CardUtils.fileExist(avartarPath)) {
                viewHolder.avatarView.setVisibility(View.GONE);
                viewHolder.cardView.setVisibility(View.VISIBLE);
                String path = Const.DIR_IMG_THUMB + contentId + ".jpg";
                imageLoader.load(path, info.templateid, viewHolder.cardView, 0,
                        new ImageLoader.ImageLoadListener() {
                            @Override
                            public void onLoad(Bitmap bitmap, View view, int id) {
                                if (bitmap != null) {
                                    ((ImageView) view).setImageBitmap(bitmap);
                                } else if (!TextUtils.isEmpty(info.templateid)) {
                                    ((ImageView) view).setImageResource(R.drawable.nocard_corp);
                                } else {
                                    ((ImageView) view).setImageBitmap(null);
                                }
                            }
                        });
            } else {
                // With an avatar file, only the avatar is shown; a failed load leaves the default
                // avatar set just above.
                viewHolder.cardView.setVisibility(View.GONE);
                viewHolder.avatarView.setVisibility(View.VISIBLE);
                imageLoader.load(avartarPath, viewHolder.avatarView, false, 2, 0, new ImageLoader.ImageLoadListener() {
                    @Override
                    public void onLoad(Bitmap bm, View view, int progress) {
                        if (bm != null) {
                            ((ImageView) view).setImageBitmap(bm);
                        }
                    }
                });
            }
            String name = info.name;
            // Null, empty and whitespace-only names all show the no-name label.
            if (TextUtils.isEmpty(name)) {
                name = context.getString(R.string.no_name_label);
            } else if (TextUtils.isEmpty(name.trim())) {
                name = context.getString(R.string.no_name_label);
            }
            viewHolder.nameView.setText(name);
            // Set to an empty string rather than left alone, so a recycled row does not keep old
            // text.
            if (!TextUtils.isEmpty(info.title)) {
                viewHolder.positionView.setText(info.title);
            } else {
                viewHolder.positionView.setText("");
            }

            if (!TextUtils.isEmpty(info.company)) {
                viewHolder.companyView.setText(info.company);
            } else {
                viewHolder.companyView.setText("");
            }

            return convertView;
        }

        public void setSyncPeopleInfos(Vector<PeopleInfo> infos) {
            peopleInfos = infos;
        }

        /**
         * Only the last row shows the bottom shadow. With 5 items, position 4 shows it and
         * positions 0 to 3 hide it. Visibility is only set when it differs.
         */
        private void updateBottomShadow(ViewHolder viewHolder, int
                position, long cTime) {
            int total = getCount();
            if (position == total - 1) {
                if (viewHolder.bottomShadow.getVisibility() != View.VISIBLE) {
                    viewHolder.bottomShadow.setVisibility(View.VISIBLE);
                }
            } else {
                if (viewHolder.bottomShadow.getVisibility() != View.GONE) {
                    viewHolder.bottomShadow.setVisibility(View.GONE);
                }
            }
        }

        /**
         * A row shows a header when it is first, or when its formatted day differs from the
         * previous row's. If rows 2 and 3 format to the same day, row 3 hides its header; if row 4
         * formats to a new day, it shows the header and header shadow. Row 0 always shows its
         * header, without the shadow.
         */
        private void updateHeaderDate(ViewHolder viewHolder, int position,
                                      long cTime) {
            String date = CCEUtils.getFormatTime(cTime,
                    "yyyy-MM-dd");
            if (position <= 0) {
                if (viewHolder.headerShadow.getVisibility() != View.GONE) {
                    viewHolder.headerShadow.setVisibility(View.GONE);
                }
                viewHolder.headerContainer.setVisibility(View.VISIBLE);
                viewHolder.headerText.setText(date);
                return;
            }

            PeopleInfo lastInfo = (PeopleInfo) peopleInfos
                    .get(position - 1);
            String lastDate = CCEUtils.getFormatTime(
                    lastInfo.create_time, "yyyy-MM-dd");
            if (android.text.TextUtils.equals(lastDate, date)) {
                viewHolder.headerContainer.setVisibility(View.GONE);
            } else {
                if (viewHolder.headerShadow.getVisibility() != View.VISIBLE) {
                    viewHolder.headerShadow.setVisibility(View.VISIBLE);
                }
                viewHolder.headerContainer.setVisibility(View.VISIBLE);
                viewHolder.headerText.setText(date);
            }
        }

        private View.OnClickListener headerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };

    }

    /**
     * ListView的点击事件。
     */
    private void initListView() {
        // Enables fast scroll and sets an empty view that replaces the list when the adapter has
        // no rows.
        listView = (ListView) findViewById(R.id.lv_sync_ing);
        listView.setFastScrollEnabled(true);
        View emptyView = findViewById(R.id.empty_view);
        listView.setEmptyView(emptyView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Passes the tapped person, with load type 1, to the client-details screen.
                PeopleInfo people = (PeopleInfo) adapterView.getItemAtPosition(position);
                Intent intent = new Intent(SyncingCardActivity.this, ClientInfoFragment.Activity.class);
                intent.putExtra("EXTRA_PEOPLE_INFO", people);
                intent.putExtra("EXTRA_LOADTYPE", 1);
                SyncingCardActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Must run after initListView, because it sets the adapter on listView.
     */
    private void loadSyncedPeople() {
        syncPeopleInfos = VcfSyncManager.getInstance().getAllPeopleInfos();
        Collections.sort(syncPeopleInfos, peopleInfoComparator);
        adapter = new SyncingPeopleAdapter(this, syncPeopleInfos);
        listView.setAdapter(adapter);
        updateTitle();
    }

    /**
     * A null or empty list gives the upload-complete title. Otherwise the plural string is filled
     * with the count; for example, 3 selects the plural form for 3 and inserts 3.
     */
    private void updateTitle(){
        int count = syncPeopleInfos != null ? syncPeopleInfos.size() : 0;
        String title = getResources().getString(R.string.c_all_card_upload_complete);
        if (count > 0) {
            title = getResources().getQuantityString(R.plurals.c_label_sync_ing_count, count, count);
        }
        setTitle(title);
    }

    /**
     * Orders by create_time descending: comparing times 100 and 200 returns 1, so 200 sorts first.
     * Equal times return 0, and Collections.sort, being stable, keeps their existing order. The
     * Object overload casts both arguments and delegates to the typed one.
     */
    Comparator peopleInfoComparator = new Comparator() {

        @Override
        public int compare(Object obj1, Object obj2) {
            return compare((PeopleInfo) obj1, (PeopleInfo) obj2);
        }

        public int compare(PeopleInfo peopleInfo1, PeopleInfo peopleInfo2) {
            if (peopleInfo1.create_time < peopleInfo2.create_time) {
                return 1;
            } else if (peopleInfo1.create_time == peopleInfo2.create_time) {
                return 0;
            } else {
                return -1;
            }
        }

    };

    @Override
    protected EdgeToEdgeManager.BarStyle getNavigationBarStyle() {
        return EdgeToEdgeManager.BarStyle.GRAY_F2F2F2;
    }

    @Override
    protected EdgeToEdgeManager.BarStyle getStatusBarStyle() {
        return EdgeToEdgeManager.BarStyle.WHITE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On tablets the window is wrapped as a dialog before the layout is set.
        if (CardUtils.isTabletDevice(this)) {
            wrapDialog(getWindow());
        }
        this.setContentView(R.layout.sync_ing_cardlist);
        tipsTextView = (TextView) this.findViewById(R.id.tv_card_sync_tips);

        initListView();
        loadSyncedPeople();
        // Registered after the first load so that any callback finds the adapter in place.
        VcfSyncManager.getInstance().addSyncVcfCountChangedListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further count-change callbacks into this finished activity.
        VcfSyncManager.getInstance().removeSyncVcfCountChangedListener(this);
    }

    @Override
    public void onSyncVcfCountChanged() {
        // Posts the refresh to the UI thread so the list and adapter only change there. The
        // adapter receives the new Vector before notifyDataSetChanged, so the redraw uses the new
        // data.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                syncPeopleInfos = VcfSyncManager.getInstance().getAllPeopleInfos();
                Collections.sort(syncPeopleInfos, peopleInfoComparator);
                adapter.setSyncPeopleInfos(syncPeopleInfos);
                adapter.notifyDataSetChanged();
                updateTitle();
            }
        });
    }

    @Override
    protected boolean useNewToolBar() {
        return true;
    }
}
