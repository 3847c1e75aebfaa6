package com.raltalix.quavovel.synchro;

import java.util.LinkedHashMap;

/**
 * A map whose keys iterate in insertion order, so the fields of a sheet are shown in the order
 * they were put.
 */
public class PositionPreserveMap<K, V> extends LinkedHashMap<K, V> {
}
