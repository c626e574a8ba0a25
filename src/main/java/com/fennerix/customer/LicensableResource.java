/*
 * Holds one licensable item with no setters: its resource kind, id, name, type string and a map of
 * extra details.
 */
package com.fennerix.customer;

import java.util.Map;

/**
 * Object Quantity and Type data object
 *
 */
public class LicensableResource
{
	private String id;
	private String name;
	private String type;
	private ResourceType resourceType;
	private Map<String, Object> extraInformation;

	public LicensableResource(ResourceType resourceType, String id, String name, String type, Map<String, Object> extraInformation)
	{
		this.resourceType = resourceType;
		this.id = id;
		this.name = name;
		this.type = type;
		this.extraInformation = extraInformation;
	}

	public ResourceType getResourceType()
	{
		return resourceType;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	public Map<String, Object> getExtraInformation()
	{
		return extraInformation;
	}

	/**
	 * Hashes only id and resourceType, which keeps it consistent with equals; name, type and extra
	 * details are ignored.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + (id == null ? 0 : id.hashCode());
		result = prime * result + (resourceType == null ? 0 : resourceType.hashCode());
		return result;
	}

	/**
	 * Two resources with id "a1" and kind TAG are equal even if their names differ, so a HashSet
	 * holding both keeps only one. A null id matches only another null id.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		LicensableResource other = (LicensableResource) obj;
		if (id == null)
		{
			if (other.id != null) return false;
		}
		else if (!id.equals(other.id)) return false;
		if (resourceType != other.resourceType) return false;
		return true;
	}
}
