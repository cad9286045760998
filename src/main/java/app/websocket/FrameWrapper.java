/*
 * Builds outgoing frames of a 16-byte header plus payload, encoding the payload with the optional
 * ByteCodec, and applies that codec's decode to incoming payloads.
 */
package app.websocket;

import com.pelrofen.camcard.enterprise.util.FileUtil;

public class FrameWrapper {
    ByteCodec codec;

    public FrameWrapper(ByteCodec byteCodec, ByteCompressor compressor) {
        this.codec = byteCodec;
    }

    public byte[] decode(byte[] data) {
        ByteCodec byteCodec = this.codec;
        // With no codec, data passes through unchanged.
        return byteCodec != null ? byteCodec.decode(data) : data;
    }

    @Deprecated
    public byte[] unwrap(boolean encrypted, boolean compressed, byte[] data) {
        if (encrypted) {
            data = this.decode(data);
        }
        if (compressed) {
            data = this.unzip(data);
        }
        return data;
    }

    public byte[] unzip(byte[] data) {
        return data;
    }

    public byte[] wrap(byte[] data) {
        int flags;
        int frameLength;
        // With a codec the encoded bytes are framed and flags is 2, the bit FrameReader treats as
        // encrypted; otherwise flags is 0. A 10-byte payload without a codec gives a 26-byte frame
        // whose first word is 26.
        ByteCodec byteCodec = this.codec;
        if (byteCodec != null) {
            data = byteCodec.encode(data);
            frameLength = data.length + 16;
            flags = 2;
        } else {
            flags = 0;
            frameLength = data.length + 16;
        }
        byte[] frame = new byte[frameLength];
        FileUtil.copyBytes(frame, 0, FileUtil.intToBytes(data.length + 16), 4);
        FileUtil.copyBytes(frame, 4, FileUtil.intToBytes(flags), 4);
        byte[] zero = FileUtil.intToBytes(0);
        FileUtil.copyBytes(frame, 8, zero, 4);
        FileUtil.copyBytes(frame, 12, zero, 4);
        FileUtil.copyBytes(frame, 16, data, data.length);
        return frame;
    }
}
