// Stand-in for the ExoPlayer 2 API (com.google.android.exoplayer2.extractor) that player/ExoPlayer.java calls,
// which no registry here serves in that version. Reads only what the time-keeping player needs: skips an ID3v2
// tag, finds the first MPEG audio frame header (MPEG-1/2/2.5, Layers I-III) and takes the duration as
// audio bytes * 8000 / bitrate, counting the bytes by reading to the end when the source's length is unknown.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InterruptedIOException;

public final class DefaultExtractorsFactory implements ExtractorsFactory {

    private static final int MAX_SYNC_BYTES = 128 * 1024;

    // kbps by bitrate index 1..14
    private static final int[][] BITRATES = {
            {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}, // MPEG-1 Layer I
            {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},    // MPEG-1 Layer II
            {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},     // MPEG-1 Layer III
            {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},    // MPEG-2/2.5 Layer I
            {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};        // MPEG-2/2.5 Layer II, III

    @Override
    public long readDurationMs(DataSource source, long length) throws IOException {
        Reader reader = new Reader(source);
        byte[] head = new byte[10];
        int headLength = reader.read(head);
        long frameStart = 0;
        if (headLength == 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
            frameStart = 10 + ((head[6] & 0x7F) << 21 | (head[7] & 0x7F) << 14 | (head[8] & 0x7F) << 7 | (head[9] & 0x7F));
            if ((head[5] & 0x10) != 0) frameStart += 10; // footer
            reader.skip(frameStart - 10);
            headLength = 0;
        }
        int window = 0;
        int bitrate = -1;
        for (int i = 0; bitrate < 0; i++) {
            int b = i < headLength ? head[i] & 0xFF : reader.read();
            if (b < 0 || i >= MAX_SYNC_BYTES) throw new IOException("No MPEG audio frame header found");
            window = window << 8 | b;
            if (i >= 3) bitrate = bitrateKbps(window);
            if (bitrate > 0) frameStart += i - 3;
        }
        long audioBytes = length >= 0 ? length - frameStart : reader.count() - frameStart + reader.skipToEnd();
        return Math.max(0, audioBytes) * 8000 / (bitrate * 1000L);
    }

    // Bitrate in kbps of a 4-byte MPEG audio frame header, or -1 when it isn't one.
    private static int bitrateKbps(int header) {
        if ((header & 0xFFE00000) != 0xFFE00000) return -1;
        int version = header >>> 19 & 3; // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5
        int layer = header >>> 17 & 3;   // 3: Layer I, 2: Layer II, 1: Layer III
        int index = header >>> 12 & 15;
        int sampleRate = header >>> 10 & 3;
        if (version == 1 || layer == 0 || index == 0 || index == 15 || sampleRate == 3) return -1;
        int table = version == 3 ? 3 - layer : layer == 3 ? 3 : 4;
        return BITRATES[table][index - 1];
    }

    // Buffered reading from the source, counting the bytes consumed; stops when the loading thread is interrupted.
    private static final class Reader {

        private final DataSource source;
        private final byte[] buffer = new byte[8192];
        private int position;
        private int limit;
        private long consumed;

        Reader(DataSource source) {
            this.source = source;
        }

        long count() {
            return consumed - (limit - position);
        }

        int read() throws IOException {
            return position < limit || fill() ? buffer[position++] & 0xFF : -1;
        }

        int read(byte[] target) throws IOException {
            int n = 0;
            while (n < target.length && (position < limit || fill())) {
                int chunk = Math.min(target.length - n, limit - position);
                System.arraycopy(buffer, position, target, n, chunk);
                position += chunk;
                n += chunk;
            }
            return n;
        }

        void skip(long bytes) throws IOException {
            while (bytes > 0 && (position < limit || fill())) {
                int chunk = (int) Math.min(bytes, limit - position);
                position += chunk;
                bytes -= chunk;
            }
        }

        // Reads to the end; returns the number of bytes that were left.
        long skipToEnd() throws IOException {
            long left = limit - position;
            while (fill()) left += limit;
            position = limit;
            return left;
        }

        private boolean fill() throws IOException {
            if (Thread.interrupted()) throw new InterruptedIOException("Loading cancelled");
            int n;
            do {
                n = source.read(buffer, 0, buffer.length);
            } while (n == 0);
            if (n < 0) return false;
            position = 0;
            limit = n;
            consumed += n;
            return true;
        }
    }
}
