package com.raltalix.quavovel.domain.models;

import java.util.ArrayList;
import java.util.Map;

/**
 * Rows returned by a QuavovelQuery run on the server (ExportJson.ashx), one map of column name to
 * value a row; numbers arrive as Double.
 */
public class QuavovelQueryResult extends ArrayList<Map<String, Object>> {
}
