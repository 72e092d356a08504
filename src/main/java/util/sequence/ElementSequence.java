/*
 * Anything that can hand out a raw Iterator over its elements.
 */
package util.sequence;

import java.util.Iterator;

public interface ElementSequence {
    Iterator iterator();
}
