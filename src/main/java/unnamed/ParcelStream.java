/*
 * A keyed stream over a Parcel, with caches shared by its sub-streams.
 */
package unnamed;

public abstract class ParcelStream {
    public final ClassCacheMap keyCache;
    public final ClassCacheMap valueCache;
    public final ClassCacheMap nameCache;

    public ParcelStream(ClassCacheMap keyCache, ClassCacheMap valueCache, ClassCacheMap nameCache) {
        this.keyCache = keyCache;
        this.valueCache = valueCache;
        this.nameCache = nameCache;
    }

    public abstract ParcelStream createSubStream();

    public abstract boolean seekKey(int key);

    public abstract void beginKey(int key);
}
