/*
 * Holds one text region between a start and an end position, tagged with an ID that is looked up
 * in the shared StringCache so that equal IDs reuse one String instance. All three constructors
 * intern the ID the same way and set Counter to 0. They differ only in whether Key, Memo and
 * ParentIndex are passed in or default to empty strings and -1.
 */
package com.ca.gpo.iag.i18ntool;

class RegionMap
{
	public String ID;
	public String Key;
	public String Memo;
	public int StartPos;
	public int EndPos;
	public int Counter;
	public int ParentIndex;	// -1: is root.

	public RegionMap(int start, int end, String id)
	{
		// Use StringCache to reduce the cost of memory.
		if(I18ntool.StringCache.containsKey(id))
		{
			// An ID already seen is replaced by the cached instance, so every region with that ID
			// points at the same String object.
			this.ID = I18ntool.StringCache.get(id);
		}
		else
		{
			// On first sight the ID is stored as both key and value, so later lookups return this
			// very instance.
			I18ntool.StringCache.put(id, id);
			this.ID = id;
		}
		this.Key = "";
		this.Memo = "";
		this.StartPos = start;
		this.EndPos = end;
		this.Counter = 0;
		this.ParentIndex = -1;
	}

	public RegionMap(int start, int end, String id, String key, String memo)
	{
		// Use StringCache to reduce the cost of memory.
		if(I18ntool.StringCache.containsKey(id))
		{
			this.ID = I18ntool.StringCache.get(id);
		}
		else
		{
			I18ntool.StringCache.put(id, id);
			this.ID = id;
		}
		this.Key = key;
		this.Memo = memo;
		this.StartPos = start;
		this.EndPos = end;
		this.Counter = 0;
		this.ParentIndex = -1;
	}

	public RegionMap(int start, int end, String id, String key, String memo, int parentIndex)
	{
		// Use StringCache to reduce the cost of memory.
		if(I18ntool.StringCache.containsKey(id))
		{
			this.ID = I18ntool.StringCache.get(id);
		}
		else
		{
			I18ntool.StringCache.put(id, id);
			this.ID = id;
		}
		this.Key = key;
		this.Memo = memo;
		this.StartPos = start;
		this.EndPos = end;
		this.Counter = 0;
		this.ParentIndex = parentIndex;
	}
};
