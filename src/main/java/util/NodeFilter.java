package util;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * A test on an accessibility node, used when searching the node tree for a matching ancestor or
 * descendant.
 */
public interface NodeFilter {
    boolean apply(AccessibilityNodeInfo node);
}
