/*
 * Exposes virtual accessibility nodes to the framework through a compat object. Subclasses
 * override createNodeInfo, performAction2 and findFocusInfo. A framework AccessibilityNodeProvider
 * bridge, held in provider, forwards the framework's queries to those methods. The bridge then
 * turns the compat results into framework objects. The bridge type is chosen once by API level
 * when the object is built.
 */
package ccc71.accessibility;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.List;

public class AccessibilityNodeProviderCompat {

    /**
     * This is a NodeProviderBridge or NodeProviderBridgeApi19 from the no-argument constructor,
     * null below Jelly Bean, or whatever the caller passes to the other constructor.
     */
    public final Object provider;

    public AccessibilityNodeProviderCompat() {
        // KitKat gets the subclass that also answers findFocus, Jelly Bean gets only the base
        // bridge, and older releases get no bridge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            provider = new NodeProviderBridgeApi19(this);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            provider = new NodeProviderBridge(this);
        } else {
            provider = null;
        }
    }

    public AccessibilityNodeProviderCompat(Object provider) {
        this.provider = provider;
    }

    /**
     * The base version has no virtual nodes, so the bridge reports null for every id until a
     * subclass overrides this.
     */
    public AccessibilityNodeInfoCompat createNodeInfo(int virtualViewId) {
        return null;
    }

    public boolean performAction2 (int virtualViewId, int action, Bundle arguments) {
        return false;
    }

    public AccessibilityNodeInfoCompat findFocusInfo(int focus) {
        return null;
    }

    static class NodeProviderBridge extends AccessibilityNodeProvider {

        final AccessibilityNodeProviderCompat owner;

        NodeProviderBridge(AccessibilityNodeProviderCompat owner) { this.owner = owner; }
        @Override
        public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
            // A null from the owner passes straight through as null, because it can't be
            // unwrapped.
            AccessibilityNodeInfoCompat nodeInfo = owner.createNodeInfo(virtualViewId);
            if (nodeInfo == null) {
                return null;
            }
            return nodeInfo.unwrap();
        }

        @Override
        public boolean performAction(int virtualViewId, int action, Bundle arguments) {
            return owner.performAction2(virtualViewId, action, arguments);
        }

        @Override
        public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text, int virtualViewId) {
            return null;
        }

    }

    static final class NodeProviderBridgeApi19 extends NodeProviderBridge {

        NodeProviderBridgeApi19(AccessibilityNodeProviderCompat owner) {
            super(owner);
        }

        @Override
        public AccessibilityNodeInfo findFocus(int focus) {
            AccessibilityNodeInfoCompat result = owner.findFocusInfo(focus);
            if (result == null) {
                return null;
            }

            return result.unwrap();
        }
    }
}
