/*
 * Kinds of licensable resources, used to key LicensableResource and ResourceTypeManager lookups.
 */
package com.fennerix.customer;

public enum ResourceType
{
	TAG, TRACKERCASE, TABLEPRESET,
	TABLETYPE, @Deprecated DASHBOARDWIDGET, DASHBOARDWIDGET2
}
