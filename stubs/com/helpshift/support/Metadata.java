/*
 * Stand-in for the Helpshift SDK (a customer support service that can't be had here): the custom
 * fields and tags the game attaches to its support session.
 */
package com.helpshift.support;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Metadata {
    private final Map<String, String> fields = new LinkedHashMap<String, String>();
    private final List<String> tags = new ArrayList<String>();

    public Metadata(Map fields, String[] tags) {
        if (fields != null) {
            for (Object entry : new TreeMap<Object, Object>(fields).entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                this.fields.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        if (tags != null) {
            for (String tag : tags) {
                if (tag != null) {
                    this.tags.add(tag);
                }
            }
        }
    }

    /** The fields and tags as lines, as the FAQ page shows them. */
    String describe() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            text.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
        text.append("tags: ");
        for (int i = 0; i < tags.size(); i++) {
            text.append(i == 0 ? "" : ", ").append(tags.get(i));
        }
        return text.toString();
    }
}
