/*
 * Produces debug text for accessibility events and nodes, and searches the node tree for a node
 * accepted by a NodeFilter. findAncestor walks upward through at most maxGeneration parents and
 * returns the first match. If none matches, it hands the topmost node reached to findDescendant
 * for a depth-first pre-order search of that subtree.
 */
package accessibility;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import java.util.List;

import util.NodeFilter;

public abstract class AccessibilityUtils {

    /**
     * The result looks like "pkg/class, type: TYPE_VIEW_CLICKED, text: [OK]", and the text part is
     * omitted when the list is null or empty.
     */
    public static String describeEvent(AccessibilityEvent event) {
        List text = event.getText();

        String str = "";
        if (text != null && !text.isEmpty()) {
            str = ", text: " + text;
        }

        return event.getPackageName() + "/" + event.getClassName() +
                ", type: " + AccessibilityEvent.eventTypeToString(event.getEventType()) + str;
    }

    /**
     * node must be non-null. The start node itself is not tested on the way up, but it can still
     * match in the fallback search because it lies inside the searched subtree. Example: with
     * maxGeneration 2, the parent and grandparent are tested; if neither matches, the
     * grandparent's whole subtree is searched. A negative limit means unbounded, and 0 or a
     * parentless node searches the node's own subtree.
     */
    public static AccessibilityNodeInfo findAncestor(final AccessibilityNodeInfo node, int maxGeneration, NodeFilter filter) {

        if (maxGeneration < 0) {
            maxGeneration = Integer.MAX_VALUE;
        }

        AccessibilityNodeInfo result = node;
        while (result.getParent() != null && maxGeneration > 0) {

            AccessibilityNodeInfo parent = result.getParent();
            maxGeneration--;

            if (filter.apply(parent)) {
                result = parent;
                return result;
            }
            result = parent;
        }

        // no matching ancestor: search the subtree of the topmost node reached
        return findDescendant(result, filter);
    }

    /**
     * A null node yields a fixed marker. Otherwise the text reads
     * "AccessibilityNodeInfo(viewId,childCount){package,class - text(left,top,right,bottom)"
     * followed by optional parts and a closing brace. The view id and its comma are dropped when
     * the id is null.
     */
    public static String describeNode(AccessibilityNodeInfo node) {

        if (node == null) {
            return "tNaull";
        }

        Rect outBounds = new Rect();
        node.getBoundsInScreen(outBounds);

        String viewId = node.getViewIdResourceName() == null ? "" : node.getViewIdResourceName() + ",";
        String result = "AccessibilityNodeInfo(" + viewId + node.getChildCount() + "){" + node.getPackageName() + "," + node.getClassName() + " - " + node.getText() + "(" + outBounds.left + "," + outBounds.top + "," + outBounds.right + "," + outBounds.bottom + ")";

        if (node.getContentDescription() != null) {
            result += "; Description: " + node.getContentDescription();
        }

        // getStateDescription exists only from Android 11, and the short-circuiting && keeps older
        // devices from calling it.
        if (CyviFenApplication.isAndroid11OrLater && node.getStateDescription() != null) {
            result += "; Description: " + node.getContentDescription();
        }

        if (node.isCheckable()) {
            result += "; checked: " + node.isChecked();
        }

        if (node.isFocusable()) {
            result += "; focused: " + node.isFocused();
        }

        if (node.isClickable()) {
            result += "; isClickable";
        }
        result += "}";

        return result;
    }

    /**
     * Checks the node before its children and visits the children in index order, returning the
     * first match. A null child returns null, so the search moves on to the next sibling.
     * Recursion depth equals the depth of the tree.
     */
    private static AccessibilityNodeInfo findDescendant(final AccessibilityNodeInfo node, NodeFilter filter) {

        if (node == null) {
            return null;
        }
        AccessibilityNodeInfo parent = node;

        if (filter.apply(parent)) {
            return parent;
        } else {
            int numOfChild = parent.getChildCount();
            AccessibilityNodeInfo result = null;
            for (int i = 0; i < numOfChild; i++) {
                AccessibilityNodeInfo child = parent.getChild(i);
                result = findDescendant(child, filter);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }
}
