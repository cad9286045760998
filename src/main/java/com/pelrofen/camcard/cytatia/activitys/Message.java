/*
 * Frames a message as a list of typed blocks for a byte stream and parses it back. writeTo writes
 * a header marker, msgId, the block count, each block as type, length and content, then a trailer
 * marker, with every int as 4 big-endian bytes. readMessage reads the same layout: it checks the
 * header, then for each block reads type, length and exactly that many bytes, rebuilding string,
 * command and confirm blocks in memory and writing file blocks to new files under tmpDir. A
 * ConfirmBlock carries a message id.
 */
package com.pelrofen.camcard.cytatia.activitys;

import com.pelrofen.encryptfile.ISEncryptFile;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class Message {
    
    ArrayList<Block> blocks = new ArrayList<Block>();
    /**
     * Low 32 bits of the current time in milliseconds, so it can be negative; written right after
     * the header marker.
     */
    int msgId = (int) System.currentTimeMillis();

    /**
     * Subclasses give type, length and content; getLength must equal the bytes writeContent
     * writes, because the reader consumes exactly that many.
     */
    public static abstract class Block 
    {
        public abstract int getType();
        public abstract int getLength();
        public abstract void writeContent(OutputStream os) throws IOException;
        
        public static final int TYPE_STRING = 11;
        public static final int TYPE_FILE = 12;
        public static final int TYPE_CMD = 13;
        public static final int TYPE_CONFIRM = 14;
        
        /**
         * Writes an 8-byte prefix of type and length before the content.
         */
        public void writeTo(OutputStream os) throws IOException
        {
            os.write(intToBytes(getType()));
            os.write(intToBytes(getLength()));
            writeContent(os);
        }
    }
    
    public static class ConfirmBlock extends Block
    {
        int msgId;
        public ConfirmBlock(int msgId) {
            super();
            this.msgId = msgId;
        }
        
        @Override
        public void writeContent(OutputStream os) throws IOException {
            os.write(intToBytes(msgId));
        }
        @Override
        public int getType() {
            return TYPE_CONFIRM;
        }
        @Override
        public int getLength() {
            // One int payload is always 4 bytes.
            return 4;
        }
    }
    
    public static class StringBlock extends Block
    {
        String content;
        
        public StringBlock(String content) {
            super();
            this.content = content;
        }
        @Override
        public void writeContent(OutputStream os) throws IOException {
            // getBytes uses the platform default charset, as do getLength and the reader's new
            // String, so both ends must share it.
            os.write(content.getBytes());
        }
        @Override
        public int getType() {
            return TYPE_STRING;
        }
        
        public String getContent() {
            return content;
        }
        @Override
        public int getLength() {
            // Byte count, not character count: "héllo" has 5 characters but 6 bytes in UTF-8.
            return content.getBytes().length;
        }
        @Override
        public String toString() {
            return "StringBlock [content=" + content + "]";
        }
    }
    
    /**
     * Encoded exactly like StringBlock; the reader tells the two apart only by the type 13.
     */
    public static class CMDBlock extends StringBlock
    {
        @Override
        public int getType() {
            return TYPE_CMD;
        }
        public CMDBlock(String content) {
            super(content);
        }
        public String getCmd()
        {
            return content;
        }
    }
    
    public static class FileBlock extends Block
    {
        String path;
        
        public FileBlock(String path) {
            super();
            this.path = path;
        }

        /**
         * Streams the file in 1024-byte chunks instead of loading it; the length prefix came from
         * File.length, so the file must not change between getLength and this call.
         */
        @Override
        public void writeContent(OutputStream os) throws IOException {
            
            FileInputStream fis = new FileInputStream(path);
            try {
                byte[] buffer = new byte[1024];
                int len;
                while((len = fis.read(buffer))!=-1)
                {
                    os.write(buffer, 0, len);
                    os.flush();
                }
            } finally {
                fis.close();
            }
        }

        @Override
        public int getType() {
            return TYPE_FILE;
        }

        public String getPath() {
            return path;
        }

        @Override
        public int getLength() {
            File f = new File(path);
            // File.length returns 0 for a missing file; the cast fits the 4-byte length field.
            return (int) f.length();
        }

        @Override
        public String toString() {
            return "FileBlock [path=" + path + "]";
        }
        
    }
    
    public void addBlock(Block block)
    {
        blocks.add(block);
    }
    
    public ArrayList<Block> getBlocks() {
        return blocks;
    }

    public boolean isEmpty()
    {
        return blocks.isEmpty();
    }
    
    /**
     * One 5-byte string block gives 4+4+4 header bytes, 4+4+5 block bytes and a 4-byte trailer: 29
     * bytes in all.
     */
    public void writeTo(OutputStream os) throws IOException
    {
        NFCExUtil.log(" write ");
        // message header marker
        os.write(intToBytes(0xff112233));
        os.write(intToBytes(msgId));
        os.write(intToBytes(blocks.size()));
        for(Block block : blocks)
        {
            block.writeTo(os);
            os.flush();
            NFCExUtil.log(" write block");
        }
        // message trailer marker
        os.write(intToBytes(0xff332211));
        NFCExUtil.log(" write over");
        os.flush();
    }
    
    /**
     * ByteBuffer defaults to big-endian, so 1 becomes 00 00 00 01.
     */
    static byte[] intToBytes(int n)
    {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(n);
        return bb.array();
    }
    
    /**
     * Returns null when the first int is not the header marker; otherwise reads exactly bn blocks
     * and then the trailer.
     */
    public static Message readMessage(InputStream in, String tmpDir) throws IOException
    {
        int bytesToInt;
        if((bytesToInt = NFCExUtil.readInt(in))==0xff112233)
        {
            int num = NFCExUtil.readInt(in);
            int bn = NFCExUtil.readInt(in);
            NFCExUtil.log("block number "+bn+", id "+num);
            Message message = new Message();
            for(int i=0;i<bn;i++)
            {
                int type = NFCExUtil.bytesToInt(readFully(in, 4));
                int size = NFCExUtil.bytesToInt(readFully(in, 4));
                NFCExUtil.log("block  "+type+", "+size);
                // Each block, file blocks included, is buffered whole in memory before being
                // handled.
                byte[] buffer = readFully(in, size);
                Block block = null;
                if(type==Block.TYPE_STRING)
                {
                    block = new StringBlock(new String(buffer));
                    NFCExUtil.log("block  "+new String(buffer));
                }else if(type == Block.TYPE_FILE)
                {
                    // The block index in the name keeps several file blocks of one message from
                    // sharing a path.
                    String path = tmpDir+"/"+System.currentTimeMillis()+"_"+i+".jpg";
                    ISEncryptFile.FileOutputStream fos = new ISEncryptFile.FileOutputStream(path);
                    try {
                        fos.write(buffer);
                    } finally {
                        fos.close();
                    }
                    block = new FileBlock(path);
                }else if(type == Block.TYPE_CMD)
                {
                    block = new CMDBlock(new String(buffer));
                }else if(type == Block.TYPE_CONFIRM)
                {
                    // The confirm payload is the 4-byte id.
                    int id = NFCExUtil.bytesToInt(buffer);
                    block = new ConfirmBlock(id);
                }
                message.addBlock(block);
            }
            // The trailer int is consumed but its value is not checked.
            NFCExUtil.readInt(in);
            return message;
        }
        System.out.println("error format");
        return null;
    }

    /**
     * Loops because read may return fewer bytes than asked; throws EOFException if the stream ends
     * early and IOException for a negative size. Initial capacity is capped at 8192 so a large
     * declared size is not allocated up front.
     */
    private static byte[] readFully(InputStream in, int size) throws IOException
    {
        if (size < 0) {
            throw new IOException("invalid block size " + size);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
        byte[] chunk = new byte[8192];
        int left = size;
        while (left > 0) {
            int len = in.read(chunk, 0, Math.min(left, chunk.length));
            if (len == -1) {
                throw new EOFException();
            }
            out.write(chunk, 0, len);
            left -= len;
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return "Message [blocks=" + blocks + "]";
    }
}
