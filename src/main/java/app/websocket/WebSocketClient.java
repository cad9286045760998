/*
 * A framed binary client over a plain TCP socket. connect() starts a thread running run(), which
 * opens the socket, starts a WriteLoop thread draining mOutQueue, and then feeds each received
 * byte into a FrameReader. Each completed payload, decoded through the current FrameWrapper, goes
 * to onMessage and on to the listener. send() frames and queues data, and close() tears down on
 * its own thread. The shared closed flag stops errors being reported after an intentional close.
 */
package app.websocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class WebSocketClient implements Runnable {

    public static boolean DEBUG = true;
    public static final int ERROR_CONNECT_FAILED = -1;

    public static final int ERROR_MSG_FORMAT_ERROR = -3;

    public static final int ERROR_READ_FAILED = -2;
    /**
     * Read buffer size for each in.read call; frame boundaries need not match reads, because bytes
     * go to FrameReader one at a time.
     */
    public static int RCVBUF = 16384;
    private WebSocketListener listener;

    public static void main(String[] args) {
        WebSocketClient socket = new WebSocketClient("127.0.0.1", 8080);
        socket.connect();
        socket.send("Hello World!".getBytes());
    }

    Socket socket;

    Thread connectThread;

    /**
     * 包解码
     */
    FrameWrapper wrapper;
    volatile Thread writeThread;

    private String host;

    private int port;

    private Proxy proxy = Proxy.NO_PROXY;

    /**
     * Unbounded queue of finished frames. send() only adds and the write thread only takes, so
     * frames sent before the connection is up just wait.
     */
    public BlockingQueue<ByteBuffer> mOutQueue;

    /**
     * Set only by close(). The reader and writer check it so that the IOException caused by
     * closing the socket is not reported through onError.
     */
    private volatile boolean closed = false;




    public WebSocketClient(final String host, final int port) {
        super();
        this.wrapper = new FrameWrapper(null, null);
        this.host = host;
        this.port = port;
        this.mOutQueue = new LinkedBlockingQueue<>();
    }

    void log(String msg) {
        if (DEBUG)
            System.out.println(msg);
    }

    /**
     * Runs on a new thread so the reader or write loop can call this without blocking itself.
     * Closing the socket ends the reader's blocking read with an IOException, which is then
     * ignored because closed is already true.
     */
    public void close(final boolean force) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    closed = true;
                    if (writeThread != null)
                        writeThread.interrupt();
                    if (socket != null)
                        socket.close();
                    onClose();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    public void connect() {
        if (this.connectThread != null) throw new IllegalStateException(
                "ISSocketClient objects are not reuseable");
        this.connectThread = new Thread(this);
        this.connectThread.start();
    }

    public boolean isClosed() {
        return this.closed;
    }

    public void onClose() {
        log("onClose");
        WebSocketListener l = this.listener;
        if (l != null) {
            l.onClose();
        }

    }

    public void onConnect() {
        log("onConnect");
        WebSocketListener l = this.listener;
        if (l != null) {
            l.onConnect();
        }

    }

    public void onError(int errorcode) {
        log("onError " + errorcode);
        WebSocketListener l = this.listener;
        if (l != null) {
            l.onError(errorcode);
        }
    }

    public void onMessage(ByteBuffer data) {
        log("onMessage:" + new String(data.array()));
        WebSocketListener l = this.listener;
        if (l != null) {
            l.onMessage(data);
        }
    }

    @Override
    public void run() {
        InputStream in = null;
        OutputStream out = null;
        try {
            this.socket = new Socket(this.proxy);
            // The connection goes through the configured proxy and gives up after 6000 ms, which
            // is reported as ERROR_CONNECT_FAILED.
            this.socket.connect(new InetSocketAddress(this.host, this.port), 6000);
            in = this.socket.getInputStream();
            out = this.socket.getOutputStream();
            writeThread = new Thread(new WriteLoop(out));
            writeThread.start();
            // If close() ran while the connection was being made, the writer and socket are shut
            // here and onConnect is never called.
            if (this.closed) {
                writeThread.interrupt();
                this.socket.close();
                return;
            }
            this.onConnect();
        } catch (IOException e) {
            e.printStackTrace();
            this.onError(ERROR_CONNECT_FAILED);
            return;
        }
        byte[] rcvBuf = new byte[RCVBUF];
        int len;
        FrameReader reader = null;
        try {
            log("begin read");
            log("begin read num" + isClosed());
            // One FrameReader survives across reads until its frame is full. A frame split over
            // reads is thus reassembled, and one read can yield several onMessage calls.
            while ((len = in.read(rcvBuf)) != -1) {
                ByteBuffer buf = ByteBuffer.wrap(rcvBuf, 0, len);
                log("read " + buf.toString());
                if (reader == null)
                    reader = new FrameReader();
                while (buf.hasRemaining()) {
                    // A negative result means the header's length was 16 or less, so the
                    // connection is reported as malformed and closed.
                    if (reader.put(buf.get()) < 0) {
                        log(" frame format error");
                        this.onError(ERROR_MSG_FORMAT_ERROR);
                        this.close(true);
                        return;
                    }
                    if (reader.isFull()) {
                        this.onMessage(ByteBuffer.wrap(reader.getContent(this.wrapper)));
                        reader = new FrameReader();
                    }
                }
            }
            log(" end while");
            // A return of -1 means the peer ended the stream; close unless a close is already
            // under way.
            if (!isClosed()) {
                this.close(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (!isClosed()) {
                log(" read rerror");
                this.onError(ERROR_CONNECT_FAILED);
            }
        }

    }

    /**
     * The frame is built on the caller's thread with the wrapper set at that moment, then queued
     * for the write thread.
     */
    public void send(byte[] data) {
        this.mOutQueue.add(ByteBuffer.wrap(this.wrapper.wrap(data)));
    }

    public void setCallback(WebSocketListener l) {
        this.listener = l;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public void setWrapper(FrameWrapper w) {
        this.wrapper = w;
    }

    public interface WebSocketListener {

        void onClose();

        void onConnect();

        void onError(int errorCode);

        void onMessage(ByteBuffer data);
    }

    /**
     * 负责从发送队列取出数据并写出
     */
    class WriteLoop implements Runnable {

        OutputStream output;

        public WriteLoop(OutputStream output) {
            super();
            this.output = output;

        }

        @Override
        public void run() {
            // take() blocks until a frame is queued. The interrupt from close() ends the loop
            // through InterruptedException, which is not reported as an error.
            Thread.currentThread().setName("WebsocketWriteThread");
            try {
                while (!Thread.interrupted()) {
                    ByteBuffer buf = mOutQueue.take();
                    this.output.write(buf.array());
                    this.output.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (!isClosed()) {
                    onError(ERROR_CONNECT_FAILED);
                    close(true);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * 包格式：16字节的头+负载
     * 0：4字节/包长度(包括头)，只读取低2字节
     * 4：4字节/标志位，bit0为压缩，bit1为加密
     * 8：4字节/0
     * 12：4字节/0
     * 16：n个字节/负载内容
     */
    static class FrameReader {
        byte[] payload;
        int payloadLength;
        final int headerLength = 16;
        int received = 0;
        int encryptedFlag = 0;
        int compressedFlag = 0;
        byte[] header = new byte[headerLength];

        /**
         * Reads bytes pos+2 and pos+3 as a big-endian unsigned value, so bytes 00 00 01 2C give
         * 300.
         */
        int readShort(byte[] data, int pos) {
            int value = (0xff & data[pos + 3]) | ((0xff & data[pos + 2]) << 8);
            byte second = data[pos + 1];
            byte first = data[pos];
            return value;
        }

        boolean isEncrypted() {
            return encryptedFlag != 0;
        }

        boolean isCompressed() {
            return compressedFlag != 0;

        }

        /**
         * Applies decode if the encrypted bit was set, then unzip if the compressed bit was set.
         * With neither bit set, the payload array itself is returned.
         */
        public byte[] getContent(FrameWrapper warp) {
            byte[] res = payload;
            if (isEncrypted()) {
                res = warp.decode(payload);
            }
            if (isCompressed()) {
                res = warp.unzip(res);
            }
            return res;
        }

        /**
         * received counts header plus payload bytes against the whole-frame length, so a length of
         * 20 is full after 16 header bytes plus 4 payload bytes.
         */
        public boolean isFull() {
            if (received <= headerLength) {
                return false;
            } else {
                return received >= payloadLength;
            }
        }

        /**
         * The byte arriving once 16 are stored triggers header parsing. The length must exceed 16,
         * or -1 is returned; flags come from bytes 6 and 7. The payload is sized before this byte
         * fills slot 0.
         */
        public int put(byte byt) {
            if (received < headerLength) {
                header[received] = byt;

            } else if (received == headerLength) {
                payloadLength = readShort(header, 0);
                if (payloadLength <= headerLength) {
                    return -1;
                }
                int pff = readShort(header, 4);
                compressedFlag = pff & 0x01;
                encryptedFlag = pff & 0x02;

                payload = new byte[payloadLength - headerLength];
                payload[0] = byt;
            } else {
                payload[received - headerLength] = byt;
            }

            received++;
            return 0;
        }

    }
}
