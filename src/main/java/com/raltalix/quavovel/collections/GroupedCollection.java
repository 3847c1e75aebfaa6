package com.raltalix.quavovel.collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rows grouped under a text key (for example a formatted date); groups keep the order they were
 * added in until the caller sorts items().
 */
public class GroupedCollection {

    /**
     * items() returns this list itself, so sorting or editing it changes the collection.
     */
    private final List<Item> items = new ArrayList<>();

    public List<Item> items() {
        return items;
    }

    public int itemsCount() {
        return items.size();
    }

    /**
     * The group with exactly that key, or null.
     */
    public Item findItem(String groupField) {
        for (Item item : items) {
            // Keys match exactly, case included; a group added with a null key makes this throw.
            if (item.getGroupField().equals(groupField)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Does not look for an existing key: call findItem first, or the same key appears twice.
     */
    public Item addItem(String groupField) {
        Item item = new Item(groupField);
        items.add(item);
        return item;
    }

    public static class Item {
        private final String groupField;
        private final List<Map<String, Object>> items = new ArrayList<>();

        public Item(String groupField) {
            this.groupField = groupField;
        }

        public String getGroupField() {
            return groupField;
        }

        /**
         * The live row list of this group, in the order added.
         */
        public List<Map<String, Object>> items() {
            return items;
        }

        public void addItem(Map<String, Object> row) {
            items.add(row);
        }
    }
}
