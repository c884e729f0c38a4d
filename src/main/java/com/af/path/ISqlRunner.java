/*
 * Runs an SQL string and returns each result row as a map.
 */
package com.af.path;

import java.util.List;
import java.util.Map;

public interface ISqlRunner {

	public List<Map<String, Object>> queryToList(String sql);
}
