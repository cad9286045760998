/*
 * Uploads contacts on one background thread, which the constructor starts. Callers queue People
 * requests with requestUpload; run takes them in order, passes each to uploadPeople, and removes
 * it from the queue only after its upload finishes. uploadPeople sends the vcf item with the
 * requested type and then the image item, if present and non-empty, and reports one of four result
 * codes to the callback on whichever thread ran it.
 */
package com.pelrofen.camcard.sales.api;

import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.camcard.CardUtils;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * @ingroup sales_tools
<br>
上传帮助类：<br>
这里上传列表发出独立线程执行<br>
 */
public class UploadTask implements Runnable{

    CCSAPI api=null;
    final String TAG="UploadTask";
    /**
     * run checks this before waiting and after waking, and returns when it is false.
     */
    boolean alive = true;
    Thread mThread;
    /**
     * 任务请求类
     *
     */
    public static class People{
        long id;
        FileItem vcf;
        FileItem image;
        String type;
        UploadCallback callback;
        public People(long id,FileItem vcf,FileItem image,String type, UploadCallback callback){ 
            this.id = id; 
            this.vcf = vcf ;
            this.image = image;
            this.type = type;
            this.callback = callback;
        }
    }
    /** 任务请求列表 */
    LinkedList<People> mList = new LinkedList<People>();

    /**
     * 构造函数
     * 
     * @param api
     *            API接口实例
     */
    public UploadTask(CCSAPI api){
        super();
        this.api = api;
        // The worker runs as soon as the task is built, so requests can be queued right away.
        mThread= new Thread(this,TAG);
        mThread.start();
    }
    /**
     * 请求上传单个联系人
     * 
     * @param id
     *            联系人ID
     * @param vcf
     *            联系人信息文件
     * @param image
     *            名片图片文件
     * @param type
     *            操作类型
     * @param callback
     *            回调 [参见{@link #uploadPeople(long, FileItem, FileItem, String, UploadCallback)}]
     */
    public void requestUpload(long id,FileItem vcf,FileItem image,String type,UploadCallback callback){
        requestUpload(new People(id, vcf, image,type, callback));
    }
    /**
     * 请求上传联系人
     * @param people 联系人
     */
    public void requestUpload(People people){
        synchronized (mList) {
            // Duplicates are found by identity, since People does not override equals; a request
            // still in the list, including the one being uploaded, is not added again.
            if (!mList.contains(people)) {
                mList.add(people);
                // Wakes the worker if it is waiting on an empty list.
                mList.notify();
            }
        }
    }

    /**
     * 上传单个联系人信息
     * 
     * @param id
     *            联系人ID
     * @param vcf
     *            联系人信息文件
     * @param image
     *            名片图片文件
     * @param type
     *            操作类型
     * @param callback
     *            回调请参考UploadCallback接口的实现
     */
    public void uploadPeople(long id,FileItem vcf,FileItem image,String type, UploadCallback callback){
        int nresult = 0;//-1 = fail
        ArrayList<FileItem> al = new ArrayList<FileItem>();
        al.add(vcf);
        try {
            // The list holds only vcf here; it is cleared before the image is added, so the second
            // call sends only the image, with type "image".
            api.uploadFile(al,type);
            nresult=1;
            al.clear();
            if(image != null && image.getSize() > 0){
                al.add(image);
                api.uploadFile(al,"image");
                nresult=2;
            }
        } catch (BaseException e) {
            e.printStackTrace();
            CardUtils.error(TAG, e.getMessage());
            // nresult is 1 only when the vcf went up and the image upload then failed, which gives
            // -2; a vcf failure leaves it at 0 and gives -1. A null or empty image leaves 1 as the
            // final result.
            if(nresult==1){
                nresult=-2;
            }else
                nresult=-1;

        }
        callback.onLoadFinish(nresult,id,vcf,image);
    }
    void upload(People people){
        uploadPeople(people.id, people.vcf, people.image, people.type, people.callback);
    }

    @Override
    public void run() {
        while(alive){
            try {
                synchronized (mList) {
                    while(mList.size() == 0){
                        if(true == alive){
                            mList.wait();
                        }else
                            return;
                    }
                }
                if(false == alive){
                    return ;
                }
                People p;
                // The head is read but stays in the list during its upload, so a repeat request
                // for it is ignored until poll removes it afterwards.
                synchronized (mList) { p = mList.getFirst(); }
                upload(p);
                synchronized (mList) { mList.poll(); }
            } catch (InterruptedException e) {
                e.printStackTrace();

            }finally{
                CardUtils.debug(TAG, "RequestTask stoped");
            }
        }
    }


    /**
     * 上传完成后的回调，参见{@link #requestUpload(long, FileItem, FileItem, String, UploadCallback)}
     *
     */
    public static interface UploadCallback{
        /**回调
         * 
         * @param nResult
         *            =-1 VCF上传失败，=-2 VCF上传成功但图片文件上传失败，=1 VCF上传成功，=2 VCF和图片文件都上传成功
         * @param id
         *            联系人编号
         * @param vcf
         *            VCF FileItem对象
         * @param image
         *            Image FileItem对象
         */
        void onLoadFinish(int nResult,long id,FileItem vcf,FileItem image);
    }
}
