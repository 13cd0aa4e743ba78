/*
 * Keeps a fixed-size set of bits packed 32 to an int, with bit n in word n >> 5 at position n &
 * 31. size is the bit count, and bits holds (size - 1) / 32 + 1 words. setSize resizes the array
 * while keeping its existing words. Single-bit access, the bulk operations and stream load and
 * save all work on the bits array directly, without checking indexes against size.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class IntBitSet {

    public int[] bits;
    public int size;

    public IntBitSet(final int n) {
        this.size = 0;
        this.bits = null;
        this.setSize(n);
    }

    /**
     * Lists the words from the highest index down, each formatted by FixedMath.format and followed
     * by a space. The result is empty when bits is null.
     */
    public String toString() {
        String string = new String();
        if (this.bits != null) {
            for (int i = this.bits.length - 1; i >= 0; --i) {
                string =  string.concat(FixedMath.format(this.bits[i]));
                string = string.concat(" ");
            }
        }
        return string;
    }

    /**
     * Example: 33 bits need 2 words, 64 bits still need 2, and 65 need 3. Growing keeps the old
     * words and zero-fills the new ones; shrinking keeps the leading words. A call with the
     * current size leaves the array untouched.
     */
    public void setSize(final int size) {
        if (this.size != size) {
            this.size = size;
            int length = 0;
            if (size > 0) {
                length = (size - 1) / 32 + 1;
            }
            else {
                length = 0;
                this.bits = null;
            }
            if (length > 0) {
                final int[] grown = new int[length];
                length = ((length < ((this.bits != null) ? this.bits.length : 0)) ? length : ((this.bits != null) ? this.bits.length : 0));
                for (int i = 0; i < length; i++) {
                    grown[i] = this.bits[i];
                }
                this.bits = grown;
            }
        }
    }

    public void clearAll() {
        for (int i = 0; i < this.bits.length; ++i) {
            this.bits[i] = 0;
        }
    }

    public void setBit(final int n) {
        this.bits[n >> 5] |= 1 << (n & 0x1F);
    }

    public boolean getBit(final int n) {
        if ((this.bits[n >> 5] & 1 << (n & 0x1F)) != 0x0) {
            return true;
        }
        return false;
    }

    public void clearBit(final int n) {
        this.bits[n >> 5] &= ~(1 << (n & 0x1F));
    }

    /**
     * Copies array word for word from index 0, so array must be no longer than bits.
     */
    public void copyFrom(final int[] array) {
        for (int i = 0; i < array.length; ++i) {
            this.bits[i] = array[i];
        }
    }

    public boolean any() {
        for (int i = 0; i < this.bits.length; ++i) {
            if (this.bits[i] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans bit by bit from n up to size - 1 and returns the first set bit, or -1 when none is set
     * in that range.
     */
    public int nextSetBit(final int n) {
        for (int i = n; i < this.size; ++i) {
            if (this.getBit(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The argument must have at least as many words as this set.
     */
    public void andWith(final IntBitSet set) {
        final int[] other = set.bits;
        for (int i = 0; i < this.bits.length; ++i) {
            this.bits[i] &= other[i];
        }
    }

    private void xorWith(final IntBitSet set) {
        final int[] other = set.bits;
        for (int i = 0; i < this.bits.length; ++i) {
            this.bits[i] ^= other[i];
        }
    }

    /**
     * Computes (a ^ b) & b, which equals ~a & b: afterwards this set holds the bits set in the
     * argument but not previously set here. Example: a = 1100 and b = 1010 give 0010.
     */
    public void xorThenAnd(final IntBitSet set) {
        this.xorWith(set);
        this.andWith(set);
    }

    /**
     * Reads the format that save writes: the bit count, then one int per word. setSize runs first
     * so the array length matches the stored count.
     */
    public void load(final DataInputStream dataInputStream) throws IOException {
        this.setSize(dataInputStream.readInt());
        for (int i = 0; i < this.bits.length; ++i) {
            this.bits[i] = dataInputStream.readInt();
        }
    }

    public void save(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(this.size);
        for (int i = 0; i < this.bits.length; ++i) {
            dataOutputStream.writeInt(this.bits[i]);
        }
    }
}
