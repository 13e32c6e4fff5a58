package com.lanviza.modules.screenshots;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Views the app asked to hide: screenshots mask them and touch tracking records no detail inside
 * them. Views are held by weak reference, so a registered view can still be collected; ids match
 * every view with that id.
 */
public class SecureViewRegistry {

    /**
     * Copy-on-write collections let isSecure iterate on the main thread while views are added
     * elsewhere; each loop sees a snapshot.
     */
    private final List<WeakReference<View>> views = new CopyOnWriteArrayList<>();
    private final Set<Integer> viewIds = new CopyOnWriteArraySet<>();

    public void addSecureView(View view) {
        // Cleared references are dropped whenever another view is added.
        for (WeakReference<View> ref : views) {
            if (ref.get() == null) {
                // Removing during the loop is allowed since the iterator walks a snapshot.
                views.remove(ref);
            }
        }
        views.add(new WeakReference<>(view));
    }

    public void addSecureViewId(Integer viewId) {
        viewIds.add(viewId);
    }

    /**
     * True when the view itself was registered, or its id was.
     */
    public boolean isSecure(View view) {
        // Views without an id match only by reference.
        if (view.getId() != View.NO_ID && viewIds.contains(view.getId())) {
            return true;
        }

        for (WeakReference<View> ref : views) {
            // Identity comparison; an equal but distinct view does not match.
            if (ref.get() == view) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the view or one of its parents is secure.
     */
    public boolean isInsideSecure(View view) {
        Object current = view;
        // The walk stops at null or at the first parent that is not a View.
        while (current instanceof View) {
            if (isSecure((View) current)) {
                return true;
            }
            current = ((View) current).getParent();
        }
        return false;
    }
}
