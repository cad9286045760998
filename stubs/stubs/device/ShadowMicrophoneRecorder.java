/*
 * Stand-in for the device's microphone and audio encoder: Robolectric's MediaRecorder writes no
 * file and its AudioRecord hands back samples at once. Robolectric uses this shadow (listed in
 * robolectric.properties) so a recording runs on the wall clock like a real one: while it records,
 * the microphone delivers quiet room noise at 32 kHz as fast as real time lets it, and when the
 * recorder stops (or is released while still recording, which finalizes the file on a device) it
 * writes an MPEG-4 audio file (M4A) of the recorded length, pauses left out, at the bit rate asked
 * for.
 */
package stubs.device;

import android.media.MediaRecorder;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowMicrophoneRecorder extends ShadowMediaRecorder {

    /** The microphone: blocking reads wait as long as the samples take to arrive. */
    private static final ShadowAudioRecord.AudioRecordSource ROOM = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            if (isBlocking) {
                try {
                    Thread.sleep(sizeInShorts * 1000L / 32000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            for (int i = 0; i < sizeInShorts; i++) {
                audioData[offsetInShorts + i] = (short) ((i * 7919) % 41 - 20);
            }
            return sizeInShorts;
        }
    };

    private String path;
    private int bitRate = 16000;
    private long startedAt;
    private long pausedAt;
    private long pausedFor;
    private boolean written = true;

    @Implementation
    @Override
    protected void setOutputFile(String path) {
        super.setOutputFile(path);
        this.path = path;
    }

    @Implementation
    @Override
    protected void setAudioEncodingBitRate(int bitRate) {
        super.setAudioEncodingBitRate(bitRate);
        this.bitRate = bitRate;
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        ShadowAudioRecord.setSource(ROOM);
        startedAt = System.currentTimeMillis();
        pausedAt = 0;
        pausedFor = 0;
        written = false;
    }

    @Implementation
    protected void pause() {
        if (pausedAt == 0) {
            pausedAt = System.currentTimeMillis();
        }
    }

    @Implementation
    protected void resume() {
        if (pausedAt != 0) {
            pausedFor += System.currentTimeMillis() - pausedAt;
            pausedAt = 0;
        }
    }

    @Implementation
    @Override
    protected void stop() {
        finish();
        super.stop();
    }

    @Implementation
    @Override
    protected void release() {
        finish();
        super.release();
    }

    private void finish() {
        if (written || path == null) {
            return;
        }
        written = true;
        long end = pausedAt != 0 ? pausedAt : System.currentTimeMillis();
        try {
            writeM4a(path, end - startedAt - pausedFor, bitRate, "");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An M4A file: the 'ftyp' box, the movie header ('mvhd', in milliseconds) with the comment tag
     * ('©cmt') when there is text, and the sound data ('mdat') at the given bit rate.
     */
    public static void writeM4a(String path, long millis, int bitRate, String comment) throws IOException {
        byte[] text = comment.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        int tag = text.length == 0 ? 0 : 8 + 12 + 8 + 8 + 16 + text.length;
        long samples = millis * (bitRate / 8) / 1000;
        try (DataOutputStream d = new DataOutputStream(new java.io.BufferedOutputStream(new FileOutputStream(path)))) {
            d.writeInt(16); d.writeBytes("ftypM4A "); d.writeInt(0);
            d.writeInt(8 + 108 + tag); d.writeBytes("moov");
            d.writeInt(108); d.writeBytes("mvhd"); d.writeInt(0); d.writeInt(0); d.writeInt(0);
            d.writeInt(1000); d.writeInt((int) millis); d.writeInt(0x00010000); d.writeShort(0x0100);
            d.write(new byte[10]);
            for (int m : new int[]{0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000}) {
                d.writeInt(m);
            }
            d.write(new byte[24]); d.writeInt(2);
            if (tag > 0) {
                d.writeInt(tag); d.writeBytes("udta");
                d.writeInt(tag - 8); d.writeBytes("meta"); d.writeInt(0);
                d.writeInt(tag - 20); d.writeBytes("ilst");
                d.writeInt(tag - 28); d.write(new byte[]{(byte) 0xa9, 'c', 'm', 't'});
                d.writeInt(16 + text.length); d.writeBytes("data"); d.writeInt(1); d.writeInt(0); d.write(text);
            }
            d.writeInt((int) (8 + samples)); d.writeBytes("mdat");
            for (long i = 0; i < samples; i++) {
                d.write((int) ((i * 31) & 0x0f));
            }
        }
    }
}
