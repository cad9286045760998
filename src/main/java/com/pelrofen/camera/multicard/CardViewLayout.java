/*
 * Overlay that dims itself and places a rotated image of each detected card where that card sits
 * on screen. draw maps the region coordinates from picture space into view space with a matrix
 * built from picSize, so setPicSize must be called first. addCardView then sizes and positions an
 * ImageView from the mapped points. clear makes the layer transparent again and drops all cards,
 * and touches are never consumed.
 */
package com.pelrofen.camera.multicard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelrofen.camera.multi.AnimationUtil;
import com.pelrofen.camera.multi.PointUtils;
import com.pelrofen.camera.multi.Size;

import java.util.Arrays;

public class CardViewLayout extends RelativeLayout {

    public void clear(){
        changeToTranslate();
        removeAllViews();
    }

    private void addCardView(Bitmap bitmap, float[] regions) {
        if (bitmap==null||bitmap.isRecycled()){
            return;
        }
        float bw = bitmap.getWidth();//显示的图片的宽度
        float bh = bitmap.getHeight();//显示的图片的高度
        float rw = PointUtils.getWidth(regions);//区域的宽度
        float rh = PointUtils.getHeight(regions);//区域的高度

        //(图片)宽高比大于1，且(区域)宽高比大于1，-- 切换区域的 宽 与 高
        //(图片)宽高比小于1，且(区域)宽高比小于1，-- 切换区域的 宽 与 高
        if ((bw > bh && rw > rh) || (bw < bh && rw < rh)) {
            // The bitmap is later turned 90 degrees, so its box needs the orientation opposite to
            // the bitmap. For example, a 400x250 bitmap with a 300x180 region gets a 180x300 box,
            // matching the 250x400 rotated image.
            System.out.println("显示卡片：宽度 -- 高度 切换");
            float temp = rw;
            rw = rh;
            rh = temp;
        }
        System.out.println("显示卡片：宽度：" + rw + " -- 高度：" + rh);


        Point p = PointUtils.getCenterPosition(regions);
        // Centres the box on the region: centre (500, 400) with a 180x300 box gives left margin
        // 410 and top margin 250.
        int x = Float.valueOf(p.x - rw / 2).intValue();
        int y = Float.valueOf(p.y - rh / 2).intValue();
        RelativeLayout.LayoutParams  layoutParams = new RelativeLayout.LayoutParams(Float.valueOf(rw).intValue(), Float.valueOf(rh).intValue());
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;//layoutParams不设置宽高会被压缩

        ImageView child = new ImageView(getContext());

        // If rotation fails, the result is null and no view or animation is added.
        Bitmap rotated = bitmapRotateAndScale(bitmap, 90);
        if (rotated != null) {
            child.setImageBitmap(rotated);
            addView(child, layoutParams);
            AnimationUtil.cardDisplayAnimation(child, PointUtils.getDegree(regions));
        }

    }


    /**
     * Returns null for a null bitmap or when creating the rotated copy throws.
     */
    private Bitmap bitmapRotateAndScale(Bitmap bitmap, int rotate) {
        if (bitmap == null) {
            return null;
        }
        Bitmap b = null;
        try {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotate, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            if (matrix.equals(new Matrix())) {
                b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() - 1, bitmap.getHeight(), matrix, true);
            } else {
                b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    //画轮廓卡片预览
    public void draw(Bitmap bitmap, int[] regions) {
        changeToGray();

        System.out.println(Arrays.toString(regions));
        float[] pi = PointUtils.coverIntToFloat(regions);
        //图片宽与高需要切换
        Matrix matrix = PointUtils.getMatrix(picSize.getWidth(), picSize.getHeight(), 90, getWidth(), getHeight());
        matrix.mapPoints(pi);
        System.out.println(Arrays.toString(pi));
        addCardView(bitmap, pi);
    }


    private Size picSize;//预览传入数据宽与高
    private Matrix picToViewMatrix;//预览图片到当前view所需要的坐标转换


    private void changeToGray(){
        // ARGB colour with alpha 0x63 over black, giving a partly transparent dim.
        setBackgroundColor(Color.parseColor("#63000000"));
    }
    private void changeToTranslate(){
        // Alpha 0 makes the layer fully transparent.
        setBackgroundColor(Color.parseColor("#00000000"));
    }

    public CardViewLayout(Context context) {
        super(context);
    }

    public CardViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CardViewLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The overlay never consumes a touch itself, leaving it for other views to handle.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public void setPicSize(Size picSize) {
        this.picSize = picSize;
    }

    private boolean isRotateFromFrame = true;//浮层画的框跟预览图片的方向一致
    public boolean setRotateFromFrame(boolean rotateFromFrame) {
        isRotateFromFrame = rotateFromFrame;
        return isRotateFromFrame;
    }
}
