/*
 * Parses a stream of back-to-back nodes. Each node is three \r\n-terminated key=value header lines
 * for time, name and size, then size body bytes and a closing \r\n, or no body when size is -1.
 * Callers alternate hasNode, which reads one byte ahead, with readNode, whose readLine uses that
 * byte first. readNode then either collects the body into a string or writes it to a file inside a
 * given directory.
 */
package com.pelrofen.camcard.sales.api;

import com.pelrofen.encryptfile.ISEncryptFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 除{@link #hasNode()}和{@link #readNode(String)}方法外<br>
 *  其他方法为工具方法仅供参考<br>
 */
public class NodeReader extends BufferedInputStream {
    private static final String TAG = "NodeReader";
    boolean hasLastByte=false;
    byte lastByte;
    /**
     * 分块读取制定大小的字节流
     * @param in 用于读取分块的输入流
     */
    public NodeReader(InputStream in) {
        super(in);
    }
    /** 是否还有块的数据需要读取，预读的一个字节会在读取下一块时使用
     * @return 如果还有数据返回true，否则返回false
     */
    public boolean hasNode() throws IOException
    {
        // At end of stream read returns -1, which stays -1 as a byte, so hasNode returns false;
        // otherwise the byte is held for readLine.
        lastByte = (byte)read();
        hasLastByte=true;
        return lastByte != -1;
    }

    /**
     * Returns the bytes before the next '\r' as a string in the platform charset and discards the
     * byte after it, which the format expects to be '\n'; the look-ahead byte, if held, is used
     * once and reset to -1.
     */
    String readLine() throws IOException
    {
        byte byt ;
        byte[] bts = new byte[1024];
        int i=0;
        if(lastByte != -1)
        {
            byt = lastByte;
            lastByte = -1;
        }else{
            byt = (byte)read();
        }
        while(true){
            bts[i++] = byt;
            byt = (byte)read();
            if (byt == '\r') {
                read();
                break;
            }
        }
        return new String(bts,0,i);
    }
    /**
     * 读取内容块,请先用{@link #hasNode()}方法判断是否包含内容块<br>
     * 读取的块将保存在文件中或者直接取出
     * @param path 执行保存读取文件内容的 目录，如果为null则直接返回内容
     */
    public Node readNode(String path) throws IOException{
        String line = readLine();//time
        // Only the text between the first and second '=' is kept, e.g. "size=2500" gives 2500; a
        // line without '=' throws ArrayIndexOutOfBoundsException.
        long time = Long.parseLong(line.split("=")[1]);
        line = readLine();// name
        String name = line.split("=")[1];
        line = readLine();// size
        int nsize_in = Integer.parseInt(line.split("=")[1]);
        int nsize = nsize_in;
        
        Node n = new Node(name, time, nsize, null);
        // A size of -1 marks an absent node: only the trailing \r\n is consumed, isExist becomes
        // false and content stays null.
        if(nsize != -1 ){
            OutputStream fs =null;
            if(path == null){
                fs = new java.io.ByteArrayOutputStream();
                n.isFile = false;
            }else{
                // Writes to path/name only after resolveInside has confirmed that the name stays
                // inside path.
                fs =  new ISEncryptFile.FileOutputStream(resolveInside(path, name));
                n.isFile = true;
            }
            int BUFFER_SIZE = 1024;
            int nlen=nsize;
            if(nlen > BUFFER_SIZE)
                nlen = BUFFER_SIZE;

            byte[] buffer = new byte[BUFFER_SIZE];
            int i;
            try {
            // Each read asks for at most the remaining count, capped at 1024, so the next node's
            // bytes are not consumed. For size 2500 the requests are 1024, 1024 and 452, after
            // which nsize is 0 and the loop ends; a read returning -1 ends it early.
            while((i = read(buffer,0,nlen)) != -1){
                fs.write(buffer,0,i);
                nsize -= i;
                if(nsize > BUFFER_SIZE)
                    nlen = BUFFER_SIZE;
                else nlen = nsize;
                if (nsize==0)
                    break;
            }
            read();//读取\r
            read();//读取\n
            } finally {
                fs.close();
            }
            // An in-memory body becomes the content string; a file body leaves the written path as
            // content.
            if(path == null){
                n.setContent(((java.io.ByteArrayOutputStream)fs).toString());
            }else{
                n.setContent(resolveInside(path, name));
            }
        }else
        {
            read();//读取\r
            read();//读取\n
            n.isExist=false;
        }
        return n;
    }

    /**
     * Builds dir/name and throws IOException unless its canonical path lies under the canonical
     * dir plus a separator. For dir /d/out, the name "../x" resolves to /d/x and is rejected, and
     * the added separator keeps /d/outer from matching /d/out.
     */
    private static String resolveInside(String dir, String name) throws IOException {
        String target = dir + "/" + name;
        String base = new File(dir + "/").getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!new File(target).getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Invalid node name: " + name);
        }
        return target;
    }

    /**
     * 表示块的对象
     *
     */
    public static class Node{
        boolean isFile;
        boolean isExist = true;
        public String name;
        public long time;
        public int size;
        public String content;

        /**
         * 创建块对象
         * @param name 对应文件名
         * @param time 最后修改时间
         * @param size 文件内容大小
         * @param content 内容或保存路径
         */
        public Node(String name, long time, int size,String content)
        {
            super();
            this.name = name;
            this.time = time;
            this.size = size;
            this.content = content;
        }
        /**文件名*/
        public String getName()
        {
            return name;
        }
        /**设置文件名*/
        public void setName(String name)
        {
            this.name = name;
        }
        /** 文件最后修改时间*/
        public long getTime()
        {
            return time;
        }
        /** 设置文件最后修改时间*/
        public void setTime(long time)
        {
            this.time = time;
        }
        /** 获取文件大小*/
        public int getSize()
        {
            return size;
        }
        /** 设置大小*/
        public void setSize(int size)
        {
            this.size = size;
        }
        /** 获取内容或保存路径*/
        public String getContent()
        {
            return content;
        }
        /** 设置内容*/
        public void setContent(String content)
        {
            this.content = content;
        }
        /** 是否是文件*/
        public boolean isFile()
        {
            return isFile;
        }
        /** 设置是否是文件*/
        public void setFile(boolean isFile)
        {
            this.isFile = isFile;
        }

        public boolean isExist()
        {
            return isExist;
        }

    }
}
