/*
 * Copies content behind a Uri into a local file, and re-encodes the first audio track of a file as
 * AAC-LC at 64 kbit/s in an MPEG-4 file. The conversion runs one loop with three stages: extractor
 * samples go into the decoder, decoded PCM is copied into encoder input buffers, and encoded
 * output goes to the muxer. Each dequeue waits a short timeout, so a stage with nothing ready does
 * not hold up the others. A decoded buffer larger than a free encoder buffer is split over several
 * passes, with the pending variables holding what is left. The extractor, the codecs and the muxer
 * are released on every exit.
 */
package audio.convert;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Copies an imported audio file in and converts it to AAC in an m4a (MPEG-4) container.
 */
public class AudioConverter {

    /**
     * Wait for each dequeue call, in microseconds: 10 ms.
     */
    private static final long TIMEOUT_US = 10000;

    public static void createFileFromUri(Context context, Uri uri, File dest) throws IOException {
        // Copies in 8 KB chunks until read returns -1; try-with-resources closes both streams even
        // when a read or write throws.
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** Decodes the first audio track of src and encodes it as AAC into dest; false on failure. */
    public static boolean convertAudioToM4a(File src, File dest) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(src.getAbsolutePath());
            int track = -1;
            MediaFormat input = null;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                // The first track whose MIME type starts with "audio/" is used and the search
                // stops; tracks after it are never looked at.
                if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    track = i;
                    input = format;
                    break;
                }
            }
            if (track < 0) {
                return false;
            }
            extractor.selectTrack(track);
            // The output keeps the input's sample rate and channel count, so no resampling or
            // channel mixing happens.
            int sampleRate = input.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = input.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            MediaFormat output = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
            output.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            output.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            decoder = MediaCodec.createDecoderByType(input.getString(MediaFormat.KEY_MIME));
            decoder.configure(input, null, null, 0);
            decoder.start();
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            encoder.configure(output, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            muxer = new MediaMuxer(dest.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean decodeDone = false;
            int muxTrack = -1;
            int pendingOut = -1;
            int pendingOffset = 0;
            int pendingSize = 0;
            long pendingTime = 0;
            int pendingFlags = 0;
            while (true) {
                if (!inputDone) {
                    // At most one compressed sample is fed per pass, and only when the decoder has
                    // a free input buffer within the timeout.
                    int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                        // A negative size means the extractor has no more samples; an empty buffer
                        // flagged end of stream makes the decoder flush what it still holds.
                        if (size < 0) {
                            decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                if (!decodeDone) {
                    // A new decoder output is taken only after the last one has been fully passed
                    // to the encoder. Its offset, size, time and flags are copied out because info
                    // is reused for encoder output further down.
                    if (pendingOut < 0) {
                        int out = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                        if (out >= 0) {
                            pendingOut = out;
                            pendingOffset = info.offset;
                            pendingSize = info.size;
                            pendingTime = info.presentationTimeUs;
                            pendingFlags = info.flags;
                        }
                    }
                    if (pendingOut >= 0) {
                        ByteBuffer pcm = decoder.getOutputBuffer(pendingOut);
                        int in = encoder.dequeueInputBuffer(TIMEOUT_US);
                        if (in >= 0) {
                            ByteBuffer target = encoder.getInputBuffer(in);
                            // Copies no more than the encoder buffer can take. With 8192 bytes
                            // pending and 4096 free, the limit becomes offset + 4096, and the
                            // other 4096 bytes stay pending for the next pass.
                            pcm.limit(pendingOffset + Math.min(pendingSize, target.remaining()));
                            pcm.position(pendingOffset);
                            int size = pcm.remaining();
                            target.put(pcm);
                            pendingOffset += size;
                            pendingSize -= size;
                            // End of stream reaches the encoder only with the last piece of the
                            // decoder's final buffer, so no PCM is cut off.
                            boolean end = pendingSize == 0
                                    && (pendingFlags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                            encoder.queueInputBuffer(in, 0, size, pendingTime,
                                    end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                            // Moves the timestamp forward by the playing time of the bytes just
                            // sent, taking 2 bytes per sample. 4096 bytes of stereo at 44100 Hz
                            // gives 4096 * 1000000 / (2 * 2 * 44100) = 23219 µs.
                            pendingTime += size * 1000000L / (2L * channels * sampleRate);
                            decodeDone = end;
                            if (pendingSize == 0) {
                                // The decoder buffer goes back only once it is empty; false means
                                // it is not rendered to a surface.
                                decoder.releaseOutputBuffer(pendingOut, false);
                                pendingOut = -1;
                            }
                        }
                    }
                }
                int out = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                // The muxer can add its track and start only after the encoder reports its output
                // format, so output that comes before this is never written.
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    muxTrack = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                } else if (out >= 0) {
                    // Codec config buffers are skipped because the track format already carries
                    // that data; empty buffers hold no audio.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && muxTrack >= 0) {
                        muxer.writeSampleData(muxTrack, encoder.getOutputBuffer(out), info);
                    }
                    encoder.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // The encoder's end of stream ends the loop. The result is true only if
                        // the muxer track was ever added.
                        return muxTrack >= 0;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            extractor.release();
            if (decoder != null) {
                decoder.release();
            }
            if (encoder != null) {
                encoder.release();
            }
            if (muxer != null) {
                try {
                    // MediaMuxer.stop throws if the muxer never started. It is caught, so release
                    // still runs.
                    muxer.stop();
                } catch (Exception ignored) {
                }
                muxer.release();
            }
        }
    }
}
