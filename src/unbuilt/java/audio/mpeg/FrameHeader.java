/*
 * Decodes one 32-bit MPEG audio frame header into public fields. parseHeader first checks the sync
 * bits and rejects reserved field values. It then derives layer, sample rate, samples per frame,
 * bitrate, frame size and channel count from bit fields and MpegTables lookups. Every rejection
 * happens before any field is written, so a false return leaves the previous values in place,
 * while a true return overwrites all seven fields.
 */
package audio.mpeg;

import java.io.Serializable;

public final class FrameHeader {
    public int version;
    public Serializable layer;
    public int frameSize;
    public int sampleRate;
    public int channelCount;
    public int bitrate;
    public int samplesPerFrame;

    /**
     * Parses a 32-bit MPEG audio header. Returns `false` for any
     * malformed sync / reserved / invalid combination.
     */
    public boolean parseHeader(int header) {
        // 1. Sync word — first 11 bits must all be 1
        if ((header & 0xFFE00000) != 0xFFE00000) return false;

        // 2. MPEG audio version. 1 is rejected.
        int version = (header >>> 19) & 3;
        if (version == 1) return false;

        // 3. Layer index. 0 is rejected.
        int layerIndex = (header >>> 17) & 3;
        if (layerIndex == 0) return false;

        // 4. Bitrate index. 0 and 15 are rejected.
        int bitrateIndex = (header >>> 12) & 15;
        if (bitrateIndex == 0 || bitrateIndex == 15) return false;

        // 5. Sample-rate index. 3 is rejected.
        int sampleRateIndex = (header >>> 10) & 3;
        if (sampleRateIndex == 3) return false;

        // 6. Resolve version → tables. The layer table is indexed in
        //    reverse order of the layer index.
        this.version = version;
        this.layer = MpegTables.layers[3 - layerIndex];
        int sampleRate = MpegTables.sampleRates[sampleRateIndex];
        // The sampleRates entry is used as is for version 3, halved for version 2 and quartered
        // for version 0 by integer division; for example, 44100 becomes 22050 or 11025.
        if (version == 2) sampleRate /= 2;
        else if (version == 0) sampleRate /= 4;
        this.sampleRate = sampleRate;

        // 7. Padding bit (bit 9).
        int padding = (header >>> 9) & 1;

        // 8. samplesPerFrame depends on layer + version.
        int samplesPerFrame;
        if (layerIndex == 3) {
            samplesPerFrame = 384;
        } else if (layerIndex == 1) {
            samplesPerFrame = (version == 3) ? 1152 : 576;
        } else if (layerIndex == 2) {
            samplesPerFrame = 1152;
        } else {
            // Not reached for any header that gets this far, because layerIndex 0 was rejected in
            // step 3 and the other three values are handled above.
            throw new IllegalArgumentException();
        }
        this.samplesPerFrame = samplesPerFrame;

        // 9. Frame size — three layer/version branches.
        int size;
        if (layerIndex == 3) {
            int bitrate = (version == 3)
                    ? MpegTables.bitratesV1L1[bitrateIndex - 1]
                    : MpegTables.bitratesV2L1[bitrateIndex - 1];
            this.bitrate = bitrate;
            // For layerIndex 3 the size is counted in 4-byte slots, so the padding bit adds 4
            // bytes; bitrate 32000 at 32000 Hz gives (12 + 1) * 4 = 52 with padding.
            size = (12 * bitrate / sampleRate + padding) * 4;
        } else {
            boolean isV1 = (version == 3);
            if (isV1) {
                int bitrate;
                if (layerIndex == 2) bitrate = MpegTables.bitratesV1L2[bitrateIndex - 1];
                else bitrate = MpegTables.bitratesV1L3[bitrateIndex - 1];
                this.bitrate = bitrate;
                size = 144 * bitrate / sampleRate + padding;
            } else {
                int bitrate = MpegTables.bitratesV2[bitrateIndex - 1];
                this.bitrate = bitrate;
                int coefficient = (layerIndex == 1) ? 72 : 144;
                // Integer division truncates before padding is added; coefficient 144, bitrate
                // 128000 and sampleRate 44100 give 417, or 418 when padding is set.
                size = coefficient * bitrate / sampleRate + padding;
            }
        }
        this.frameSize = size;

        // 10. Channel count. Mode 3 gives one channel, any other mode two.
        int mode = (header >>> 6) & 3;
        this.channelCount = (mode == 3) ? 1 : 2;

        return true;
    }
}
