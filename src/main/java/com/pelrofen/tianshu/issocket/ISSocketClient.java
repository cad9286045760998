/*
 * Runs a TCP client on two threads: connect starts a read thread that opens the socket, optionally
 * through a proxy, then starts a write thread that drains mOutQueue. send wraps each payload with
 * the shared Wrapper on the caller's thread and queues it, so frames go out in queue order. The
 * read loop feeds every received byte into a Draft that rebuilds frames across reads, unwraps each
 * complete one with the same Wrapper and passes it to onMessage. Events go to the optional
 * Callback, and the volatile sockeClosed flag tells the threads that close() was requested.
 */
package com.pelrofen.tianshu.issocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A plain socket client that sends messages wrapped by a <var>Wrapper</var>
 * (16 byte header, optionally zipped and encrypted) and reports received
 * messages and errors through a <var>Callback</var>.
 * 
 */
public class ISSocketClient implements Runnable
{
	public static boolean DEBUG = true;
	/**
	 * Size of the read buffer; it also caps the first content array a Draft allocates, so larger
	 * frames grow from that size.
	 */
	public static int RCVBUF = 16384;
	public static final int ERROR_CONNECT_FAILED = -1;
	public static final int ERROR_READ_FAILED = -2;
	public static final int ERROR_MSG_FORMAT_ERROR = -3;

	private String host;
	private int port;
	private Proxy mProxy = Proxy.NO_PROXY;
	/**
	 * Written by the thread close() starts and read by the read thread, hence volatile; once true,
	 * read failures are no longer reported as errors.
	 */
	private volatile boolean sockeClosed = false;
	private Callback mCallback;

	/**
	 * The default has neither zipper nor cryptor, so frames go out with flag 0 and flagged
	 * incoming frames pass through unchanged.
	 */
	Wrapper mWrapper = new Wrapper(null, null);
	Socket mSocket;
	Thread mReadThread;
	Thread mWriteThread;

	/**
	 * Unbounded, so send never blocks; frames queued before the write thread starts wait here and
	 * go out once it runs.
	 */
	public BlockingQueue<ByteBuffer> mOutQueue;
	
	public static void main(String [] args){
		ISSocketClient test = new ISSocketClient("127.0.0.1", 8080);
		test.connect();
		test.send(("Hello World!").getBytes());
	}
	
	public ISSocketClient(String host, int port)
	{
		this.host = host;
		this.port = port;
		mOutQueue = new LinkedBlockingQueue<ByteBuffer>();
	}

    public void setProxy(Proxy p) {
        mProxy = p;
    }

    public void setCallback(Callback c) {
        mCallback = c;
    }

    public void setWrapper(Wrapper wrapper) {
    	mWrapper = wrapper;
    }

    /**
     * The mReadThread check makes a second call throw instead of opening another socket.
     */
    public void connect() {
       if( mReadThread != null )
          throw new IllegalStateException( "ISSocketClient objects are not reuseable" );
       mReadThread = new Thread( this );
       mReadThread.start();
    }

    public void send( byte[] data ) {
    	mOutQueue.add( ByteBuffer.wrap(mWrapper.wrap(data))); 
    }

   /**
    * Calls subclass' implementation of <var>onClose</var>.
    * 
    * @see #onClose
    */
    public void close(final boolean immediately) {
    	(new Thread(new Runnable() {
    		public void run(){
    	    	try {
    	    		// Set before closing the socket so the read thread treats the resulting read
    	    		// exception as a requested close and reports no error.
    	    		sockeClosed = true;

    	    		if(mWriteThread != null){
    	    			// The interrupt ends the write thread's blocking take() with
    	    			// InterruptedException.
    	    			mWriteThread.interrupt();
    	    		}
					if(mSocket != null){
						mSocket.close();
					}
					onClose();
				} catch (IOException e) {
					e.printStackTrace();
				}
    	    	
    		}
    	})).start();
    }

    public boolean isClosed(){
    	return sockeClosed;
    }
    
    class WriteThreadRunnable implements Runnable{

    	OutputStream outStream;
    	
		public WriteThreadRunnable(OutputStream outStream) {
			super();
			this.outStream = outStream;
		}

		@Override
		public void run() {
			Thread.currentThread().setName("WebsocketWriteThread");
			try{
				// Ends on interrupt, whether seen here or thrown from take(), or on the first
				// write failure; frames still queued are not sent.
				while(!Thread.interrupted()){
					ByteBuffer data = mOutQueue.take();
					outStream.write(data.array());
					outStream.flush();
				}
			} catch (IOException e) {
    			e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
    }
    
    public void run() {
        InputStream istream;
        OutputStream ostream;
        try {
            mSocket = new Socket( mProxy );
            // Connect times out after 6000 ms; a close() that ran during this blocking call is
            // honoured right after it returns.
            mSocket.connect( new InetSocketAddress( host, port ), 6000 );
            if (sockeClosed) {
                mSocket.close();
                return;
            }
            istream = mSocket.getInputStream();
            ostream = mSocket.getOutputStream();
			mWriteThread = new Thread(new WriteThreadRunnable(ostream));
			mWriteThread.start();
        }catch( IOException e) {
        	e.printStackTrace();
            // A failure caused by close() is silent; otherwise it is reported and onConnect is
            // never called.
            if (!isClosed())
                onError( ERROR_CONNECT_FAILED );
            return;
        }
        onConnect();

        byte[] rawbuffer = new byte[RCVBUF];
        // One Draft lives across reads, so a frame split over several read() calls keeps filling
        // it; it is replaced only after a frame completes.
        Draft draft = null;
        int readBytes;
        try {
        	debug("begin read");
        	debug("begin read num"+isClosed());
            while ( ( readBytes = istream.read( rawbuffer ) ) != -1 ) {
                ByteBuffer tmp = ByteBuffer.wrap( rawbuffer, 0, readBytes );
               
                debug("read "+tmp.toString());

                
                byte mono;
                
                if(draft == null){
                	draft = new Draft();
                }
                
                while(tmp.hasRemaining()){
               	 mono = tmp.get();
               	 // A negative result means the header declared a total length of 16 or less;
               	 // reading then stops after the error is reported.
               	 if(draft.put(mono) < 0){
               		 debug(" message format error");
               		 onError( ERROR_MSG_FORMAT_ERROR );
               		 return;
               	 }

               	 // Checked after every byte, so several frames in one read are each delivered in
               	 // order and the next byte starts a fresh header.
               	 if(draft.isFull()){
               		 onMessage(ByteBuffer.wrap(draft.getContent(mWrapper)));
               		 draft = new Draft();
               	 }
                }
            }
            debug(" end while");
            if(!isClosed()){
            	close(false);
            }
        } catch ( IOException e) {
        	e.printStackTrace();
        	// After close() the closed socket makes read throw, so only a failure nobody requested
        	// is reported.
        	if(!isClosed()){
        		debug(" read rerror");
        		onError( ERROR_CONNECT_FAILED );
        	}
        }
    }
   
   /**
    * called when a error occurred
    */
   public void onError( int error ) {
	   debug("onError "+error);
	   if( mCallback != null ) {
	      mCallback.onError( error );
	   }
   }


   /**
    * Notifies the callback that the socket connection has been established.
    */
   public void onConnect() {
	   debug("onConnect");
	   if( mCallback != null ) {
	      mCallback.onConnect();
	   }
   }
  
   /**
    * Callback for receiving messages
    * @param data the ByteBuffer received from the server 
    */
   public void onMessage( ByteBuffer data ) {
	   debug("onMessage:"+new String(data.array()));
	   if( mCallback != null ) {
	      mCallback.onMessage( data );
	   }
   }

   /**
    * Called after the socket connection has been closed.
    */
   public void onClose() {
	   debug("onClose");
	   if( mCallback != null ) {
	      mCallback.onClose();
	   }
   }

   
   /**
    * Methods run on the client's threads: onConnect, onMessage and onError on the read thread,
    * onClose on the thread close() starts.
    */
   public interface Callback {
      /**
       * Called after the socket connection has been established.
       */
      public void onConnect();

      /**
       * receiving
       * @param data the ByteBuffer received from the server 
       */
      public void onMessage( ByteBuffer data );

      /**
       * Called after the socket connection has been closed.
       */
      public void onClose();

      /**
       * called when socket exception happened
       */
      public void onError( int httpstatus );
   }
   
	/**
	 * Parses one frame: a 16-byte header whose first big-endian int is the total length including
	 * the header and whose second holds flags, bit 0 zipped and bit 1 encrypted, then the payload.
	 */
	static class Draft{
		byte[] headbuf;
		
		Draft(){
			headbuf = new byte[HEAD_SIZE];
		}
		final int HEAD_SIZE = 16;

		int index = 0;
		int contentSize;
		byte[] content;
		int flag_crypt = 0;
		int flat_zip = 0;
		
		boolean getHeader;
		public int put(byte mono){
			if(index < HEAD_SIZE){
				headbuf[index] = mono;
			}else if (index == HEAD_SIZE){
				//read header finish
				contentSize = byteToInt(headbuf, 0);
				// The header is parsed on the 17th byte, which is also the first payload byte;
				// e.g. total length 20 gives a 4-byte content array filled at indexes 16 to 19.
				int header_flag = byteToInt(headbuf, 4);
				flat_zip = header_flag & (int)Math.pow(2, 0);
				flag_crypt = header_flag & (int)Math.pow(2, 1);
				if(contentSize <= HEAD_SIZE){
					return -1;
				}
				// The first allocation is capped at RCVBUF so a large declared length reserves no
				// memory upfront.
				content = new byte[Math.max(1, Math.min(contentSize-HEAD_SIZE, RCVBUF))];
				content[0] = mono;
			}else{
				int pos = index-HEAD_SIZE;
				if(pos >= content.length){
					// Doubles in long arithmetic, never past the declared payload size; e.g.
					// payload 40000 grows 16384 to 32768, then to 40000.
					long grown = Math.max((long)content.length * 2, (long)pos + 1);
					content = Arrays.copyOf(content, (int)Math.min(grown, (long)(contentSize-HEAD_SIZE)));
				}
				content[pos] = mono;
			}
			
			index ++;
			return 0;
		}
		
		public boolean isFull(){
			// index > HEAD_SIZE keeps a frame from counting as full before its header sets
			// contentSize.
			return index > HEAD_SIZE && index >= contentSize;
		}
		
		/**
		 * Undoes Wrapper.wrap in reverse order: decrypt, then unzip, each only if its flag is set.
		 */
		public byte[] getContent(Wrapper wrapper){
			byte[] result;
			if(isEncrypted()){
				result = wrapper.decode(content);
			}else{
				result = content;
			}

			if(isZipped()){
				result = wrapper.unzip(result);
			}
			
			return result;
		}
		
		boolean isEncrypted(){
			return flag_crypt != 0;
		}
		
		boolean isZipped(){
			return flat_zip != 0;
		}
		
		int byteToInt(byte[] src, int offset) {
			return ((src[offset + 3] & 0xff) <<  0 ) |
				(	(src[offset + 2] & 0xff) <<  8)	|
				(	(src[offset + 1] & 0xff) <<  16) |
				(	(src[offset + 0] & 0xff) <<  24);
		}
		
		/**
		* 整型转换成4字节的byte数组
		*/
		byte[] intToByte( int n) {
			 byte[] b = new byte[4];
			 b[3] = (byte) (n  & 0xff);
			 b[2] = (byte) ((n >>  8) & 0xff);
			 b[1] = (byte) ((n >>  16) & 0xff);
			 b[0] = (byte) ((n >>  24) & 0xff);
			 return b;
		}
	}
	
	void debug(String s){
		if(DEBUG){
			System.out.println(s);
			
		}
	}
}
