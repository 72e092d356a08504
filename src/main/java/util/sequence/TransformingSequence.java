/*
 * A lazy, read-only view that applies a transformer to each element of a source sequence. Each
 * iterator() call takes a fresh iterator from the source, and each next() passes one source
 * element through the transformer. So results are computed on demand, recomputed on every pass and
 * never cached. Removal through the iterator is refused.
 */
package util.sequence;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class TransformingSequence implements ElementSequence {
    private final ElementSequence source;
    private final Function1 transformer;

    public TransformingSequence(ElementSequence sequence, Function1 transformer) {
        Intrinsics.checkNotNullParameter(sequence, "sequence");
        Intrinsics.checkNotNullParameter(transformer, "transformer");
        this.source = sequence;
        this.transformer = transformer;
    }

    /**
     * Static accessors through which the anonymous iterator reads the enclosing instance's fields.
     */
    public static final ElementSequence getSource(TransformingSequence transformingSequence) {
        return transformingSequence.source;
    }

    public static final Function1 getTransformer(TransformingSequence transformingSequence) {
        return transformingSequence.transformer;
    }


    @Override
    public Iterator iterator() {
        return new Iterator() {
            private final Iterator sourceIterator;

            {
                // Taken once per iterator() call, so independent iterators advance independently
                // unless the source itself hands out one shared iterator.
                this.sourceIterator = TransformingSequence.getSource(TransformingSequence.this).iterator();
            }

            @Override // java.util.Iterator
            public boolean hasNext() {
                return this.sourceIterator.hasNext();
            }

            @Override // java.util.Iterator
            public Object next() {
                // The transformer runs again on every call; for example, two passes over three
                // elements make six invocations.
                return TransformingSequence.getTransformer(TransformingSequence.this).invoke(this.sourceIterator.next());
            }

            @Override // java.util.Iterator
            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        };
    }
}
