/*
 * Walks an IterationSource from its start.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class SourceIterator implements Iterator {
    public final IterationSource source;
    /**
     * Starts at 0 and only grows; count is read again on each hasNext, so a source that grows or
     * shrinks changes where iteration ends.
     */
    private int index;

    public SourceIterator(IterationSource source) {
        this.source = source;
    }

    @Override
    public boolean hasNext() {
        return index < source.count();
    }

    @Override
    public Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        return source.get(index++);
    }
}
