/*
 * An ImageView that draws rounded corners, a border or an oval shape by wrapping its image, and
 * optionally its background, in RoundedDrawable instead of clipping in the view. Each style setter
 * stores its field and then restyles through updateImageDrawable and updateBackgroundDrawable,
 * which push radius, border width, border colors, oval and the stored scale type into every
 * RoundedDrawable found, including those inside LayerDrawable layers. The requested scale type is
 * kept in a field for the drawable, while the superclass gets FIT_XY for every type except MATRIX.
 * The head methods choose between a bitmap, a LetterTileDrawable letter tile and a placeholder
 * resource.
 */
package com.pelrofen.view;

import com.pelrofen.camcard.enterprise.R;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.pelrofen.widget.LetterTileDrawable;
import app.resource.DrawableIds;
import com.makeramen.roundedimageview.RoundedDrawable;

public class RoundRectImageView extends ImageView {
    public final static float DEFAULT_RADIUS = 0f;
    public final static float DEFAULT_BORDER_WIDTH = 0f;
    public final static String TAG = "RoundedImageView";

    /**
     * Ordered to match the integer values of the android:scaleType enum, so the attribute's value
     * can be used directly as an index.
     */
    private static final ScaleType[] scaleTypes = {
            ScaleType.MATRIX,
            ScaleType.FIT_XY,
            ScaleType.FIT_START,
            ScaleType.FIT_CENTER,
            ScaleType.FIT_END,
            ScaleType.CENTER,
            ScaleType.CENTER_CROP,
            ScaleType.CENTER_INSIDE
    };
    // 图片ID
    private int imageResId;
    // 是否椭圆
    private boolean oval = false;
    // 显示图片Drawable
    private Drawable imageDrawable;
    //背景是否应用圆角样式
    private boolean mutateBackground = false;
    //是否设置字母背景
    private boolean hasLetterBackground = false;
    // 背景的Drawable
    private Drawable backgroundDrawable;
    // 圆角半径
    private float cornerRadius = DEFAULT_RADIUS;
    // 边框的颜色ColorStateList
    private ColorStateList borderColors = ColorStateList.valueOf(Color.BLACK);
    // 边框的宽度
    private float borderWidth = DEFAULT_BORDER_WIDTH;
    //字母背景颜色
    private int letterBackground;
    //字母颜色
    private int letterColor;
    // 显示类型
    private ScaleType scaleType;


    /**
     * Reads no attributes, so every style field keeps its declared default.
     */
    public RoundRectImageView(Context context) {
        super(context);
    }

    public RoundRectImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundRectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundRectImageView, defStyle, 0);
        // -1 marks an absent attribute, which falls back to FIT_CENTER.
        int index = a.getInt(R.styleable.RoundRectImageView_android_scaleType, -1);
        if (index >= 0) {
            setScaleType(scaleTypes[index]);
        }
        else {
            setScaleType(ScaleType.FIT_CENTER);
        }

        // getDimensionPixelSize rounds to whole pixels; -1 marks an absent attribute and is
        // replaced by the 0 defaults below.
        cornerRadius = a.getDimensionPixelSize(R.styleable.RoundRectImageView_radius, -1);
        borderWidth = a.getDimensionPixelSize(R.styleable.RoundRectImageView_RoundRectWidth, -1);

        if (cornerRadius < 0) {
            cornerRadius = DEFAULT_RADIUS;
        }

        if (borderWidth < 0) {
            borderWidth = DEFAULT_BORDER_WIDTH;
        }

        // getColorStateList returns null when the attribute is absent, so black is substituted.
        borderColors = a.getColorStateList(R.styleable.RoundRectImageView_RoundRectColor);
        if (borderColors == null) {
            borderColors = ColorStateList.valueOf(Color.BLACK);
        }

        mutateBackground = a.getBoolean(R.styleable.RoundRectImageView_riv_mutate_background, false);
        oval = a.getBoolean(R.styleable.RoundRectImageView_riv_oval, false);

        letterBackground = a.getColor(R.styleable.RoundRectImageView_letter_background, 0xCCCCCC);
        letterColor = a.getColor(R.styleable.RoundRectImageView_letter_color, 0xFFFFFFFF);

        // Records whether letter_background was given explicitly; only then do the head methods
        // override the letter tile's colors.
        if(a.hasValue(R.styleable.RoundRectImageView_letter_background)){
            hasLetterBackground=true;
        }
        // The style fields are only final at this point, so the drawables are restyled after all
        // attributes have been read.
        updateImageDrawable();
        // true lets the background be wrapped in RoundedDrawable when mutateBackground is set; the
        // result must then be handed to super to be displayed.
        updateBackgroundDrawable(true);
        super.setBackgroundDrawable(backgroundDrawable);
        a.recycle();
    }

    /**
     * 加载资源图片
     */
    private Drawable loadResourceDrawable(){
        Resources resources = getResources();
        if (resources == null){
            return null;
        }
        Drawable d = null;

        // If loading fails, imageResId is reset to 0 so that a later setImageResource with the
        // same id is not skipped by its equality check.
        if (imageResId != 0){
            try{
                d = resources.getDrawable(imageResId);
            }
            catch (Exception e){
                Log.w(TAG, "Unable to find resource: " + imageResId, e);
                imageResId = 0;
            }
            catch (OutOfMemoryError e){
                imageResId = 0;
            }
        }
        return RoundedDrawable.fromDrawable(d);
    }

    /**
     * 应用Drawable Style
     */
    private void applyStyleToDrawable(Drawable d){
        // Only RoundedDrawable is styled; a LayerDrawable is walked recursively so that nested
        // rounded layers are styled too, and any other type is left unchanged.
        if (d != null){
            if (d instanceof RoundedDrawable){
                ((RoundedDrawable)d).setScaleType(scaleType)
                        .setCornerRadius(cornerRadius)
                        .setBorderWidth(borderWidth)
                        .setBorderColor(borderColors)
                        .setOval(oval);
            }
            else if (d instanceof LayerDrawable){
                LayerDrawable ld = (LayerDrawable)d;
                int count = ld.getNumberOfLayers();
                for (int i = 0 ; i < count; i++){
                    applyStyleToDrawable(ld.getDrawable(i));
                }
            }
        }
    }

    /**
     * 更新背景Drawable
     * @param b 是否转为RoundedDrawable
     */
    private void updateBackgroundDrawable(boolean b){
        // b is true only when the background may be a fresh, unwrapped drawable; style-only
        // changes pass false and just restyle the existing one. When mutateBackground is off,
        // nothing happens.
        try{
            if (mutateBackground){
                if (b){
                    backgroundDrawable = RoundedDrawable.fromDrawable(backgroundDrawable);
                }
                applyStyleToDrawable(backgroundDrawable);
            }
        }
        catch (OutOfMemoryError e){
            e.printStackTrace();
        }
    }

    /**
     * 更新显示图片Drawable
     */
    private void updateImageDrawable(){
        applyStyleToDrawable(imageDrawable);
    }

    @Override
    public ScaleType getScaleType() {
        // Returns the requested type, not the superclass's, which is FIT_XY for most types.
        return this.scaleType;
    }

    /**
     * 设置显示类型
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        // Example: CENTER_CROP is stored here and given to RoundedDrawable, which crops inside its
        // bounds, while super receives FIT_XY so that it stretches the drawable to the view. Only
        // MATRIX reaches super unchanged.
        if (this.scaleType != scaleType){
            this.scaleType = scaleType;

            switch (scaleType){
                case CENTER:
                case CENTER_CROP:
                case CENTER_INSIDE:
                case FIT_CENTER:
                case FIT_START:
                case FIT_END:
                case FIT_XY:
                    super.setScaleType(ScaleType.FIT_XY);
                    break;
                default:
                    super.setScaleType(scaleType);
                    break;
            }

            updateImageDrawable();
            updateBackgroundDrawable(false);
            invalidate();
        }
    }

    @Override
    public void setBackground(Drawable background){
        // Routes the newer API through setBackgroundDrawable so both paths get the same wrapping.
        setBackgroundDrawable(background);
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public void setBackgroundDrawable(Drawable background){
        // Stored before wrapping so that updateBackgroundDrawable converts the new drawable and
        // not the old one.
        backgroundDrawable = background;
        updateBackgroundDrawable(true);
        super.setBackgroundDrawable(backgroundDrawable);
    }

    @Override
    protected void drawableStateChanged(){
        super.drawableStateChanged();
    }

    /**
     * @return 圆角半径
     */
    public float getCornerRadius() {
        return cornerRadius;
    }

    /**
     * 设置圆角半径，四个圆角均为改值
     * @param cornerRadius 圆角半径
     */
    public void setCornerRadius(float cornerRadius) {
        // Equal values return early to avoid restyling both drawables.
        if (this.cornerRadius == cornerRadius){
            return;
        }

        this.cornerRadius = cornerRadius;
        updateImageDrawable();
        updateBackgroundDrawable(false);
    }

    /**
     * 边框线颜色
     * @return 默认颜色
     */
    public int getBorderColor(){
        // Only the state list's default color is returned; per-state colors are dropped.
        return borderColors.getDefaultColor();
    }

    /**
     * 设置边框线颜色
     */
    public void setBorderColor(int borderColor){
        setBorderColor(ColorStateList.valueOf(borderColor));
    }

    /**
     * 边框颜色范围
     */
    public ColorStateList getBorderColors(){
        return borderColors;
    }

    /**
     * 设置边框颜色范围
     */
    public void setBorderColor(ColorStateList borderColors){
        // The comparison happens before null is replaced, so passing null while the current colors
        // are black still assigns a fresh black list.
        if (this.borderColors.equals(borderColors)){
            return;
        }
        this.borderColors = (borderColors != null) ? borderColors : ColorStateList.valueOf(Color.BLACK);
        updateImageDrawable();
        updateBackgroundDrawable(false);
        // A color change is only visible when a border is drawn, so redraws are skipped for a zero
        // width.
        if (borderWidth > 0){
            invalidate();
        }
    }

    /**
     * @return 边框宽度
     */
    public float getBorderWidth(){
        return borderWidth;
    }

    /**
     * 设置边框宽度
     */
    public void setBorderWidth(float borderWidth){
        if (this.borderWidth == borderWidth){
            return;
        }

        this.borderWidth = borderWidth;
        updateImageDrawable();
        updateBackgroundDrawable(false);
        invalidate();
    }

    public boolean isOval(){
        return oval;
    }

    /**
     * 设置是否椭圆
     */
    public void setOval(boolean oval){
        // There is no equality check, so every call restyles and redraws.
        this.oval = oval;
        updateImageDrawable();
        updateBackgroundDrawable(false);
        invalidate();
    }

    public boolean mutatesBackground(){
        return mutateBackground;
    }

    /**
     * 设置背景是否应用圆角样式
     */
    public void mutateBackground(boolean mutate){
        if (mutateBackground == mutate){
            return;
        }

        // Turning this on wraps and restyles the background. Turning it off leaves
        // backgroundDrawable as it is, with no unwrapping, and passes it to super again.
        mutateBackground = mutate;
        updateBackgroundDrawable(true);
        super.setBackgroundDrawable(backgroundDrawable);
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable){
        try{
            // Clearing the id lets a later setImageResource with the previous id reload instead of
            // being skipped.
            imageResId = 0;
            imageDrawable = RoundedDrawable.fromDrawable(drawable);
            updateImageDrawable();
            super.setImageDrawable(imageDrawable);
        }catch(OutOfMemoryError e){
            e.printStackTrace();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm){
        imageResId = 0;
        imageDrawable = RoundedDrawable.fromBitmap(bm);
        updateImageDrawable();
        super.setImageDrawable(imageDrawable);
    }

    @Override
    public void setImageResource(int resId){
        // The same id is ignored, which relies on the other image setters resetting imageResId to
        // 0.
        if (imageResId != resId){
            try{
                imageResId = resId;
                imageDrawable = loadResourceDrawable();
                updateImageDrawable();
                super.setImageDrawable(imageDrawable);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }



    @Override
    public void setImageURI(Uri uri){
        // super decodes the URI into its own drawable, which is then passed back through
        // setImageDrawable to be wrapped and styled.
        super.setImageURI(uri);
        setImageDrawable(getDrawable());
    }

    /**
     * 设置圆角半径
     * @param cornerRadius 资源ID
     */
    public void setCornerRadius(int cornerRadius){
        // Because of overloading, an int argument selects this resource-id version, while a float
        // selects the pixel version. getDimension returns the dimension in pixels.
        this.setCornerRadius(this.getResources().getDimension(cornerRadius));
    }

    /**
     * 设置边框宽度
     * @param borderWidth 资源ID
     */
    public void setBorderWidth(int borderWidth){
        this.setBorderWidth(this.getResources().getDimension(borderWidth));
    }

    /**
     * 设置图片
     */
    public void setHeadContent(Bitmap bitmap, String cardCompany, String phone) {
        // Priority: a bitmap wins, then a non-empty company name as a letter tile; with neither,
        // the placeholder resource is shown.
        if (bitmap == null && TextUtils.isEmpty(cardCompany)) {
            this.setImageResource(DrawableIds.ic_mycard_avatar_add);
            return;
        }

        if (bitmap != null) {
            this.setImageBitmap(bitmap);
            return;
        }

        if (cardCompany != null && cardCompany.length() > 0) {
            // The tile goes straight to super without RoundedDrawable, so only its own radius and
            // oval settings apply. imageDrawable keeps its previous value, so later style setters
            // do not reach the tile.
            imageResId = 0;
            // Draw a single letter
            LetterTileDrawable drawable = new LetterTileDrawable(this.getContext().getResources());
            drawable.setCornerRadius(cornerRadius);
            // With explicit letter colors, the second detail is replaced by null before it reaches
            // setContactDetails.
            if(hasLetterBackground) {
                drawable.setColors(letterColor, letterBackground);
                phone=null;
            }
            drawable.setContactDetails(cardCompany, phone);
            drawable.setOval(oval);
            super.setImageDrawable(drawable);
        }
    }

    /**
     * 设置图片
     */
    public void setHeadIcon(Bitmap bitmap) {
        // A null bitmap shows the placeholder resource instead.
        if (bitmap == null) {
            this.setImageResource(DrawableIds.ic_mycard_avatar_add);
            return;
        }
        this.setImageBitmap(bitmap);
    }

    /**
     * 设置图片资源
     */
    public void setHeadIconRes(int id) {
        this.setImageResource(id);
    }

    /**
     * 设置名称
     */
    public void setHeadName(String cardCompany, String placeholder) {
        // Builds the same letter tile as setHeadContent; a null or empty name shows the
        // placeholder resource instead.
        if (cardCompany != null && cardCompany.length() > 0) {
            imageResId = 0;
            // Draw a single letter
            LetterTileDrawable drawable = new LetterTileDrawable(this.getContext().getResources());
            drawable.setCornerRadius(cornerRadius);
            // As in setHeadContent, explicit letter colors replace the placeholder passed to the
            // tile with null.
            if(hasLetterBackground) {
                drawable.setColors(letterColor, letterBackground);
                placeholder=null;
            }
            drawable.setContactDetails(cardCompany, placeholder);
            drawable.setOval(oval);
            super.setImageDrawable(drawable);
        } else {
            this.setImageResource(DrawableIds.ic_mycard_avatar_add);
        }
    }

}
