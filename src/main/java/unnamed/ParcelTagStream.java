/*
 * Reads and writes keyed entries in a Parcel. Each entry is laid out as a size int, a key int and
 * then its data, with the size counted from the entry's first int. Writing goes through beginKey,
 * which fills in the previous entry's size once the next entry begins. Reading goes through
 * seekKey, which hops from entry to entry by those sizes. Sub-streams share the parent's three
 * caches and start at the parcel's current position.
 */
package unnamed;

import android.os.Parcel;
import android.util.SparseIntArray;

public final class ParcelTagStream extends ParcelStream {
    public final SparseIntArray offsets = new SparseIntArray();
    /**
     * lastKey is the key whose size has not yet been patched; nextKey is the key of the entry
     * seekKey last read, or -1 before any.
     */
    public int lastKey = -1;
    public int nextKey = -1;
    public final Parcel parcel;
    public final int start;
    public final int end;
    public int position;
    public final String prefix;

    public ParcelTagStream(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ClassCacheMap(), new ClassCacheMap(), new ClassCacheMap());
    }

    public ParcelTagStream(Parcel parcel, int start, int end, String prefix, ClassCacheMap keyCache, ClassCacheMap valueCache, ClassCacheMap nameCache) {
        super(keyCache, valueCache, nameCache);
        this.parcel = parcel;
        this.start = start;
        this.end = end;
        this.position = start;
        this.prefix = prefix;
    }

    @Override
    public final ParcelTagStream createSubStream() {
        // If nothing has been read yet, position still equals start and the sub-stream runs to the
        // parent's end. Otherwise it ends where the next entry begins.
        int subEnd = this.position == this.start ? this.end : this.position;
        return new ParcelTagStream(this.parcel, this.parcel.dataPosition(), subEnd, this.prefix + "  ", this.keyCache, this.valueCache, this.nameCache);
    }

    @Override
    public final boolean seekKey(int key) {
        while (true) {
            int pos = this.position;
            int limit = this.end;
            int next = this.nextKey;
            if (pos >= limit) {
                return next == key;
            }
            if (next == key) {
                return true;
            }
            // Keys are compared as decimal strings, and the scan stops once the next key sorts
            // after the wanted one. For example, seeking 9 past key 10 keeps going, because "10"
            // sorts before "9".
            if (String.valueOf(next).compareTo(String.valueOf(key)) > 0) {
                return false;
            }
            parcel.setDataPosition(pos);
            int size = parcel.readInt();
            this.nextKey = parcel.readInt();
            // The size read at the entry's start is added to position, which then lands on the
            // next entry's size int.
            this.position += size;
        }
    }

    @Override
    public final void beginKey(int key) {
        int previous = this.lastKey;
        if (previous >= 0) {
            // Patch the size of the previous entry
            int offset = offsets.get(previous);
            int dataPosition = parcel.dataPosition();
            parcel.setDataPosition(offset);
            // Example: an entry begun at offset 100, with the parcel now at 140, gets size 40
            // written at 100. The write position then returns to 140.
            parcel.writeInt(dataPosition - offset);
            parcel.setDataPosition(dataPosition);
        }
        this.lastKey = key;
        offsets.put(key, parcel.dataPosition());
        // The size is written as 0 here and overwritten by the next beginKey.
        parcel.writeInt(0);
        parcel.writeInt(key);
    }
}
