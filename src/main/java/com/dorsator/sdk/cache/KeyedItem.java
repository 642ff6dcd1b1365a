/*
 * Anything that exposes a string key; Entry returns its sku.
 */
package com.dorsator.sdk.cache;

public interface KeyedItem {
    String getKey();
}
