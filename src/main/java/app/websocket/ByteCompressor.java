package app.websocket;

/**
 * The compression step a FrameWrapper may be given beside its codec; FrameWrapper keeps none, so
 * frames go uncompressed.
 */
public interface ByteCompressor {
}
