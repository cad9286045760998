/*
 * Stand-in for the banner view library (com.zhpan.bannerview), which isn't served from Maven
 * Central or Google's Maven: makes the pages of a BannerViewPager from its data.
 */
package com.zhpan.bannerview;

public abstract class BaseBannerAdapter<T> {

    /** The layout of a page. */
    public abstract int getLayoutId(int viewType);

    /** Fills the page of data, the position-th of pageSize. */
    protected abstract void bindData(BaseViewHolder<T> holder, T data, int position, int pageSize);
}
