/*
 * Keeps two in-memory maps, each keyed by the object's own key. Entries can be added, looked up by
 * key, or gathered by group key; items can only be added. A later put with the same key replaces
 * the earlier object, and nothing is ever removed.
 */
package com.dorsator.sdk.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 记录资源注册表
 */
public class Registry {
    // 项的集合
    Map<String, KeyedItem> items;

    // 条目集合
    Map<String, Entry> entries;

	public Registry() {
        items = new HashMap<String, KeyedItem>();
        entries = new HashMap<String, Entry>();
	}


	public Entry getEntry(String key) {
        return entries.get(key);
	}


    /**
     * 添加条目
     */
	public void addEntry(Entry entry) {
        entries.put(entry.getKey(), entry);
	}

    void addItem(KeyedItem item) {
        items.put(item.getKey(), item);
    }


    /**
     * 根据组名key查找所属条目
     */
    List<String> findKeysByGroup(String forGroupKey) {
        // Keys come back in HashMap iteration order, which is not stable. A null forGroupKey
        // matches no entry and yields an empty list.
        List<String> collectedKeys = new ArrayList<String>();
        for (Entry entry : entries.values()) {
            if (entry.getGroupKey().equals(forGroupKey)) {
                collectedKeys.add(entry.getKey());
            }
        }
        return collectedKeys;
    }
 
}
