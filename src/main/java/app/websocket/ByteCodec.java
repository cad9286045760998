package app.websocket;

/**
 * Byte transform that FrameWrapper applies to outgoing (encode) and incoming (decode) payloads.
 */
public interface ByteCodec {
    byte[] decode(byte[] data);

    byte[] encode(byte[] data);
}
