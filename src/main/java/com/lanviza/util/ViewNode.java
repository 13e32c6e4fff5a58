package com.lanviza.util;

import android.view.View;
import android.view.ViewGroup;

import com.lanviza.modules.screenshots.SecureViewRegistry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A view and its descendants as JSON: "class", "id" (-1 when the view has none), "x" and "y" on
 * screen, "width", "height", "visible", "secure" and "children". The children of a secure view are
 * left out, and so are views that are gone. Read it on the main thread.
 */
public class ViewNode extends JSONObject {

    public ViewNode(View view, SecureViewRegistry secureViews) {
        int[] location = new int[2];
        // Screen coordinates give nodes from different windows one shared origin.
        view.getLocationOnScreen(location);
        // A secure view still reports its own bounds; only what lies inside it is hidden.
        boolean secure = secureViews.isSecure(view);

        try {
            put("class", view.getClass().getName());
            put("id", view.getId());
            put("x", location[0]);
            put("y", location[1]);
            put("width", view.getWidth());
            put("height", view.getHeight());
            put("visible", view.getVisibility() == View.VISIBLE);
            put("secure", secure);

            JSONArray children = new JSONArray();
            // A secure view gets an empty children array, so no descendant's class, id or bounds
            // are included.
            if (!secure && view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    // Invisible children stay, with visible false. Only GONE children, which take
                    // no space, are dropped.
                    if (child.getVisibility() != View.GONE) {
                        // The recursion is as deep as the view tree.
                        children.put(new ViewNode(child, secureViews));
                    }
                }
            }
            put("children", children);
        } catch (JSONException ignored) {
            // keys are fixed and values are numbers, strings and arrays, so put does not throw
        }
    }
}
