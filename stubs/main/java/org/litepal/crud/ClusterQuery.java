// Stand-in for LitePal (not served by any registry): the query that DataSupport.where(...) returns.
package org.litepal.crud;

import java.util.Arrays;
import java.util.List;

public class ClusterQuery {

	private final String where;
	private final String[] args;

	ClusterQuery(String[] conditions) {
		where = conditions.length > 0 ? conditions[0] : null;
		args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
	}

	/** The rows of modelClass's table that match the condition, its ? bound to the arguments. */
	public <T> List<T> find(Class<T> modelClass) {
		return DataSupport.query(modelClass, where, args);
	}
}
