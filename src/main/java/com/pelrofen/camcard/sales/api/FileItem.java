/*
 * Describes one item to send, either a file on disk given by its path or an in-memory text,
 * together with its name, modification time and size. The size is fixed at construction; file
 * content is later streamed through read and released with close.
 */
package com.pelrofen.camcard.sales.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * @ingroup sales_tools
<br>
用于发送的文件封装<br>
 */
public class FileItem{
	    /**
	     * 文件类型-文本
	     */
        public static final String TYPE_TEXT = "TEXT";
        /**
         * 文件类型-名片图片JPG
         */
        public static final String TYPE_JPG = "JPG";
        String name;
        long time;
        long size;
        boolean isFile = false;
        String content;
        FileInputStream fis = null;
        /**
         * 初始化文件对象
         * @param fname 文件名
         * @param fmodifyTime 文件最后修改时间
         * @param fcontent 文件内容，为文件路径或文本内容
         * @param bfile 是否是文件，为真时fcontent为文件路径
         */
        public FileItem(String fname,long fmodifyTime,String fcontent,boolean bfile){
            name = fname;
            time = fmodifyTime;
            isFile = bfile;
            this.content = fcontent;
            if(bfile){
                File f = new File(fcontent);
                // File.length gives 0 for a missing file, so such an item reports size 0.
                size = f.length();
            }else{
                // Counts bytes in the platform default charset, e.g. "abc" gives 3; a null text
                // throws here.
                size = fcontent.getBytes().length;
            }
        }
        /** 获取文件名*/
        public String getName(){return name;}
        /** 获取文件最后修改时间*/
        public long getTime(){return time;}
        /** 获取文件大小*/
        public long getSize(){return size;}
        /** 获取文件内容*/
        public String getContent() {return content;}
        /** 是否是文件*/
        public boolean hasStream(){return isFile;}
        /**
         * Opens content as a path on the first call and keeps that stream open between calls;
         * returns the count of bytes read, or -1 at end of file.
         */
        public int read(byte[] buff) throws IOException{
            if(fis == null){
                fis = new FileInputStream(content);
            }
            return fis.read(buff);
        }
        /**关闭文件*/
        public void close(){
            if(fis != null){
                try {
                    fis.close();
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
        }
    }
