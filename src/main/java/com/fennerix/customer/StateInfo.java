/*
 * Exposes a named source together with a map of its property values.
 */
package com.fennerix.customer;

import java.util.Map;

public interface StateInfo{

		String getSourceName();

		Map<String,Object> getProperties();
}
