package com.lanviza.util;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lanviza.config.Settings;
import com.lanviza.events.Event;
import com.lanviza.modules.screenshots.SecureViewRegistry;
import com.lanviza.upload.SdkContext;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Records the user's touches on the app's windows as events of type 29. A tracker sits in front of
 * its window's callback and sees every touch before the app does; it changes none of them. Each
 * touch down and up is queued with "action" ("down" or "up"), "x" and "y" on screen, and the
 * touched view's "class" and "id" (-1 when it has none). A touch inside a secure view is queued
 * with "action" and "secure" only.
 */
public class ViewTrackers {

    public interface Tracker {
        void pause();

        void resume();
    }

    public static final Tracker NONE = new Tracker() {
        @Override
        public void pause() {
        }

        @Override
        public void resume() {
        }
    };

    /**
     * Keys are weak, so a collected root view drops its tracker. The map is also the lock for
     * create.
     */
    private static final Map<View, TouchTracker> trackers = new WeakHashMap<>();

    /**
     * The tracker of the root view, made on the first call for it and then handed back with the
     * given queue and secure views in use; NONE when the view is not the root of a window.
     */
    public static Tracker create(View rootView, SdkContext eventQueue, Settings settings, SecureViewRegistry secureViews) {
        // There is one tracker per root view, so a window's callback is wrapped only once however
        // often create is called.
        synchronized (trackers) {
            TouchTracker tracker = trackers.get(rootView);
            if (tracker == null) {
                Window window = windowOf(rootView);
                if (window == null) {
                    return NONE;
                }
                tracker = new TouchTracker(window);
                trackers.put(rootView, tracker);
            }
            // Later calls replace the queue and the registry. Touches after that go to the new
            // ones.
            tracker.eventQueue = eventQueue;
            tracker.secureViews = secureViews;
            return tracker;
        }
    }

    /**
     * The window whose decor view this is, from the view's own field (Android offers no public
     * way); null for other views.
     */
    private static Window windowOf(View view) {
        // Starts at the view's own class and stops before View. A view whose classes have no such
        // field gives null.
        for (Class<?> type = view.getClass(); type != View.class; type = type.getSuperclass()) {
            try {
                // getDeclaredField sees only fields declared in this exact class, which is why the
                // loop climbs the superclasses.
                Field field = type.getDeclaredField("mWindow");
                // Only a field that holds a Window counts; an unrelated mWindow field is passed
                // over.
                if (Window.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    return (Window) field.get(view);
                }
            } catch (Exception e) {
                // not in this class
            }
        }
        return null;
    }

    private static class TouchTracker implements Tracker {

        /**
         * Weak because the map holds trackers strongly. A strong window would keep its decor view,
         * the map's key, reachable, and the entry would never be dropped.
         */
        private final WeakReference<Window> window;
        /**
         * Volatile because pause, resume and create may run on other threads while touches arrive
         * on the main thread.
         */
        private volatile boolean paused = false;
        volatile SdkContext eventQueue;
        volatile SecureViewRegistry secureViews;

        TouchTracker(final Window window) {
            this.window = new WeakReference<>(window);

            // The window's callback is only touched on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // With no callback there is nothing to wrap, and this tracker records nothing
                    // for the window.
                    Window.Callback callback = window.getCallback();
                    if (callback != null) {
                        // Wraps the callback that is current now. A callback the app sets later
                        // replaces the proxy.
                        window.setCallback((Window.Callback) Proxy.newProxyInstance(
                                Window.Callback.class.getClassLoader(),
                                new Class[]{Window.Callback.class},
                                new CallbackProxy(TouchTracker.this, callback)));
                    }
                }
            });
        }

        private void onTouch(MotionEvent event) {
            int action = event.getActionMasked();
            Window w = window.get();
            // Moves, cancels and extra-pointer actions are dropped, so each gesture gives at most
            // one down and one up.
            if (paused || w == null || (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP)) {
                return;
            }

            // Raw coordinates are on screen and match getLocationOnScreen in hit. The cast
            // truncates, so 10.7 becomes 10.
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            View target = hit(w.getDecorView(), x, y);

            // Holds the most keys ever put: action, x, y, class and id.
            Map<String, Object> data = new HashMap<>(5);
            data.put("action", action == MotionEvent.ACTION_DOWN ? "down" : "up");
            // A touch in a secure view records no position and no view, only that it was secure.
            if (target != null && secureViews.isInsideSecure(target)) {
                data.put("secure", true);
            } else {
                data.put("x", x);
                data.put("y", y);
                if (target != null) {
                    data.put("class", target.getClass().getName());
                    data.put("id", target.getId());
                }
            }
            // Runs on the main thread during touch dispatch, before the app's callback gets the
            // event.
            eventQueue.add(new Event(29, data));
        }

        /**
         * The deepest visible view under the point on screen, the topmost one where they overlap.
         */
        private static View hit(View view, int x, int y) {
            // An invisible view hides its whole subtree from hits.
            if (view.getVisibility() != View.VISIBLE) {
                return null;
            }

            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // Bounds are half-open. A view 100 pixels wide at x 0 covers 0 to 99.
            if (x < location[0] || y < location[1] || x >= location[0] + view.getWidth() || y >= location[1] + view.getHeight()) {
                return null;
            }

            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // Children are tried from last to first, because later children draw on top.
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    View child = hit(group.getChildAt(i), x, y);
                    if (child != null) {
                        return child;
                    }
                }
            }
            // No child holds the point, so this view is the deepest hit.
            return view;
        }

        @Override
        public void pause() {
            paused = true;
        }

        @Override
        public void resume() {
            paused = false;
        }
    }

    /**
     * Stands in for the window's callback: shows each touch to the tracker, then passes every call
     * on. Only the window holds it, so the trackers' map does not keep the window's views alive.
     */
    private static class CallbackProxy implements InvocationHandler {

        private final TouchTracker tracker;
        private final Window.Callback callback;

        CallbackProxy(TouchTracker tracker, Window.Callback callback) {
            this.tracker = tracker;
            this.callback = callback;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Matched by name alone. The touch and every other call, including equals and
            // hashCode, still reach the app's callback.
            if ("dispatchTouchEvent".equals(method.getName())) {
                tracker.onTouch((MotionEvent) args[0]);
            }

            try {
                // invoke wraps whatever the callback throws. Rethrowing the cause keeps the app's
                // own exception type and return values.
                return method.invoke(callback, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
