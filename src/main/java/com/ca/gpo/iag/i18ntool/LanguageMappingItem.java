/*
 * Parses one language mapping element into direction and replacement flags plus a list of
 * per-language patterns. The constructor reads the comma-separated process value, which falls back
 * to the caller's default. If any part is unknown, it counts an error and throws
 * I18ntoolException. Callers then use isProcessMatched to ask whether the item applies to a pass
 * and getPattern to fetch a language's pattern.
 */
package com.ca.gpo.iag.i18ntool;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class LanguageMappingItem
{
    private String id;
	private boolean onRead;
	private boolean onWrite;
	private boolean fromTarget;			// Replace from element
	private boolean toTarget;			// Replace by element
	private boolean error;
	private boolean setStatus;			// Set status
	private String mapping;				// Source mapping for seeking relevant language string
    private ArrayList<LanguageString> languageStringArray = new ArrayList<LanguageString>();
    
    public LanguageMappingItem(Element element, String defaultProcess) throws I18ntoolException
    {
		error = false;
        id = element.getAttribute("id");
		
		String processValue = element.getAttribute("process");
		if (processValue.equals(""))
        {
            processValue = defaultProcess;
        }
		// A single part only names the direction and gives from-target with status on. Three or
		// four parts add the from side, the to side and an optional status switch. Parts after the
		// fourth are ignored, and exactly two parts is an error. For example,
		// "on-write,replace,target,off" gives write only, fromTarget false, toTarget true and
		// setStatus false.
		String[] process = processValue.split(",");
		if (process.length == 1)
		{
			fromTarget = true;
			toTarget = false;
			setStatus = true;
		}
		else if (process.length >= 3)
		{
			if (process[1].equalsIgnoreCase("target"))
			{
				fromTarget = true;
			}
			else if (process[1].equalsIgnoreCase("replace"))
			{
				fromTarget = false;
			}
			else
			{
				error = true;
			}

			if (process[2].equalsIgnoreCase("target"))
			{
				toTarget = true;
			}
			else if (process[2].equalsIgnoreCase("replace"))
			{
				toTarget = false;
			}
			else
			{
				error = true;
			}
			
			setStatus = true;
			if (process.length == 4)
			{
				if (process[3].equalsIgnoreCase("off") ||
					process[3].equalsIgnoreCase("no") ||
					process[3].equalsIgnoreCase("disable"))
				{
					setStatus = false;
				}
			}
		}
		else
		{
			error = true;
		}
		
		// The first part is checked in every case, so a single-part value must itself be both,
		// on-read or on-write.
		if (process[0].equalsIgnoreCase("both"))
		{
			onRead = true;
			onWrite = true;
		}
		else if (process[0].equalsIgnoreCase("on-read"))
		{
			onRead = true;
			onWrite = false;
		}
		else if (process[0].equalsIgnoreCase("on-write"))
		{
			onRead = false;
			onWrite = true;
		}
		else
		{
			error = true;
		}
		
		
        // Load the mapping value
        mapping = element.getAttribute("source");
        if (mapping.equals(""))
        {
            mapping = "en";
        }
		
		// The exception is thrown only after every part has been checked and the source has been
		// read. Its detail shows the raw attribute, which is empty when the default was used.
		if (error)
		{
			I18ntool.errorCount++;
			throw new I18ntoolException(-1, "Invalid process parameter", "Process = " + element.getAttribute("process"));
		}
        
        NodeList nl = element.getChildNodes();
        for (int i=0; i<nl.getLength(); i++)
        {
            Node r = nl.item(i);
            // Each child element becomes one entry: its tag name is the language and its first
            // child's text is the pattern. A child with no content gets an empty pattern, and
            // non-element nodes are skipped.
            if (r.getNodeType() == Node.ELEMENT_NODE)
            {
                String languageString = "";
                String languagePattern = "";
                
                try
                {
                    languageString = r.getNodeName();
                }
                catch (NullPointerException ex)
                {
                }
                
                try
                {
                    languagePattern = r.getFirstChild().getNodeValue();
                }
                catch (NullPointerException ex)
                {
                }
                
                languageStringArray.add(new LanguageString(languageString, languagePattern));
            }
        }
    }

    public String getID() {return id;}
	public boolean isFromTarget() {return fromTarget;}
	public boolean isToTarget() {return toTarget;}
	public boolean shouldSetStatus() {return setStatus;}
	
	public boolean isProcessMatched(String process, boolean reverse)
	{
		// "both" matches every item, and any text other than both, on-read or on-write matches
		// none.
		if (process.equalsIgnoreCase("both"))
		{
			return true;
		}
		else
		{
			// Reverse swaps the directions, so asking for on-read matches an item that works on
			// write.
			if (reverse)
			{
				if (process.equalsIgnoreCase("on-read") && onWrite)
				{
					return true;
				}
				if (process.equalsIgnoreCase("on-write") && onRead)
				{
					return true;
				}
			}
			else
			{
				if (process.equalsIgnoreCase("on-read") && onRead)
				{
					return true;
				}
				if (process.equalsIgnoreCase("on-write") && onWrite)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	public String getSourceMapping() {return mapping;}

    public Pattern getPattern(String lang)
    {
        // The first entry whose tag equals lang, ignoring case, is returned, so a later duplicate
        // is never reached; null means no entry exists.
        for (int i=0; i<languageStringArray.size(); i++)
        {
            if (languageStringArray.get(i).getLang().equalsIgnoreCase(lang))
            {
                return languageStringArray.get(i).getPattern();
            }
        }
        return null;
    }
}
