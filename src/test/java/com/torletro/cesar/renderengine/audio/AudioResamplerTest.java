/*
 * Checks AudioResampler converting 16-bit stereo at 44.1 kHz to 16-bit mono at 22.05 kHz. One test
 * checks the length and pitch of the output. The other checks that feeding input in uneven pieces
 * gives the same bytes as feeding it whole. Each resampler is set up with its in and out formats,
 * then init, run, and finally release.
 */
package com.torletro.cesar.renderengine.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioResamplerTest {
    private static final int TONE_HZ = 441;

    /** 1 s of a 441 Hz tone, 44.1 kHz, 16-bit stereo. */
    private static byte[] tone() {
        // 44100 frames × 2 channels × 2 bytes = 176400 bytes, in native byte order to match how
        // the output is read back.
        ByteBuffer pcm = ByteBuffer.allocate(44100 * 4).order(ByteOrder.nativeOrder());
        for (int i = 0; i < 44100; i++) {
            // 441 cycles in 44100 samples is one cycle per 100 samples, at amplitude 10000, the
            // same on both channels.
            short s = (short) (10000 * Math.sin(2 * Math.PI * TONE_HZ * i / 44100));
            pcm.putShort(s).putShort(s);
        }
        return pcm.array();
    }

    private static AudioResampler toMono22k() {
        AudioResampler r = new AudioResampler();
        r.setInFreq(44100);
        r.setInCh(2);
        r.setInByPS(2);
        r.setOutFreq(22050);
        r.setOutCh(1);
        r.setOutByPS(2);
        r.init();
        return r;
    }

    @Test
    public void oneSecondOfStereo44kBecomesHalfTheFramesInMono22kWithTheSameTone() {
        byte[] in = tone();
        AudioResampler r = toMono22k();
        // estimateOutputSize sizes the buffer; run returns how many bytes it actually wrote.
        byte[] out = new byte[r.estimateOutputSize(in.length)];
        int size = r.run(in, in.length, out);
        r.release();

        // Half the frames, one channel, two bytes each: 22050 × 1 × 2 = 44100 bytes.
        assertEquals(22050 * 2, size);
        ShortBuffer mono = ByteBuffer.wrap(out, 0, size).order(ByteOrder.nativeOrder()).asShortBuffer();
        int risingZeroCrossings = 0;
        for (int i = 1; i < mono.limit(); i++) {
            if (mono.get(i - 1) < 0 && mono.get(i) >= 0) risingZeroCrossings++;
        }
        // A 441 Hz tone crosses zero going up 441 times a second; ±1 allows for the edges of the
        // buffer.
        assertEquals(TONE_HZ, risingZeroCrossings, 1);
    }

    @Test
    public void aStreamFedInPiecesComesOutAsIfFedWhole() {
        byte[] in = tone();
        AudioResampler whole = toMono22k();
        byte[] expected = new byte[whole.estimateOutputSize(in.length)];
        expected = Arrays.copyOf(expected, whole.run(in, in.length, expected));
        whole.release();

        AudioResampler pieces = toMono22k();
        ByteBuffer out = ByteBuffer.allocate(expected.length);
        // 1001 frames (4004 bytes) per piece halve to 500.5 output frames, so the resampler must
        // carry state across calls. The last piece holds the 56 frames left over.
        for (int at = 0; at < in.length; at += 1001 * 4) { // an odd frame count: pieces end between outputs
            byte[] piece = Arrays.copyOfRange(in, at, Math.min(in.length, at + 1001 * 4));
            byte[] got = new byte[pieces.estimateOutputSize(piece.length)];
            out.put(got, 0, pieces.run(piece, piece.length, got));
        }
        pieces.release();
        // If the pieces produced more bytes than the whole, the put above would overflow. Fewer
        // bytes leave trailing zeros that fail this comparison.
        assertArrayEquals(expected, out.array());
    }
}
