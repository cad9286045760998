/*
 * Shows up to nine image paths as thumbnails in a grid, with an optional trailing "add" slot and
 * optional per-slot delete buttons. Every public change edits the single imagePaths list and then
 * calls refreshPhotos, which rebuilds the view state from that list. When showAddItem is on, the
 * list also holds the "__ADD__" sentinel as its last entry, so the counting, path and click code
 * subtract or skip that entry. Clicks on a slot or its delete button go to onClick. onClick tells
 * them apart by view tag and reports to the registered NinePhotoItemListener.
 */
package com.pelrofen.camcard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.view.RoundRectImageView;

import image.loader.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class NinePhotos extends GridLayout implements OnClickListener {

    /**
     * Paths in display order, plus the "__ADD__" sentinel at the end whenever refreshPhotos
     * appended it; index i here is slot i in the grid.
     */
    private List imagePaths;
    /**
     * Size of the list passed to the previous refreshPhotos, taken before the sentinel is added;
     * used to detect a move into or out of the 1- and 4-item grid shapes.
     */
    private int previousCount;

    public interface NinePhotoItemListener {
        void itemClickedAtIndex(int index, boolean isAddbutton);

        void itemDeleteButtonClickedAtIndex(int index);
    }

    private GridLayout gridLayout = null;
    private NinePhotoItemListener itemListener;
    private Context context = null;

    /**
     * These three arrays are parallel: index i in each names the image, container and delete
     * button of slot i, which caps the widget at nine slots.
     */
    private int[] photoViewIds = new int[]{
            R.id.nine_photos_1, R.id.nine_photos_2, R.id.nine_photos_3,
            R.id.nine_photos_4, R.id.nine_photos_5, R.id.nine_photos_6,
            R.id.nine_photos_7, R.id.nine_photos_8, R.id.nine_photos_9};

    private int[] photoContainerIds = new int[]{
            R.id.rl_nine_photos_1, R.id.rl_nine_photos_2,
            R.id.rl_nine_photos_3, R.id.rl_nine_photos_4,
            R.id.rl_nine_photos_5, R.id.rl_nine_photos_6,
            R.id.rl_nine_photos_7, R.id.rl_nine_photos_8,
            R.id.rl_nine_photos_9};

    private int[] deleteButtonIds = new int[]{
            R.id.delete_btn_1, R.id.delete_btn_2,
            R.id.delete_btn_3, R.id.delete_btn_4,
            R.id.delete_btn_5, R.id.delete_btn_6,
            R.id.delete_btn_7, R.id.delete_btn_8,
            R.id.delete_btn_9};

    private int imageSizeDp = 0;

    /**
     * When true, refreshPhotos keeps "__ADD__" at the end of imagePaths and slot taps at that
     * index are reported as add-button clicks.
     */
    private boolean showAddItem = true;
    // 删除按钮默认隐藏
    private boolean showDeleteBtn = false;
    private boolean autoUpdateVisibility = true;
    /**
     * Lets the add slot appear even with no real images; read only during the next refreshPhotos.
     */
    private boolean showAddItemWhileEmpty = false;

    /**
     * Copies paths into a fresh list before initViews so the first refresh shows them; size is the
     * slot edge in dp, and 0 falls back to 105 at refresh time.
     */
    public NinePhotos(Context context, String[] paths, int size) {
        super(context);
        this.context = context;
        this.imagePaths = new ArrayList();
        for (String s : paths) {
            this.imagePaths.add(s);
        }
        imageSizeDp = size;
        initViews(context);
    }

    /**
     * New paths land after any existing sentinel; refreshPhotos then removes "__ADD__" and
     * re-appends it, so it ends up last again.
     */
    public void addImages(String[] paths) {
        for (String s : paths) {
            this.imagePaths.add(s);
        }
        refreshPhotos(this.imagePaths);
    }

    public void addImages(List<String> paths) {
        imagePaths.addAll(paths);
        refreshPhotos(imagePaths);
    }

    /**
     * The attribute constructors leave imagePaths null, so initViews creates an empty list before
     * the first refresh.
     */
    public NinePhotos(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews(context);
    }

    public NinePhotos(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews(context);
    }

    /**
     * Sizes the single-image slot from the bitmap's width/height ratio within one and two grid
     * cells. Example: screen 1080, gap 10 and padding 40 give imgWidth (1080-20-80)/3 = 326 and
     * maxLength 662. So maxHRatio ≈ 0.49 and maxWRatio ≈ 2.03. A ratio of 0.3 gets 326x662, 0.75
     * gets 496x662, 1.5 gets 662x441, and 3.0 gets 662x326. The width and height set by the caller
     * are overwritten.
     */
    private void adjustLayoutSize(Context context, ViewGroup.LayoutParams lp, float scaledRatio) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int gapSize = context.getResources().getDimensionPixelOffset(R.dimen.infoflow_image_gap);
        int padding = context.getResources().getDimensionPixelOffset(
                com.pelrofen.camera.R.dimen.activity_horizontal_margin); // 获得两边的边距
        int imgWidth = (screenWidth - gapSize * 2 - padding * 2) / 3; //一行3个图，长度为imgWidth
        int maxLength = imgWidth * 2 + gapSize;
        float maxHRatio = imgWidth / (float) maxLength;
        float maxWRatio = maxLength / (float) imgWidth;
        if (lp != null) {
            if (scaledRatio <= maxHRatio) { // 如果比例小于或等于最大高度比例（竖长图）
                lp.width = imgWidth;
                lp.height = maxLength;
            } else if (scaledRatio >= maxWRatio) {// 如果比例大于或等于最大宽度比例（横长图）
                lp.width = maxLength;
                lp.height = imgWidth;
                //同上max，scaledRatio<=1表示 maxHeigth>=maxWidth; scaledRatio>1 表示 maxWidth > maxHegiht
            } else if (scaledRatio <= 1 && scaledRatio > maxHRatio) {
                lp.width = (int) (maxLength * scaledRatio);
                lp.height = maxLength;
            } else if (scaledRatio > 1 && scaledRatio < maxWRatio) {
                lp.width = maxLength;
                lp.height = (int) (maxLength / scaledRatio);
            }
        }
    }

    private void initViews(Context context) {
        View.inflate(context, R.layout.nine_photos, this);
        if (null == imagePaths) {
            imagePaths = new ArrayList();
        }
        gridLayout = (GridLayout) findViewById(R.id.nine_photos);
        refreshPhotos(imagePaths);
    }

    private void refreshPhotos(List paths) {
        // Regrid only without the add slot, and only when the count is or was 1 or 4, since those
        // counts use a different column layout from the 3x3 default.
        boolean requestLayout = !showAddItem && (paths.size() == 4 || previousCount == 4 || paths.size() == 1 || previousCount == 1);
        previousCount = paths.size();

        if (showAddItem) {
            paths.remove("__ADD__");
            if ((paths.size() > 0) || paths.size() == 0 && showAddItemWhileEmpty) {
                paths.add("__ADD__");
            }
        }

        if (requestLayout) {
            // The margins of the first found view are reused for every re-added view, so the nine
            // views are assumed to share one margin setup.
            View children[] = new View[9];
            LayoutParams lp = null;
            for (int i = 0; i < 9; i++) {
                View child = findViewById(photoViewIds[i]);
                children[i] = child;
                if (lp == null) {
                    lp = (LayoutParams) child.getLayoutParams();
                }
            }

            // Detaches all children of the grid, then re-adds the nine views with specs for the
            // new shape: one column for a single image, two columns for four (a 2x2 block in rows
            // 0-1), otherwise three columns.
            gridLayout.removeAllViews();
            if (paths.size() == 1) {
                gridLayout.setRowCount(9);
                gridLayout.setColumnCount(1);
            } else if (paths.size() == 4) {
                gridLayout.setRowCount(5);
                gridLayout.setColumnCount(2);
            } else {
                gridLayout.setRowCount(3);
                gridLayout.setColumnCount(3);
            }

            for (int i = 0; i < 9; i++) {
                // Slot i goes to row i / columns and column i % columns; with 2 columns, slot 5
                // lands at row 2, column 1.
                Spec rowSpec = GridLayout.spec(i / gridLayout.getColumnCount(), 1);
                Spec columnSpec = GridLayout.spec(i % gridLayout.getColumnCount(), 1);
                LayoutParams rlp = new LayoutParams(rowSpec, columnSpec);
                rlp.rightMargin = lp.rightMargin;
                rlp.bottomMargin = lp.bottomMargin;
                gridLayout.addView(children[i], rlp);
            }
        }

        if (imageSizeDp == 0) {
            imageSizeDp = 105;
        }
        Resources resources = getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Converts the dp size to pixels with the display density; 105 dp at density 3.0 is 315
        // px.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imageSizeDp, metrics);
        for (int i = 0; i < paths.size(); i++) {
            // Paths beyond the ninth are kept in the list but never shown.
            if (i >= photoViewIds.length) {
                break;
            }

            ImageView iv = (ImageView) findViewById(photoViewIds[i]);
            iv.setOnClickListener(this);
            // Slot views are tagged with their index 0-8 and delete buttons with index+10; onClick
            // relies on that split at 10.
            iv.setTag(Integer.valueOf(i));
            iv.setVisibility(View.VISIBLE);
            RelativeLayout iv_container = (RelativeLayout) findViewById(photoContainerIds[i]);
            iv_container.setVisibility(VISIBLE);
            RoundRectImageView delete_btn = (RoundRectImageView) findViewById(deleteButtonIds[i]);
            delete_btn.setTag(Integer.valueOf(i + 10));
            delete_btn.setVisibility(showDeleteBtn ? VISIBLE : GONE);
            delete_btn.setOnClickListener(this);

            final String path = (String) paths.get(i);
            ViewGroup.LayoutParams lp = iv.getLayoutParams();
            lp.width = size;
            lp.height = size;
            if (TextUtils.equals(path, "__ADD__")) {
                iv.setImageResource(R.drawable.note_icon_add);
                // The add slot never shows a delete button, even when showDeleteBtn is on.
                delete_btn.setVisibility(View.GONE);
            } else {
                Bitmap bitmap = BitmapUtils.loadBitmap((String) paths.get(i), 2);
                if (bitmap == null) {
                    // A null bitmap from BitmapUtils.loadBitmap shows the failure drawable instead
                    // of leaving the slot blank.
                    iv.setImageResource(R.drawable.note_image_download_failed);
                } else {
                    // Only a lone image without the add slot takes its aspect-driven size; all
                    // other slots stay square.
                    if (!showAddItem && paths.size() == 1) { // 单张时
                        float scaledRatio = bitmap.getWidth() / (float) bitmap.getHeight();
                        adjustLayoutSize(context, lp, scaledRatio);
                    }

                    iv.setImageBitmap(bitmap);
                }
            }
            iv.setLayoutParams(lp);
        }

        if (paths.size() < 9) {
            // Hides every slot past the list's end, so slots left visible by an earlier, longer
            // list disappear.
            for (int i = paths.size(); i < 9; i++) {
                ImageView iv = (ImageView) findViewById(photoViewIds[i]);
                iv.setVisibility(View.GONE);
                findViewById(photoContainerIds[i]).setVisibility(View.GONE);
                findViewById(deleteButtonIds[i]).setVisibility(View.GONE);
            }
        }

        if (autoUpdateVisibility) {
            updateVisiable();
        }
    }

    public void addImage(String imgPath) {
        addImages(new String[]{imgPath});
    }

    /**
     * Subtracts the sentinel, which refreshPhotos appends whenever the list is non-empty with
     * showAddItem on; an add-only list of size 1 therefore counts 0.
     */
    public int getImageCount() {
        if (showAddItem) {
            if (imagePaths.size() == 0) {
                return 0;
            } else {
                return imagePaths.size() - 1;
            }
        } else {
            return imagePaths.size();
        }
    }

    /**
     * With the add item on, drops the last entry, which is the sentinel. The result is a subList
     * view backed by imagePaths, not a copy.
     */
    public List<String> getImagePaths() {
        if (showAddItem) {
            if (imagePaths.size() > 0) {
                return imagePaths.subList(0, imagePaths.size() - 1);
            } else {
                return imagePaths;
            }
        } else {
            return imagePaths;
        }
    }

    /**
     * Skips empty paths and any leftover sentinel, and wraps each remaining path in an Image.
     */
    public ArrayList<Image> getImages() {
        List<String> paths = getImagePaths();
        ArrayList<Image> list = new ArrayList<Image>();
        for (String path : paths) {
            if (TextUtils.isEmpty(path)) {
                continue;
            }
            if (TextUtils.equals("__ADD__", path)) {
                continue;
            }
            Image image = new Image(path);
            list.add(image);
        }
        return list;
    }

    @Override
    public void onClick(View v) {
        // Tags below 10 are slot taps and tags of 10 or more are delete-button taps, matching the
        // values set in refreshPhotos.
        int tag = (Integer) v.getTag();
        if (tag < 10) {
            final boolean addbtn;
            if (showAddItem) {
                // The add slot is the last index; a list of size 0 also counts as the add button.
                addbtn = (imagePaths.size() == 0) || (tag == imagePaths.size() - 1);
            } else {
                addbtn = false;
            }

            if (itemListener != null) {
                itemListener.itemClickedAtIndex(tag, addbtn);
            }
        } else {
            tag = tag - 10;
            // Removes the image and refreshes before the listener runs, so the listener sees the
            // updated list.
            removeImageAtIndex(tag);
            if (itemListener != null) {
                itemListener.itemDeleteButtonClickedAtIndex(tag);
            }
        }
    }

    public void refreshImageAtIndex(int index) {
        if (imagePaths == null) {
            return;
        }
        if (index < imagePaths.size()) {
            String path = (String) imagePaths.get(index);
            // no view is bound for refreshing a single image
            throw new NullPointerException();
        }
    }

    public void removeAllImages() {
        // Removing a list's own elements from it empties it; the refresh may then re-add the
        // sentinel if showAddItemWhileEmpty is set.
        imagePaths.removeAll(imagePaths);
        refreshPhotos(imagePaths);
    }

    public void removeImageAtIndex(int index) {
        imagePaths.remove(index);
        refreshPhotos(imagePaths);
    }

    public void removeImageAtIndexs(List<Integer> indexs) {
        // Collects the targeted paths first, so removing them cannot shift the later indexes. The
        // removal is by value, so each removes the first equal path in the list.
        List removed = new ArrayList();
        for (int i = 0; i < indexs.size(); i++) {
            int index = indexs.get(i);
            removed.add(imagePaths.get(index));
        }
        for (Object o : removed) {
            imagePaths.remove(o);
        }
        refreshPhotos(imagePaths);
    }

    public void setNinePhotosItemClickListener(NinePhotoItemListener listener) {
        itemListener = listener;
    }

    public void setShowAddItem(boolean showAdd) {
        showAddItem = showAdd;
        // Turning the add item off must drop the sentinel here, because refreshPhotos only touches
        // it while showAddItem is true.
        if (!showAdd) {
            imagePaths.remove("__ADD__");
        }
        refreshPhotos(imagePaths);
    }

    public void setShowAddItemWhileListEmpty(boolean showAdd) {
        showAddItemWhileEmpty = showAdd;
    }

    /**
     * Takes effect on the next refreshPhotos call; already shown delete buttons keep their
     * visibility until then.
     */
    public void setShowDeleteBtn(boolean isVisible) {
        showDeleteBtn = isVisible;
    }

    public void updateVisiable() {
        // The whole widget is hidden only when the list is truly empty; a list holding just the
        // sentinel stays visible.
        if (imagePaths.size() == 0) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }
    }
}
