/*
 * List adapter with one row per ScanCard on the multi-card recognition screen: card image, name,
 * company and title lines, a delete button and a divider. getView reuses rows through a ViewHolder
 * kept in the row's tag, loads the image through ImageLoader, and fills the text from the
 * recognition result's items. A row is in one of three states: recognized with a result, failed (a
 * negative result code, or no result but marked recognized), or still recognizing. Delete taps are
 * passed with the row position to the registered OnMultiCardDeleteBtnClick. The list is held by
 * reference, and setScanCards only swaps it.
 */
package com.pelrofen.camera.multicard;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camera.multi.ScanCard;
import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.view.RoundRectImageView;

import java.util.ArrayList;
import java.util.List;

import util.ImageLoader;

import app.address.NameEntry;

public class MultiRecognizeCardAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Replaced by the constructor's list; a null list would make getCount throw.
     */
    private List<ScanCard> scanCards = new ArrayList<>();
    private OnMultiCardDeleteBtnClick onMultiCardDeleteBtnClick;
    private ImageLoader mDownLoader;

    public MultiRecognizeCardAdapter(Context context, List<ScanCard> scanCards) {
        this.scanCards = scanCards;
        mContext = context;
        // new Handler() binds to the Looper of the thread that constructs the adapter.
        mDownLoader = ImageLoader.getInstance(new Handler());
    }

    @Override
    public int getCount() {
        return scanCards.size();
    }

    @Override
    public Object getItem(int i) {
        return scanCards.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids shift when an earlier card is removed.
        return i;
    }

    public OnMultiCardDeleteBtnClick getOnMultiCardDeleteBtnClick() {
        return onMultiCardDeleteBtnClick;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view ;
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with a null parent, so the root's layout parameters from the XML are not
            // applied.
            view =LayoutInflater.from(mContext).inflate(R.layout.item_multi_card,null);
            viewHolder = new ViewHolder();
            viewHolder.cardImg = (RoundRectImageView) view.findViewById(R.id.img_people_item_cardview);
            viewHolder.name = (TextView) view.findViewById(R.id.tv_people_item_name);
            viewHolder.position = (TextView) view.findViewById(R.id.tv_people_item_position);
            viewHolder.company = (TextView) view.findViewById(R.id.tv_people_item_company);
            viewHolder.btnDelete = (ImageView) view.findViewById(R.id.btn_delete_card);
            viewHolder.dividerLine = view.findViewById(R.id.divider_line);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        ScanCard scanCard = scanCards.get(position);
        // A new listener is set on every bind so that a recycled row reports its current position
        // rather than the one it was first built for.
        viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMultiCardDeleteBtnClick != null) {
                    onMultiCardDeleteBtnClick.onClick(position);
                }
            }
        });
        // Only the last row hides its divider; other rows set it visible again because a recycled
        // row may have had it hidden.
        if (position == getCount() - 1) {
            viewHolder.dividerLine.setVisibility(View.GONE);
        } else {
            viewHolder.dividerLine.setVisibility(View.VISIBLE);
        }
        final BCREngine.ResultCard resultCard = scanCard.getResultCard();
        if (resultCard != null) {
            // A negative result code marks a failed recognition: the image is still shown, the
            // company and title lines are hidden, and the name line shows the failure title.
            if (resultCard.getResultCode() < 0) {
                //加载识别失败的图片
                mDownLoader.load(scanCard.getCardImagePath(), null, viewHolder.cardImg, 0, new ImageLoader.ImageLoadListener() {
                    @Override
                    public void onLoad(Bitmap bmp, View displayView, int stat) {
                        if (bmp != null) {
                            //设置bitmap
                            ((ImageView) displayView).setImageBitmap(bmp);
                        } else {
                            ((ImageView) displayView).setImageBitmap(null);
                        }
                    }
                });
                viewHolder.position.setVisibility(View.GONE);
                viewHolder.company.setVisibility(View.GONE);
                viewHolder.name.setText(mContext.getString(R.string.c_title_fail_card));
            } else {
                // Visibility is restored because a recycled row may come from a failed or pending
                // state where these views were set GONE.
                viewHolder.position.setVisibility(View.VISIBLE);
                viewHolder.company.setVisibility(View.VISIBLE);
                viewHolder.name.setVisibility(View.VISIBLE);
                //加载识别成功的图片
                mDownLoader.load(scanCard.getCardImagePath(), null, viewHolder.cardImg, 0, new ImageLoader.ImageLoadListener() {
                    @Override
                    public void onLoad(Bitmap bmp, View displayView, int stat) {
                        if (bmp != null) {
                            //设置bitmap
                            ((ImageView) displayView).setImageBitmap(bmp);
                        } else {
                            ((ImageView) displayView).setImageBitmap(null);
                        }
                    }
                });
                // nameParts holds item types 0, 1 and 2. address holds three groups of three
                // slots, where group g keeps type 10 at 3g, type 16 at 3g+1 and type 9 at 3g+2. A
                // fourth item of the same type overwrites the third group's slot.
                String[] nameParts = new String[3];
                String[] address = new String[9];
                int[][] positions = new int[9][];
                // Cleared first so a recycled row shows no stale text when the items are null or
                // contain no matching type.
                viewHolder.name.setText(null);
                viewHolder.company.setText(null);
                viewHolder.position.setText(null);
                if (resultCard.getItems() != null) {
                    for (BCREngine.ResultItem item : resultCard.getItems()) {
                        String value = item.getContent();
                        int c = item.getType();
                        switch (c) {
                            case 0:
                                nameParts[0] = value;
                                break;
                            case 1:
                                nameParts[1] = value;
                                break;
                            case 2:
                                nameParts[2] = value;
                                break;
                            case 16:
                                // Example: the first type-16 item goes to address[1], the second
                                // to address[4], and the third and later ones to address[7].
                                if (address[1] == null) address[1] = value;
                                else if (address[4] == null) address[4] = value;
                                else
                                    address[7] = value;
                                break;
                            case 9:
                                if (address[2] == null) address[2] = value;
                                else if (address[5] == null) address[5] = value;
                                else
                                    address[8] = value;
                                break;
                            case 10:
                                if (address[0] == null) address[0] = value;
                                else if (address[3] == null) address[3] = value;
                                else
                                    address[6] = value;
                                break;
                        }
                    }
                    // When there is no type-1 item, the type-0 value is used in its place.
                    if (nameParts[1] == null)
                        nameParts[1] = nameParts[0];
                    // If the name is null, only nameParts[2] is converted. If the name exists but
                    // nameParts[2] is null, the converted name replaces it. If both exist and the
                    // name changes on conversion, both are replaced only when nameParts[2] also
                    // changes; a changed name with an unchanged nameParts[2] keeps both originals.
                    boolean cn2ko = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("setting_turn_chinese_to_korean", false);
                    if (CardUtils.enableCn2Ko(cn2ko)) {
                        String cn = nameParts[1];
                        if (cn != null) {
                            String ko = CardUtils.convertCn2Ko(cn);
                            String compCn = nameParts[2];
                            if (compCn == null) nameParts[1] = ko;
                            else if (!nameParts[1].equals(ko)) {
                                String compKo = CardUtils.convertCn2Ko(compCn);
                                if (!nameParts[2].equals(compKo)) {
                                    nameParts[1] = ko;
                                    nameParts[2] = compKo;
                                }
                            }
                        } else {
                            nameParts[2] = CardUtils.convertCn2Ko(nameParts[2]);
                        }
                    }
                    NameEntry nameEntry = new NameEntry(null, nameParts[1], null, nameParts[2], null, null);
                    String nameFormat = nameEntry.format();

                    viewHolder.name.setText(nameFormat);

                    // Uses the first group with any slot set: company shows slot 3g (type 10) and
                    // the title line shows slot 3g+2 (type 9). For example, items of types 10, 9
                    // and 10 put the first 10 and the 9 in group 0. If no group has a value, both
                    // lines stay empty from the reset above.
                    for (int i = 0; i < 3; i++) {
                        if (!(address[3 * i] != null || address[3 * i + 1] != null || address[3 * i + 2] != null)) {
                            continue;
                        }
                        int j = 3 * i;
                        int[] position1 = positions[j];
                        int[] position2 = positions[j + 1];
                        int[] position3 = positions[j + 2];
                        viewHolder.company.setText(address[j]);
                        viewHolder.position.setText(address[j + 2]);
                        break;
                    }
                }
            }
        } else {
            // Clears the tag stored under the image view's id and the bitmap, so a recycled row
            // shows no image while there is no result.
            viewHolder.cardImg.setTag(viewHolder.cardImg.getId(), null);
            viewHolder.cardImg.setImageBitmap(null);
            // No result but marked recognized means recognition failed; otherwise the row shows
            // the in-progress title.
            if (scanCard.isRecognized()) {
                viewHolder.position.setVisibility(View.GONE);
                viewHolder.company.setVisibility(View.GONE);
                viewHolder.name.setText(mContext.getString(R.string.c_title_fail_card));
            } else {
                viewHolder.position.setVisibility(View.GONE);
                viewHolder.company.setVisibility(View.GONE);
                viewHolder.name.setText(mContext.getString(R.string.c_title_in_recog));
            }
        }

        return view;
    }

    public void setOnMultiCardDeleteBtnClick(OnMultiCardDeleteBtnClick onMultiCardDeleteBtnClick) {
        this.onMultiCardDeleteBtnClick = onMultiCardDeleteBtnClick;
    }

    /**
     * Swaps the reference only; the adapter is not refreshed here.
     */
    public void setScanCards(List<ScanCard> scanCards) {
        this.scanCards = scanCards;
    }

    /** The row views getView looks up once and keeps in the row's tag. */
    static class ViewHolder {
        RoundRectImageView cardImg;
        TextView name;
        TextView position;
        TextView company;
        ImageView btnDelete;
        View dividerLine;
    }
}
