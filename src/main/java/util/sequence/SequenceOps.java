/*
 * Static sequence operations: map is lazy, and toList drains a sequence eagerly.
 */
package util.sequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import la.n_2;

import xa.Function1;
import ya.Intrinsics;

abstract class SequenceOps extends SequenceRoot {
    public static ElementSequence map(ElementSequence _this, Function1 transform) {
        Intrinsics.f(_this, "<this>");
        Intrinsics.f(transform, "transform");
        // Nothing is transformed here; the function runs only as the returned sequence is
        // iterated.
        return new TransformingSequence(_this, transform);
    }

    public static List toList(ElementSequence _this) {
        Intrinsics.f(_this, "<this>");
        Iterator it = _this.iterator();
        // An empty source goes to n_2.e() and a single element to n_2.d(); only two or more
        // elements build an ArrayList.
        if (!it.hasNext()) {
            return n_2.e();
        }
        Object next = it.next();
        if (!it.hasNext()) {
            return n_2.d(next);
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(next);
        while (it.hasNext()) {
            arrayList.add(it.next());
        }
        return arrayList;
    }
}
