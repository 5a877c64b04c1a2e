/*
 * Wraps the byte array returned by the owner's getDecodedBytes and edits single bits in it.
 * assignBit and applyFlag write the whole array back through storeEncodedBytes after each change.
 * setBit and clearBit alone leave the store as it was until flush is called.
 */
package unnamed;

import java.nio.ByteBuffer;

public class BitBuffer {
    public final byte[] bits;
    public final InstallIdStore owner;

    public BitBuffer(InstallIdStore owner) {
        this.owner = owner;
        this.bits = owner.getDecodedBytes();
    }

    /**
     * ByteBuffer.wrap shares the array, so the view shows later bit edits but cannot write them.
     */
    public ByteBuffer toReadOnlyBuffer() {
        return ByteBuffer.wrap(this.bits).asReadOnlyBuffer();
    }

    public final void setBit(int byteIndex, int bitIndex) {
        byte[] bytes = this.bits;
        bytes[byteIndex] = (byte) ((1 << bitIndex) | bytes[byteIndex]);
    }

    public final void clearBit(int byteIndex, int bitIndex) {
        byte[] bytes = this.bits;
        bytes[byteIndex] = (byte) ((~(1 << bitIndex)) & bytes[byteIndex]);
    }

    public final void assignBit(int byteIndex, int bitIndex, boolean value) {
        if (value) {
            setBit(byteIndex, bitIndex);
        } else {
            clearBit(byteIndex, bitIndex);
        }
        flush();
    }

    public final void flush() {
        this.owner.storeEncodedBytes(this.bits);
    }

    public void applyFlag(PrefKeys.Flag flag, boolean value) {
        assignBit(flag.index, flag.bit, value);
    }
}
