/*
 * Adapts an IterationSource to Iterable, handing out a new SourceIterator over the same source on
 * every iterator() call.
 */
package unnamed;

import java.util.Iterator;

public final class SequenceIterable implements Iterable {
    public final IterationSource source;

    public SequenceIterable(IterationSource source) {
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        return new SourceIterator(source);
    }
}
