/*
 * Turns an Iterator into an ElementSequence. asSequence wraps the iterator so every iterator()
 * call returns that same instance, then passes the wrapper through constrainOnce.
 */
package util.sequence;

import java.util.Iterator;

import ya.Intrinsics;

abstract class SequenceBuilders extends DeviceInfo {
    public static ElementSequence asSequence(final Iterator iterator) {
        Intrinsics.f(iterator, "<this>");
        return constrainOnce(new ElementSequence() {
            @Override
            public Iterator iterator() {
                return iterator;
            }
        });
    }

    public static final ElementSequence constrainOnce(ElementSequence _this) {
        Intrinsics.f(_this, "<this>");
        // A sequence that is already a ConstrainedSequence is returned as is, so wrappers never
        // nest.
        return !(_this instanceof ConstrainedSequence) ? new ConstrainedSequence(_this) : _this;
    }
}
