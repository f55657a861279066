/*
 * Lets a for-each loop walk a JSON array without a null check first. Each iterator keeps its own
 * index and reads the array live, so elements added during a walk are reached.
 */
package com.pelvarel.api.classes;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the elements (JSONObjects in a well-formed page) of a page node: new
 * JsonClassIterable(node) takes the array named by the node's "class" key (e.g. {"class":"class_page","class_page":[...]}); new
 * JsonClassIterable(array) takes the array itself. A node without that array walks nothing.
 */
public class JsonClassIterable implements Iterable<Object> {

    private final JSONArray array;

    public JsonClassIterable(JSONArray array) {
        this.array = array;
    }

    public JsonClassIterable(JSONObject node) {
        this(node.optJSONArray(node.optString("class")));
    }

    public Iterator<Object> iterator() {
        return new Iterator<Object>() {
            // Starts at 0 for every iterator() call, so the same iterable can be walked more than
            // once.
            private int index;

            public boolean hasNext() {
                return array != null && index < array.length();
            }

            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // opt returns the stored element as it is, so a JSON null comes back as
                // JSONObject.NULL rather than null.
                return array.opt(index++);
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
