/*
 * Holds a bookmark tree as nested Node lists and converts it to and from the JSON array text of
 * the sync file. parse and serialize recurse through readNodes and writeNodes, one level per
 * folder. A node is read as a folder exactly when its object has a children key; any url on such
 * an object is ignored.
 */
package com.melsavio.browser_lite.bookmark;

import android.text.TextUtils;

import com.melsavio.browser_lite.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One bookmark tree as it travels in the sync file: a JSON array of nodes, each
 * {"title", "url"} for a bookmark or {"title", "children": [...]} for a folder.
 */
public class BookmarkCollection {

    public static class Node {
        public String title;
        public String url;
        public boolean folder;
        /**
         * Filled only for folders; bookmarks keep it empty.
         */
        public final List<Node> children = new ArrayList<>();
    }

    private final List<Node> nodes = new ArrayList<>();

    /** The top-level nodes; callers may add to it. */
    public List<Node> getNodes() {
        return nodes;
    }

    public void clear() {
        nodes.clear();
    }

    /**
     * Replaces the content with the tree in json. Text that does not parse leaves it empty.
     */
    public void parse(String json) {
        nodes.clear();
        try {
            readNodes(new JSONArray(json), nodes);
        } catch (Exception e) {
            AppUtils.logError(e);
            // Cleared again because a failure midway would leave the top-level nodes read so far.
            // For example, an array whose third element is not an object keeps nothing.
            nodes.clear();
        }
    }

    public String serialize() {
        try {
            return writeNodes(nodes).toString();
        } catch (Exception e) {
            AppUtils.logError(e);
            // On failure the caller gets "" rather than partial JSON.
            return "";
        }
    }

    private static void readNodes(JSONArray array, List<Node> into) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            Node node = new Node();
            // optString gives "" for a missing title, and a missing url likewise reads as "".
            node.title = object.optString("title");
            node.folder = object.has("children");
            if (node.folder) {
                readNodes(object.getJSONArray("children"), node.children);
            } else {
                node.url = object.optString("url");
            }
            into.add(node);
        }
    }

    private static JSONArray writeNodes(List<Node> list) throws Exception {
        JSONArray array = new JSONArray();
        for (Node node : list) {
            JSONObject object = new JSONObject();
            // A null or empty title is written as "", so the title key is always present.
            object.put("title", TextUtils.isEmpty(node.title) ? "" : node.title);
            if (node.folder) {
                object.put("children", writeNodes(node.children));
            } else {
                // A null url leaves no url key after put, and readNodes then reads it back as "".
                object.put("url", node.url);
            }
            array.put(object);
        }
        return array;
    }
}
