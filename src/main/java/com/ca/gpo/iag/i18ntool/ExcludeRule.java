/*
 * Holds one exclude rule: its ID and parent ID, a compiled regex, the capture-group indexes to
 * read, and a flag saying how matched text is handled. All values are fixed once the constructor
 * has run.
 */
package com.ca.gpo.iag.i18ntool;

import java.util.regex.Pattern;

/**
 * class for rule of exclude
 */
class ExcludeRule {
	private String ID;
	private String parentID;
    private Pattern regExp;
    private boolean removeFlag;
    private boolean spaceFlag;
    private int[] dataIndex;
    
    public ExcludeRule(String id, String parentid, String s, 
    		int[] datacapture, String remove) {
    	// IDs are interned through the shared I18ntool.StringCache, so equal IDs from many rules
    	// share a single String instance.
    	if (I18ntool.StringCache.containsKey(id))
    		ID = I18ntool.StringCache.get(id);
    	else
    		I18ntool.StringCache.put(id, ID = id);
    	
    	if (I18ntool.StringCache.containsKey(parentid))
    		parentID = I18ntool.StringCache.get(parentid);
    	else
    		I18ntool.StringCache.put(parentid, parentID = parentid);
        // MULTILINE lets ^ and $ match at each line break, and DOTALL lets . match newlines; the
        // two flags use different bits, so adding them is the same as OR-ing them.
        regExp = Pattern.compile(s, 
        		Pattern.MULTILINE + Pattern.DOTALL);
        dataIndex = datacapture;
        removeFlag = false;
        spaceFlag = false;
        // "yes" or "true" sets removeFlag, "space" sets spaceFlag, and any other value leaves both
        // false; a null remove throws NullPointerException.
        if (remove.equalsIgnoreCase("yes") ||
        	remove.equalsIgnoreCase("true"))
        	removeFlag = true;
        else if (remove.equalsIgnoreCase("space"))
        	spaceFlag = true;        	
    }
    
    public String getID() {
    	return ID;
    }
    
    public String getParentID() {
    	return parentID;
    }

    public Pattern getPattern() {
    	return regExp;
    }
    
    public int[] getDataIndex() {
    	return dataIndex;
    }
    
    public boolean getRemoveFlag() {
    	return removeFlag;
    }

    public boolean getSpaceFlag() {
    	return spaceFlag;
    }
}
