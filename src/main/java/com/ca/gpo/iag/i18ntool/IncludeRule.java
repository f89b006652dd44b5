/*
 * Holds one include rule: its ids, a compiled match pattern, capture indexes for key, data and
 * memo, and file name filters. The constructor interns each id through the shared
 * I18ntool.StringCache map and parses the comma-separated key capture list. The getters only
 * return these values.
 */
package com.ca.gpo.iag.i18ntool;

import java.util.ArrayList;
import java.util.regex.Pattern;

class IncludeRule
{
    private String ID;
    private String outerID;
    private String unmatchID;
    private String parentID;
    private int dataIndex;
    private Pattern regExp;
    private ArrayList<Integer> keyArray = new ArrayList<Integer>();
    private int memoIndex;
    private Pattern includeFilter;
    private Pattern excludeFilter;
    private Pattern keyFilter;
    private String description;
    
    public IncludeRule(String id, String outerid, String unmatchid, String parentid,
                       String includepattern, String keycapture, int datacapture, int memocapture,
					   String iflt, String eflt, String desc)
    {
        // The first string stored for a value is reused, so rules with equal ids hold one shared
        // String instance. The outer, unmatch and parent ids are handled the same way.
        if (I18ntool.StringCache.containsKey(id))
        {
            ID = I18ntool.StringCache.get(id);
        }
        else
        {
            I18ntool.StringCache.put(id, id);
            ID = id;
        }
        
        if (I18ntool.StringCache.containsKey(outerid))
        {
            outerID = I18ntool.StringCache.get(outerid);
        }
        else
        {
            I18ntool.StringCache.put(outerid, outerid);
            outerID = outerid;
        }
        
        if (I18ntool.StringCache.containsKey(unmatchid))
        {
            unmatchID = I18ntool.StringCache.get(unmatchid);
        }
        else
        {
            I18ntool.StringCache.put(unmatchid, unmatchid);
            unmatchID = unmatchid;
        }
        
        if (I18ntool.StringCache.containsKey(parentid))
        {
            parentID = I18ntool.StringCache.get(parentid);
        }
        else
        {
            I18ntool.StringCache.put(parentid, parentid);
            parentID = parentid;
        }
        
        dataIndex = datacapture;
        memoIndex = memocapture;
        // With MULTILINE, ^ and $ match at every line break, and with DOTALL, . matches newlines,
        // so one expression can span several lines.
        regExp = Pattern.compile(includepattern, Pattern.MULTILINE | Pattern.DOTALL);
        // The file name filters are compiled without flags, and an empty filter text gives a
        // pattern whose find succeeds on any name.
        includeFilter  = Pattern.compile(iflt);
        excludeFilter  = Pattern.compile(eflt);
		description = desc;
		
        // Each comma-separated key index is trimmed and parsed, and a failed entry stays 0, so "
        // 1, x,3" gives [1, 0, 3]. An empty text gives no keys.
        if (keycapture.length() > 0)
        {
            String [] keys = keycapture.split(",");
            for (int i = 0; i < keys.length; i++)
            {
				int index = 0;
				try
				{
					index = Integer.parseInt(keys[i].trim());
				}
				catch (Exception ex)
				{
				}
                keyArray.add(index);
            }
        }
    }
    
    public String getID() {return ID;}
    public String getOuterID() {return outerID;}
    public String getUnmatchID() {return unmatchID;}
    public String getParentID() {return parentID;}
    public ArrayList<Integer> getKeyIndex() {return keyArray;}
    public int getDataIndex() {return dataIndex;}
    public int getMemoIndex() {return memoIndex;}
    public Pattern getPattern() {return regExp;}
    public Pattern getIncludeFilter() {return includeFilter;}
    public Pattern getExcludeFilter() {return excludeFilter;}
    public String getDescription() {return description;}
}
