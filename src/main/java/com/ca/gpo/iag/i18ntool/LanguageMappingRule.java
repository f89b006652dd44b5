package com.ca.gpo.iag.i18ntool;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

class LanguageMappingRule
{
	/**
	 * Items are tried in insertion order, and the mapping methods depend on that order.
	 */
	private ArrayList<LanguageMappingItem> langArray = new ArrayList<LanguageMappingItem>();
	
	public LanguageMappingRule()
	{
	}
	
	/**
	 * Add language setting to list.
	 * 
     * @param langElement DOM Element for data
     * @param defaultProcess current language processing role
     * 
     * @throws I18ntoolException configuration error
	 */
	public void addElement(Element langElement, String defaultProcess) throws I18ntoolException
	{
		langArray.add(new LanguageMappingItem(langElement, defaultProcess));
	}
	
	/**
	 * Get SSG mapped text
	 * 
     * @param targetMsg msg to be replaced (parent msg)
     * @param replaceMsg msg to be replaced (child msg)
     * @param mapping SSG mapped
     * @param id compontent filter id
     * @param process current language processing role
     * @param reverse whether processing runs in reverse direction
     * 
     * @return mapped target message response
     * 
     * @throws I18ntoolException configuration error
     */
	public String getMappedTargetText(String targetMsg, String replaceMsg, 
			String mapping, String id, String process, boolean reverse)  throws I18ntoolException
	{
        // Every matching item works on the original targetMsg or replaceMsg, not on returnString.
        // When several items match, the last one that finds a match decides the result. With no
        // match, targetMsg is returned unchanged.
        String returnString = targetMsg;
        
		for (int i=0;i<langArray.size();i++)
		{
			// The caller's id is the regular expression, and each item's ID is the text it must
			// match in full, so an id of ".*" selects every item.
			if (langArray.get(i).getID().matches(id) &&
				langArray.get(i).isProcessMatched(process, reverse))
			{
				if (langArray.get(i).isToTarget())
				{
					try
					{
						Pattern ps = langArray.get(i).getPattern(langArray.get(i).getSourceMapping());
						if (ps != null)
						{
							Matcher matcher;
							if (langArray.get(i).isFromTarget())
							{
								matcher = ps.matcher(targetMsg);
							}
							else
							{
								matcher = ps.matcher(replaceMsg);
							}
							if (matcher.find())
							{
								// format should be like ${<name>}
								Pattern pt = langArray.get(i).getPattern(mapping);
			
								// The mapping pattern's source text is used as the replacement
								// string, so ${name} or $1 refers to a group captured by the
								// source pattern. An unknown group name throws and is reported
								// below.
								if (pt != null)
									returnString = matcher.replaceAll(pt.pattern());
							}
						}
					}
					catch (Exception e) 
					{
						// Any failure, such as a bad pattern or group reference, counts as one
						// error and ends the whole loop.
						I18ntool.errorCount++;
						throw new I18ntoolException(-1, e.getMessage(), "Mapping = " + mapping);
					}
				}
			}
		}
		return returnString;
	}
	
	/**
	 * Get SSG mapped text
	 * 
     * @param targetMsg msg to be replaced (parent msg)
     * @param replaceMsg msg to be replaced (child msg)
     * @param mapping SSG mapped
     * @param id compontent filter id
     * @param process current language processing role
     * @param reverse whether processing runs in reverse direction
     * 
     * @return mapped target message or replace message
     * 
     * @throws I18ntoolException configuration error
     */
	public String getMappedReplaceText(String targetMsg, String replaceMsg, 
			String mapping, String id, String process, boolean reverse) throws I18ntoolException
	{
        String returnString = targetMsg;
		for (int i=0;i<langArray.size();i++)
		{
            // Only the first item picks the starting text, even when its ID or process does not
            // match. An empty list returns targetMsg.
            if (i == 0)
            {
                if (langArray.get(i).isFromTarget())
                    returnString = targetMsg;
                else
                    returnString = replaceMsg;
            }
			if (langArray.get(i).getID().matches(id) &&
				langArray.get(i).isProcessMatched(process, reverse))
			{
				if (!langArray.get(i).isToTarget())
				{
					try
					{
						Pattern ps = langArray.get(i).getPattern(langArray.get(i).getSourceMapping());
						if (ps != null)
						{
							// format should be like ${<name>}
							Matcher matcher = ps.matcher(returnString);
							if (matcher.find())
							{
								Pattern pt = langArray.get(i).getPattern(mapping);
			
								if (pt != null)
									returnString = matcher.replaceAll(pt.pattern());
							}
						}
					}
					catch (Exception e) 
					{
						I18ntool.errorCount++;
						throw new I18ntoolException(-1, e.getMessage(), "Mapping = " + mapping);
					}
				}
			}
		}
		return returnString;
	}
	
	/**
	 * Get SSG path mapped text
	 * 
     * @param sourceString msg to be replace
     * @param mapping SSG mapped
     * @param id compontent filter id
     * @param process current language processing role
     * @param reverse whether processing runs in reverse direction
     * 
     * @return mapped target message response
     * 
     * @throws I18ntoolException configuration error
     */
	public String getMappedPathText(String sourceString, 
			String mapping, String id, String process, boolean reverse) throws I18ntoolException
	{
		// Items apply here whatever their isToTarget setting, and replacements chain on
		// sourceString.
		for (int i=0;i<langArray.size();i++)
		{
			if (langArray.get(i).getID().matches(id) &&
				langArray.get(i).isProcessMatched(process, reverse))
			{
				try
				{
					Pattern ps = langArray.get(i).getPattern(langArray.get(i).getSourceMapping());
					if (ps != null)
					{
						Matcher matcher = ps.matcher(sourceString);
						if (matcher.find())
						{
							// format should be like ${<name>}
							Pattern pt = langArray.get(i).getPattern(mapping);
							if (pt != null)
								sourceString = matcher.replaceAll(pt.pattern());
						}
					}
				}
				catch (Exception e)
				{
					I18ntool.errorCount++;
					throw new I18ntoolException(-1, e.getMessage(), "Mapping = " + mapping);
				}
			}
		}
        return sourceString;
	}
	
	/**
	 * Check if component filter set the id.
	 * 
     * @param id compontent filter id
     * @param process current language processing role
     * @param reverse whether processing runs in reverse direction
     * 
     * @return true - id is set.
     */
	public boolean checkID(String id, String process, boolean reverse)
	{
		// Returns on the first item whose ID and process match. An empty list yields false.
		for (int i=0;i<langArray.size();i++)
		{
			if (langArray.get(i).getID().matches(id) &&
				langArray.get(i).isProcessMatched(process, reverse))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Check if component filter set the id and setStatus is true.
	 * 
     * @param id compontent filter id
     * @param process current language processing role
     * @param reverse whether processing runs in reverse direction
     * 
     * @return true - setStatus is true
     */
	public boolean checkStatus(String id, String process, boolean reverse)
	{
		for (int i=0;i<langArray.size();i++)
		{
			if (langArray.get(i).getID().matches(id) &&
				langArray.get(i).isProcessMatched(process, reverse) &&
				langArray.get(i).shouldSetStatus())
				return true;
		}
		
		return false;
	}
}
