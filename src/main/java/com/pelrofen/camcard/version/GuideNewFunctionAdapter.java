/*
 * Fills the pages of a banner carousel that introduces new features: the banner library asks
 * getLayoutId for each page's layout and calls bindData for every item, which sizes the picture
 * from the screen width and then sets the item's image, title and description.
 */
package com.pelrofen.camcard.version;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.card.CardItem;

import com.pelrofen.camcard.DisplayUtils;
import com.pelrofen.camcard.enterprise.R;
import com.zhpan.bannerview.BaseBannerAdapter;
import com.zhpan.bannerview.BaseViewHolder;

/**
 * 新功能引导页的轮播适配器
 *
 */
public class GuideNewFunctionAdapter extends BaseBannerAdapter<CardItem> {


    /**
     * Used only to read the screen width when sizing each page's picture.
     */
    private Context context;

    public GuideNewFunctionAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getLayoutId(int viewType) {

        return R.layout.item_new_version_guide;
    }

    @Override
    protected void bindData(BaseViewHolder<CardItem> holder, CardItem data, int position, int size) {

        ImageView cardImageView = holder.findViewById(R.id.guide_version_img);
        LinearLayout.LayoutParams CameraOpenLayoutParams =
                (LinearLayout.LayoutParams) cardImageView.getLayoutParams();
        // 图片宽度为屏幕宽度的 0.653 倍，高度为宽度的 0.738 倍
        int width = (int) (DisplayUtils.getScreenWidth(context) * 0.653);

        CameraOpenLayoutParams.width = width;
        CameraOpenLayoutParams.height = (int) (width * 0.738);
        // For a 1080 px wide screen this gives 705 × 520 px. The params are set back on the view
        // so the new size takes effect.
        cardImageView.setLayoutParams(CameraOpenLayoutParams);
        holder.setImageResource(R.id.guide_version_img, data.getImgRes());
        holder.setText(R.id.guide_version_title, data.getTitle());
        holder.setText(R.id.guide_version_description,data.getDescription());
    }
}
