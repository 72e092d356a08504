/*
 * Narrows contains and remove of the Kotlin mutable set to Map.Entry elements: any other element
 * gives false, and entries go to the containsEntry and removeEntry hooks that subclasses supply.
 * Both overrides are final, so subclasses can change only the hooks.
 */
package util.entries;

import java.util.Map;

import kotlin.collections.AbstractMutableSet;

public abstract class AbstractEntrySet extends AbstractMutableSet {

    @Override
    public final boolean contains(Object element) {
        if (!(element instanceof Map.Entry))
            return false;
        return containsElement((Map.Entry) element);
    }

    public final boolean containsElement(Map.Entry element) {
        return containsEntry(element);
    }

    @Override
    public final boolean remove(Object element) {
        if (!(element instanceof Map.Entry))
            return false;
        return removeEntry((Map.Entry) element);
    }

    public abstract boolean containsEntry(Map.Entry element);

    public abstract boolean removeEntry(Map.Entry element);
}
