/*
 * Builds one file group's settings from a configuration element: root path, read and write
 * encodings, file name filters, recursion switch, size limits and five rule lists. Path, encoding
 * and both file name filters fall back to the defaults passed in by the caller when their
 * attribute is empty, and recursion falls back to on. The constructor does all the parsing, so the
 * getters only hand back stored values. Exclude, include, validation and convert elements are
 * collected from any depth under the group. Target elements count only when their direct parent is
 * a file element and their mapping filter accepts the caller's mapping string.
 */
package com.ca.gpo.iag.i18ntool;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class FileGroup
{
    /**
     * Compiled from the group attribute or the caller default, so an invalid expression makes the
     * constructor throw PatternSyntaxException.
     */
    private Pattern includeFilter;
    private Pattern excludeFilter;
    private String path;
    /**
     * Kept as the raw attribute text; isRecursive decides how it is read.
     */
    private String recursive;
    private String filter;
    private String pathID;
    private String encoding;
    private String bom;
	/**
	 * Each limit stays 0 when neither the system property nor the attribute gives a number that
	 * parses.
	 */
	private long maxsize = 0;
	private long maxlines = 0;
	private long maxchars = 0;
    
    /**
     * Each list keeps its elements in document order and is filled only by the constructor; the
     * getters return these same lists, so a caller's changes are seen by every other caller.
     */
    private ArrayList<ExcludeRule> eArray = new ArrayList<ExcludeRule>();
    private ArrayList<IncludeRule> iArray = new ArrayList<IncludeRule>();
	private ArrayList<ValidationRule> vArray = new ArrayList<ValidationRule>();
    private ArrayList<ConvertRule> cArray = new ArrayList<ConvertRule>();
    private ArrayList<TargetRule> tArray = new ArrayList<TargetRule>();

    public FileGroup(Element fileGroup, String defaultPath, String defaultEncoding, 
                     String defaultIncludeFilter, String defaultExcludeFilter, String mapping)
    {
        // Properties in file group
        path = fileGroup.getAttribute("path");
        // DOM getAttribute returns an empty string for a missing attribute, so this check covers
        // both absent and blank values.
        if (path.equals(""))
        {
            path = defaultPath;
        }
        
        encoding = fileGroup.getAttribute("encoding");
        if (encoding.equals(""))
        {
            encoding = defaultEncoding;
        }
        
        String includeExp = fileGroup.getAttribute("includefilter");
        if (includeExp.equals(""))
        {
            includeExp = defaultIncludeFilter;
        }
        includeFilter  = Pattern.compile(includeExp);
        
        String excludeExp = fileGroup.getAttribute("excludefilter");
        if (excludeExp.equals(""))
        {
            excludeExp = defaultExcludeFilter;
        }
        excludeFilter  = Pattern.compile(excludeExp);
        
        recursive = fileGroup.getAttribute("recursive");
        if (recursive.equals(""))
        {
            recursive = "on";
        }
        
        pathID = fileGroup.getAttribute("path-id");
        filter = fileGroup.getAttribute("textfilter");
        
        bom = fileGroup.getAttribute("bom");
        
        // System properties for overriding the configuration
        try
        {
            // A nonzero i18n.maxsize system property overrides the attribute for every group.
            // Suffixes are expanded as text before parsing: "64k" becomes 64000, "2M" becomes
            // 2000000, and "1,024" loses its comma to give 1024. A property that fails to parse
            // jumps to the catch and leaves 0 without the attribute being read. An empty attribute
            // also fails to parse and gives 0.
            maxsize = Long.parseLong(System.getProperty("i18n.maxsize", "0").replaceAll("m|M", "000000").replaceAll("k|K", "000").replaceAll(",", ""));
            if (maxsize == 0)
            {
            	maxsize = Long.parseLong(fileGroup.getAttribute("maxsize").replaceAll("m|M", "000000").replaceAll("k|K", "000").replaceAll(",", ""));
            }
        }
        catch (Exception e)
        {
        	maxsize = 0;
        }

        try
        {
            // Same rule as maxsize, using the i18n.maxlines property.
            maxlines = Long.parseLong(System.getProperty("i18n.maxlines", "0").replaceAll("m|M", "000000").replaceAll("k|K", "000").replaceAll(",", ""));
            if (maxlines == 0)
            {
            	maxlines = Long.parseLong(fileGroup.getAttribute("maxlines").replaceAll("m|M", "000000").replaceAll("k|K", "000").replaceAll(",", ""));
            }
        }
        catch (Exception e)
        {
        	maxlines = 0;
        }

        try
        {
            // Same rule again, using the i18n.maxchars property.
            maxchars = Long.parseLong(System.getProperty("i18n.maxchars", "0").replaceAll("m|M", "000000").replaceAll("k|K", "000").replaceAll(",", ""));
            if (maxchars == 0)
            {
            	maxchars = Long.parseLong(fileGroup.getAttribute("maxchars").replaceAll("m|M", "000000").replaceAll("k|K", "000").replaceAll(",", ""));
            }
        }
        catch (Exception e)
        {
        	maxchars = 0;
        }
        

		NodeList nl;
        int i;
        Element e;
        
        // Get exclude rules
        nl = fileGroup.getElementsByTagName("exclude");
        for (i=0; i<nl.getLength(); i++)
        {
            e= (Element)nl.item(i);
            // The first child must be the element's text, so an exclude element with no content
            // throws NullPointerException here.
            String expression = e.getFirstChild().getNodeValue();
            String id = e.getAttribute("id");
            String remove = e.getAttribute("remove");
            String parentID = e.getAttribute("parent-id");
    		// dataindex and datacapture are alternative names joined as text, so if both are set
    		// "1" and "2" read as 12. An empty value still splits into one empty entry.
    		String[] indexList = (e.getAttribute("dataindex") + e.getAttribute("datacapture")).split(",");

    		// Entries that fail to parse keep the array default 0, so "1,x,3" gives [1, 0, 3] and
    		// an empty value gives [0].
    		int dataindex[] = new int[indexList.length];
            for (int n = 0; n < indexList.length; n++)
    		{
            	try
				{
					dataindex[n] = Integer.parseInt(indexList[n]);
				}
            	catch (Exception ex)
            	{
            	}
    		}
            
            eArray.add(new ExcludeRule(id, parentID, expression, dataindex, remove));
        }

        
        // Get include rules
        nl = fileGroup.getElementsByTagName("include");
        for (i=0; i<nl.getLength(); i++)
        {
            e= (Element)nl.item(i);

            String outerID = e.getAttribute("outer-id");
            String unmatchID = e.getAttribute("unmatch-id");
            String expression = e.getFirstChild().getNodeValue();
            String id = e.getAttribute("id");
            String parentID = e.getAttribute("parent-id");
            String keyIndex = e.getAttribute("keyindex") + e.getAttribute("keycapture");
			
			// A missing or unparsable data capture becomes 0, while the memo capture below becomes
			// -1.
			int dataindex;
			try
			{
				dataindex = Integer.parseInt(e.getAttribute("dataindex") + e.getAttribute("datacapture"));
			}
			catch (Exception ex)
			{
				dataindex = 0;
			}

			int memoindex;
			try
			{
				memoindex = Integer.parseInt(e.getAttribute("memoindex") + e.getAttribute("memocapture"));
			}
			catch (Exception ex)
			{
				memoindex = -1;
			}
			

			String filterInclude = e.getAttribute("includefilter");
			String filterExclude = e.getAttribute("excludefilter");
			// includefilter wins, and filefilter is read only when includefilter is empty.
			if (filterInclude.length() == 0)
			{
				filterInclude = e.getAttribute("filefilter");
			}
			
			String description = e.getAttribute("description");
            
			iArray.add(new IncludeRule(id, outerID, unmatchID, parentID, expression, keyIndex, dataindex, memoindex, 
			                           filterInclude, filterExclude, description));
        }
		
		
        // Get validation rules
        nl = fileGroup.getElementsByTagName("validation");
        for (i=0; i<nl.getLength(); i++)
        {
            e= (Element)nl.item(i);
            // The text content is the validation pattern; an empty element throws.
            String expression = e.getFirstChild().getNodeValue();
            
			vArray.add(new ValidationRule(expression));
        }
        

		// Get conversion rules
        nl = fileGroup.getElementsByTagName("convert");
        for (i=0; i<nl.getLength(); i++)
        {
            e= (Element)nl.item(i);

			// "from" has priority over "for-source", and "to" over "for-translation". item(0) is
			// null for a missing child and getFirstChild is null for an empty one. Both cases end
			// in the caught NullPointerException, which leaves the empty string so the fallback is
			// tried. Either side can still end up empty.
			String s = "";
			String t = "";
            try
            {
                s = e.getElementsByTagName("from").item(0).getFirstChild().getNodeValue();
            }
            catch (NullPointerException ex)
            {
            }
			
            if (s.length() == 0)
			{
				try
				{
					s = e.getElementsByTagName("for-source").item(0).getFirstChild().getNodeValue();
				}
				catch (NullPointerException ex)
				{
				}
			}
            
            try
            {
                t = e.getElementsByTagName("to").item(0).getFirstChild().getNodeValue();
            }
            catch (NullPointerException ex)
            {
            }
			
            if (t.length() == 0)
			{
				try
				{
					t = e.getElementsByTagName("for-translation").item(0).getFirstChild().getNodeValue();
				}
				catch (NullPointerException ex)
				{
				}
			}
            
			cArray.add(new ConvertRule(s, t));
        }


        // Get extraction rules (only targets whose parent is 'file')
        nl = fileGroup.getElementsByTagName("target");
        for (i=0; i<nl.getLength(); i++)
        {
            e= (Element)nl.item(i);
            
            // getElementsByTagName returns matches at any depth, so this check keeps only targets
            // placed directly inside a file element.
            if (e.getParentNode().getNodeName().equals("file"))
            {
                String keyIndex             = e.getAttribute("keyindex") + e.getAttribute("keycapture");
                String dataIndex            = e.getAttribute("dataindex") + e.getAttribute("datacapture");
                
                // The rule still receives the empty string as its data index; the warning only
                // reports it.
                if (dataIndex.length() == 0)
                {
                    I18ntool.systemout.println();
                    I18ntool.systemout.println("*** WARNING *** dataindex was not specified in this rule. It is assumed to be zero.");
                    I18ntool.systemout.println();
                }

                // The replace and memo captures become -1 when they are absent or do not parse.
                int replaceIndex;
                try
                {
                    replaceIndex = Integer.parseInt(e.getAttribute("replaceindex") + e.getAttribute("replacecapture"));
                }
                catch (Exception ex)
                {
                    replaceIndex = -1;
                }
                
                int memoIndex;
                try
                {
                    memoIndex = Integer.parseInt(e.getAttribute("memoindex") + e.getAttribute("memocapture"));
                }
                catch (Exception ex)
                {
                    memoIndex = -1;
                }
                
				// This local hides the group's encoding field, so the rule gets only the target's
				// own attribute, which is empty when absent.
				String encoding = e.getAttribute("encoding");
                String contentFilter        = e.getAttribute("contentfilter");
                // include-id and parent-id are alternative names, concatenated into one start id.
                String idStart              = e.getAttribute("include-id") + e.getAttribute("parent-id");
                String idContent            = e.getAttribute("content-id");
                String idCross              = e.getAttribute("cross-id");
                String idRegExp             = e.getAttribute("regex-id");
                String idPseudo             = e.getAttribute("pseudo-id");
                String width                = e.getAttribute("width");
                String widthIndex           = e.getAttribute("widthindex") + e.getAttribute("widthcapture");
				String status               = e.getAttribute("status");
				String lstatus              = e.getAttribute("lstatus");
				
				boolean isWidthByChar = false;
			
				// A width such as "40,char" splits into width "40" with the by-character flag set.
				// Any other second part leaves the flag false.
				if (width.contains(",")) {
					String s[] = width.split(",");
				 	if ((s.length > 1) && (s[1].equalsIgnoreCase("char"))) {
				 		isWidthByChar = true;
				 	}
				 	width = s[0];
				}

                // The width capture is used only when no width is given, and it takes the same
                // ",char" suffix, so "2,char" gives capture "2" with the flag set. When both are
                // present the warning is printed and the capture is cleared, so only the fixed
                // width reaches the rule.
                if (!widthIndex.isEmpty()) {
                	if (width.isEmpty()) {
                		if (widthIndex.contains(",")) {
                			String s[] = widthIndex.split(",");
                		 	if ((s.length > 1) && (s[1].equalsIgnoreCase("char"))) {
                		 		isWidthByChar = true;
                		 	}
                		 	widthIndex = s[0];
                		}
                	} else {
						I18ntool.systemout.println();
						I18ntool.systemout.println("*** WARNING *** Both widthcapture and width were specified in this rule. 'widthcapture' will be ignored.");
						I18ntool.systemout.println();
                		widthIndex = "";
                	}
				}
                
				
				String description = e.getAttribute("description");
                String padding = e.getAttribute("padding");
                String pseudo = e.getAttribute("pseudo");
				String continuation = e.getAttribute("continuation");
                
				String filterInclude = e.getAttribute("includefilter");
				String filterExclude = e.getAttribute("excludefilter");
				if (filterInclude.length() == 0)
				{
					filterInclude = e.getAttribute("filefilter");
				}
				
                String expression = e.getFirstChild().getNodeValue();
				
                // An empty mappingfilter keeps the rule unconditionally. Otherwise the rule is
                // added only when the expression is found anywhere in the mapping string. For
                // example, "^ja" keeps it for mapping "ja_JP" and drops it for "en".
                Pattern mappingFilter = Pattern.compile(e.getAttribute("mappingfilter"));

				if (mappingFilter.pattern().equals("") || (mappingFilter.matcher(mapping).find()))
				{
					tArray.add(new TargetRule(idStart, idCross, idRegExp, idPseudo, continuation,
					                      idContent, contentFilter, width, padding, pseudo,
					                      keyIndex, dataIndex, replaceIndex, widthIndex, memoIndex,
					                      description, expression, isWidthByChar, filterInclude, filterExclude, status, lstatus, encoding));
				}
            }
        }
        
    }

    public String getPath()
    {
        return path;
    }
    
    public Pattern getIncludeFilter()
    {
        return includeFilter;
    }
    
    public Pattern getExcludeFilter()
    {
        return excludeFilter;
    }
    
    public String getReadEncoding()
    {
     	// The encoding may hold "read,write", and the read side is the first part, so
     	// "UTF-16,UTF-8" reads as UTF-16.
     	String s[] = encoding.split(",");
    	return s[0];
    }
    
    public String getWriteEncoding()
    {
     	// Returns the second part when there is one, otherwise the same value as the read side, so
     	// "UTF-8" alone serves for both.
     	String s[] = encoding.split(",");
     	if (s.length > 1) {
     		return s[1];
     	} else {
            return s[0];
     	}
    }
    
    public boolean isRecursive()
    {
        // Only yes, on, enable or true, in any letter case, count as recursive; every other value
        // returns false.
        if (recursive.equalsIgnoreCase("yes") || recursive.equalsIgnoreCase("on") || 
            recursive.equalsIgnoreCase("enable") || recursive.equalsIgnoreCase("true"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public String filter()
    {
        return filter;
    }
    
    public String getPathID()
    {
        return pathID;
    }
    
    public String getBOM()
    {
        return bom;
    }
    
    public Long maxsize()
    {
        return maxsize;
    }

    public Long maxlines()
    {
        return maxlines;
    }
    
    public Long maxchars()
    {
        return maxchars;
    }


	public ArrayList<ExcludeRule> getExcludeArray()
    {
        return eArray;
    }

	public ArrayList<IncludeRule> getIncludeArray()
    {
        return iArray;
    }

    public ArrayList<ValidationRule> getValidationArray()
    {
        return vArray;
    }
    
    public ArrayList<ConvertRule> getConvertArray()
    {
        return cArray;
    }

    public ArrayList<TargetRule> getTargetArray()
    {
        return tArray;
    }


}
