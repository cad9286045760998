/*
 * Binds PeopleInfo records to rows that show a card image or an avatar, plus the name, title,
 * company and an optional creator link, with a group header above the first row of each group.
 * sortType 0 groups rows by their creation day formatted as yyyy-MM-dd. Other values use the
 * sections list, which buildSections rebuilds from setData and changeSortType by taking the first
 * letter of namepy (1) or corppy (2). Images load asynchronously through a shared ImageLoader
 * whose callback sets a bitmap or a fallback drawable, and onViewRecycled clears both image views.
 */
package com.pelrofen.camcard.enterprise.fragments.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.RoundedCornerTreatment;
import com.google.android.material.shape.ShapePathModel;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.colleague.ColleagueInfoFragment;
import com.pelrofen.camcard.sales.api.PeopleInfo;
import com.pelrofen.view.RoundRectImageView;

import java.util.ArrayList;
import java.util.List;

import app.util2.ToastUtils;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import util.ImageLoader;

public class PeopleListAdapter extends BaseRecyclerAdapter<PeopleInfo, PeopleListAdapter.VH> {

    private int sortType;
    private boolean showDateHeader;
    /**
     * Holds the items index where each letter group starts, in ascending order; bindLetterHeader
     * and isHeaderPosition read it.
     */
    private final ArrayList<LetterIndex> sections = new ArrayList<>();
    /**
     * Lists the same letters in the same order, or is null when items is empty or sortType is
     * neither 1 nor 2.
     */
    private String[] sectionLetters;
    private ImageLoader imageLoader = null;
    private OnItemClickListener itemClickListener;
    private boolean showCreator;
    /**
     * Created on the first bind and then shared by every card view as its rounded background.
     */
    private MaterialShapeDrawable shapeDrawable;

    public PeopleListAdapter(int sortType, boolean showCreator, boolean showDateHeader) {
        this.sortType = sortType;
        this.showCreator = showCreator;
        this.showDateHeader = showDateHeader;
        imageLoader = ImageLoader.getInstance(new Handler());
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private String replaceLineBreaks(String src) {
        if (TextUtils.isEmpty(src)) {
            return src;
        }
        // Turns each CRLF pair into a comma so a multi-line title or company shows on one line;
        // null or empty input is returned unchanged.
        return  src.replaceAll("\r\n", ",");
    }

    /**
     * Adds a LetterIndex each time an item's leading letter differs from the last section's
     * letter, so items must already be sorted by the chosen field. An empty pinyin maps to "#".
     * For example, namepy values an, bo, bi and null give A at 0, B at 1 and # at 3.
     */
    private void buildSections(int sortType) {
        if (items.isEmpty() || (sortType != 1 && sortType != 2)) {
            sectionLetters = null;
            return;
        }
        sections.clear();
        String sortChar;
        for (int i = 0; i < items.size(); i++) {
            if (sortType == 1) {
                sortChar = items.get(i).namepy;
            } else {
                sortChar = items.get(i).corppy;
            }
            String letter;
            if (TextUtils.isEmpty(sortChar)) {
                letter = "#";
            } else {
                letter = sortChar.substring(0,1).toUpperCase();
            }

            // Once at least two sections exist and the newest is "#", the loop stops, so no
            // further sections are added after the first "#" section.
            if (sections.size() > 1 && "#".equals(sections.get(sections.size() - 1).letter)) {
                break;
            }

            if (sections.isEmpty()) {
                sections.add(new LetterIndex(letter, i));
            } else {
                if (!letter.equals(sections.get(sections.size() - 1).letter)) {
                    sections.add(new LetterIndex(letter, i));
                }
            }
        }

        sectionLetters = new String[sections.size()];
        for (int i = 0; i < sections.size(); i++) {
            sectionLetters[i] = sections.get(i).letter;
        }
    }

    private void bindDateHeader(VH holder, int position, long date) {
        String cur = CCEUtils.getFormatTime(date, "yyyy-MM-dd");
        // The first item always gets a header. Later items get one only when their day differs
        // from the previous item's. position is an items index, not an adapter position.
        if (position <= 0) {
            holder.headerContainer.setVisibility(View.VISIBLE);
            holder.headerText.setText(cur);
        } else {
            String prev = CCEUtils.getFormatTime(items.get(position - 1).create_time, "yyyy-MM-dd");
            if (TextUtils.equals(prev, cur)) {
                holder.headerContainer.setVisibility(View.GONE);
            } else {
                holder.headerContainer.setVisibility(View.VISIBLE);
                holder.headerText.setText(cur);
            }
        }
    }

    private void bindLetterHeader(VH holder, int position) {
        for (LetterIndex si : sections) {
            // Sections are in index order, so the scan stops at the first one past position. With
            // A at 0 and B at 1, row 1 shows B and row 2 shows no header.
            if( position < si.index) {
                break;
            }
            if( position == si.index ) {
                holder.headerContainer.setVisibility(View.VISIBLE);
                holder.headerText.setText(si.letter);
                return;
            }
        }
        holder.headerContainer.setVisibility(View.GONE);
    }

    public void changeShowCreator(boolean showCreator) {
        this.showCreator = showCreator;
        notifyDataSetChanged();
    }

    /**
     * Sections are rebuilt here and in setData.
     */
    public void changeSortType(int sortType) {
        this.sortType = sortType;
        buildSections(sortType);
        notifyDataSetChanged();
    }

    @Override
    protected VH onCreateItemHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.people_item, parent, false);
        return new VH(view);
    }

    @Override
    protected void onBindItemHolder(VH holder, int position) {
        VH vh = holder;
        PeopleInfo people = items.get(position);
        if (showDateHeader) {
            // sortType 0 uses date headers; any other value uses the letter sections.
            if (sortType == 0) {
                bindDateHeader(vh, position, people.create_time);
            } else {
                bindLetterHeader(vh, position);
            }
        } else {
            vh.headerContainer.setVisibility(View.GONE);
        }
        // Resets the image before the asynchronous load so a recycled holder does not show the
        // previous row's picture meanwhile; template cards show the placeholder.
        if (people.isTemplate()) {
            vh.cardView.setImageResource(R.drawable.nocard_corp);
        } else {
            vh.cardView.setImageBitmap(null);
        }
        if (shapeDrawable == null) {
            ShapePathModel shapeAppearanceModel = new ShapePathModel();
            shapeAppearanceModel.setAllCorners(new RoundedCornerTreatment(ToastUtils.dp2px(3.0f)));
            shapeDrawable = new MaterialShapeDrawable(shapeAppearanceModel);
        }
        vh.cardView.setBackground(shapeDrawable);
        vh.cardView.setClipToOutline(true);
        vh.avatarView.setImageResource(R.drawable.avatar);
        // A record without a photo shows its card image; a record with a photo shows the avatar
        // instead.
        if (TextUtils.isEmpty(people.photo)) {
            vh.avatarView.setVisibility(View.GONE);
            vh.cardView.setVisibility(View.VISIBLE);
            String imgPath = null;
            int rotate = 0;
            if (people.islocal) {
                imgPath = people.front_img;
            } else {
                // A remote card is read from the thumbnail directory, named by upload time and the
                // getVcfId result, and uses the record's rotation; a local card loads front_img
                // unrotated.
                imgPath = Const.DIR_IMG_THUMB + people.upload_time + "_" + CCEUtils.getVcfId(people.file_name) + "_front.jpg";
                rotate = people.rotate;
            }
            imageLoader.load(imgPath, people.templateid, vh.cardView, rotate, new ImageLoader.ImageLoadListener() {
                @Override
                public void onLoad(Bitmap bitmap, View view, int requestId) {
                    // When no bitmap comes back, the view falls back to the template placeholder
                    // or an empty image, the same as before the load.
                    if (bitmap != null) {
                        ((ImageView)view).setImageBitmap(bitmap);
                    } else {
                        if (people.isTemplate()) {
                            ((ImageView)view).setImageResource(R.drawable.nocard_corp);
                        } else {
                            ((ImageView)view).setImageBitmap(null);
                        }
                    }
                }
            });
        } else {
            vh.cardView.setVisibility(View.GONE);
            vh.avatarView.setVisibility(View.VISIBLE);
            String imgPath = null;
            String key = null;
            if (people.islocal) {
                imgPath = people.photo;
            } else {
                key = people.photo;
                // A remote avatar is cached under the MD5 of the photo string, and that string is
                // also passed as the key; a local avatar loads directly from its path with no key.
                imgPath = Const.DIR_AVATAR + CardUtils.stringMD5(people.photo.getBytes());
            }

            imageLoader.load(imgPath, key, vh.avatarView, false, 2, 0, new ImageLoader.ImageLoadListener() {
                @Override
                public void onLoad(Bitmap bitmap, View view, int requestId) {
                    if (bitmap != null) {
                        ((ImageView)view).setImageBitmap(bitmap);
                    } else {
                        ((ImageView)view).setImageResource(R.drawable.avatar);
                    }
                }
            });
        }

        String name = people.name;
        // A null, empty or whitespace-only name shows the no-name label, which needs the context
        // set when the holder was created.
        if (TextUtils.isEmpty(name)) {
            name = context.getString(R.string.no_name_label);
        } else if (TextUtils.isEmpty(name.trim())) {
            name = context.getString(R.string.no_name_label);
        }
        vh.nameView.setText(name);
        vh.positionView.setText(replaceLineBreaks(people.title));
        vh.companyView.setText(replaceLineBreaks(people.company));
        // The creator line needs creator display on and both creator and creator_filename present.
        // Otherwise its click listener is cleared so a recycled row keeps no old handler.
        if (showCreator && !TextUtils.isEmpty(people.creator)
                && !TextUtils.isEmpty(people.creator_filename)) {
            vh.creatorView.setVisibility(View.VISIBLE);
            vh.creatorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PeopleInfo peopleInfo = items.get(position);
                    Intent intent = new Intent(context, ColleagueInfoFragment.Activity.class);
                    intent.putExtra("EXTRA_VCF_ID", peopleInfo.creator_filename);
                    intent.putExtra("EXTRA_COLLEAGUE_ID", peopleInfo.user_id);
                    context.startActivity(intent);
                }
            });
            vh.creatorView.setText(people.creator);
        } else {
            vh.creatorView.setOnClickListener(null);
            vh.creatorView.setVisibility(View.GONE);
        }

        // The listener is read at click time, so setOnItemClickListener also applies to rows that
        // are already bound.
        vh.itemView.setOnClickListener((v) -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(people);
            }
        });
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Header and footer holders are not VH, so only item rows have their images cleared.
        if(holder instanceof VH){
            VH vh = (VH) holder;
            if (vh.cardView != null) {
                vh.cardView.setImageBitmap(null);
            }
            if (vh.avatarView != null) {
                vh.avatarView.setImageBitmap(null);
            }
        }
    }

    /**
     * Takes an items index and follows the same rules as binding: for sortType 0 it is true for
     * the first item or a change of day, and otherwise only where a letter section starts. Indexes
     * outside items return false.
     */
    public boolean isHeaderPosition(int position) {
        if( position < 0 || position >= items.size() ) {
            return false;
        }
        if (sortType == 0) {
            if(position == 0) {
                return true;
            }
            String cur = CCEUtils.getFormatTime(items.get(position).create_time, "yyyy-MM-dd");
            String prev = CCEUtils.getFormatTime(items.get(position - 1).create_time, "yyyy-MM-dd");
            return !TextUtils.equals(prev, cur);
        } else {
            for (LetterIndex si : sections) {
                if(position == si.index) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies data into items, rebuilds letter sections for the current sortType and refreshes.
     */
    public void setData(List<PeopleInfo> data) {
        items.clear();
        items.addAll(data);
        buildSections(sortType);
        notifyDataSetChanged();
    }

    /**
     * Empties items without notifying the RecyclerView; clearNotify also refreshes the list.
     */
    public void clear() {
        items.clear();
    }

    public void clearNotify() {
        items.clear();
        notifyDataSetChanged();
    }

    public static class VH extends RecyclerView.ViewHolder{
        ImageView cardView;
        RoundRectImageView avatarView;
        TextView nameView;
        TextView positionView;
        TextView companyView;
        TextView creatorView;
        TextView headerText;
        View headerContainer;

        public VH(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.img_people_item_cardview);
            avatarView = itemView.findViewById(R.id.img_people_item_avatar);
            nameView = itemView.findViewById(R.id.tv_people_item_name);
            positionView = itemView.findViewById(R.id.tv_people_item_position);
            companyView = itemView.findViewById(R.id.tv_people_item_company);
            creatorView = itemView.findViewById(R.id.tv_people_item_creator);
            headerText = itemView.findViewById(R.id.tv_item_header);
            headerContainer = itemView.findViewById(R.id.container_item_header);
        }
    }

    /**
     * Pairs a group letter with the items index of that group's first item.
     */
    public static class LetterIndex {
        public String letter;
        public int index;

        LetterIndex(String letter, int index) {
            this.letter = letter;
            this.index = index;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(PeopleInfo item);
    }
}
