/*
 * Holds one configured rule: a target regex compiled in multiline and dotall mode, include and
 * exclude filter patterns, and the ID, width, padding, pseudo and status settings passed in. The
 * constructor turns the comma-separated key and data capture-index lists and the width string into
 * integers, using 0 for any entry that does not parse. The remaining methods are getters, plus
 * setPattern, which recompiles the target regex.
 */
package com.ca.gpo.iag.i18ntool;

import java.util.ArrayList;
import java.util.regex.Pattern;

class TargetRule
{
	private String 		includeID;
	private String 		contentID;
	private String 		crossID;
	private String 		regexID;
	private String 		pseudoID;
	private String 		continuation;
	private String 		contentFilter;
	private String 		pseudo;
	private Pattern			regExp;
	private int 			replaceIndex;
	private ArrayList<Integer>	keyArray;
	private ArrayList<Integer>	dataArray;
	private String 		width;
	private String 		padding;
	private int			widthIndex;
	private int			memoIndex;
	private boolean			isWidthByChar;
	private String 		description;
	private Pattern			includeFilter		= null;
	private Pattern			excludeFilter		= null;
	private String 		status				= null;
	private String 		lstatus				= null;
	private	String					encoding			= null;

	public TargetRule(
						String includeID,
						String crossID,
						String regexID,
						String pseudoID,
						String continuationRule,
						String contentID,
						String contentFilter,
						String width,
						String padding,
						String pseudo,
						String key,
						String data,
						int replace,
						String widthString,
						int memo,
						String desc,
						String targetRegExp,
						boolean isWidthByChar,
						String includeFilter,
						String excludeFilter,
						String status,
						String lstatus,
						String encoding
	) 
	{
		int indexValue;
		this.keyArray	= new ArrayList<Integer>();
		this.dataArray	= new ArrayList<Integer>();
		this.includeID	= includeID;
		this.crossID	= crossID;
		this.regexID	= regexID;
		this.pseudoID	= pseudoID;
		this.continuation	= continuationRule;
		this.contentID		= contentID;
		this.contentFilter	= contentFilter;
		this.width			= width;
		this.padding		= padding;
		this.pseudo			= pseudo;
		this.description	= desc;
		// MULTILINE makes ^ and $ match at every line break, and DOTALL lets . match newlines, so
		// one match can span several lines; setPattern compiles with the same flags.
		this.regExp			= Pattern.compile(targetRegExp, Pattern.MULTILINE | Pattern.DOTALL);
		this.replaceIndex	= replace;
		this.memoIndex		= memo;
		this.isWidthByChar	= isWidthByChar;
		// Both filters are compiled with no flags, and an invalid expression throws
		// PatternSyntaxException here, so the rule is never built.
		this.includeFilter	= Pattern.compile(includeFilter);
		this.excludeFilter	= Pattern.compile(excludeFilter);
		this.status			= status;
		this.lstatus		= lstatus;
		this.encoding		= encoding;

		// capture-index
		if(key.length() > 0)
		{
			String[] values = key.split(",");
			for(int i=0; i<values.length; i++)
			{
				try
				{
					// Any entry that is not an integer becomes 0; spaces around it are ignored,
					// so "1, 2" gives [1, 2].
					indexValue = Integer.parseInt(values[i].trim());
				}
				catch(Exception e)
				{
					indexValue = 0;
				}
				this.keyArray.add(indexValue);
			}
		}

		// data-index
		if(data.length() > 0)
		{
			// Data entries are not trimmed, unlike key entries, and Integer.parseInt rejects
			// surrounding spaces, so "1, 2" gives [1, 0].
			String[] values = data.split(",");
			for(int i=0; i<values.length; i++)
			{
				try
				{
					indexValue = Integer.parseInt(values[i]);
				}
				catch(Exception e)
				{
					indexValue = 0;
				}
				this.dataArray.add(indexValue);
			}
			// A single entry is repeated to give two indices, so "3" becomes [3, 3].
			if(this.dataArray.size() < 2)
			{
				// to avoid mistake of programming.
				this.dataArray.add(this.dataArray.get(0));
			}
		}
		else
		{
			// An empty data string gives [0, 0], so callers still find two indices.
			this.dataArray.add(0);
			this.dataArray.add(0);
		}

		this.widthIndex = 0;
		try
		{
			// A null or non-numeric width string makes parseInt throw, which leaves widthIndex at
			// 0.
			this.widthIndex = Integer.parseInt(widthString);
		}
		catch(Exception e)
		{
			this.widthIndex = 0;
		}
	}

	public String getContinuationRule()
	{
		return this.continuation;
	}

	public String getIncludeID()
	{
		return this.includeID;
	}

	public String getContentID()
	{
		return this.contentID;
	}

	public String getCrossID()
	{
		return this.crossID;
	}

	public String getRegexID()
	{
		return this.regexID;
	}

	public String getPseudoID()
	{
		return this.pseudoID;
	}

	public String getPadding()
	{
		return this.padding;
	}

	public String getWidth()
	{
		return this.width;
	}

	public boolean isWidthByChar()
	{
		return this.isWidthByChar;
	}

	public String getContentFilter()
	{
		return this.contentFilter;
	}

	public boolean isPseudo()
	{
		// no|false|disable|off
		if(this.pseudo.equalsIgnoreCase("no") ||
		   this.pseudo.equalsIgnoreCase("off") ||
		   this.pseudo.equalsIgnoreCase("disable") ||
		   this.pseudo.equalsIgnoreCase("false"))
		{
			return false;
		}
		return true;
	}
	
	public ArrayList<Integer> getKeyIndex()
	{
		// The internal list itself is returned, so any change a caller makes to it changes this
		// rule.
		return this.keyArray;
	}

	public ArrayList<Integer> getDataIndex()
	{
		return this.dataArray;
	}

	public int getReplaceIndex()
	{
		return this.replaceIndex;
	}

	public int getWidthIndex()
	{
		return this.widthIndex;
	}

	public int getMemoIndex()
	{
		return this.memoIndex;
	}

	public void setPattern(String p)
	{
		// Only the target regex is replaced; the include and exclude filters keep the patterns set
		// by the constructor.
		this.regExp = Pattern.compile(p, Pattern.MULTILINE | Pattern.DOTALL);
	}
	
	public Pattern getPattern()
	{
		return this.regExp;
	}

	public String getDescription()
	{
		return this.description;
	}
	
	public Pattern getIncludeFilter()
	{
		return this.includeFilter;
	}

	public Pattern getExcludeFilter()
	{
		return this.excludeFilter;
	}

	public String getStatus()
	{
		return this.status;
	}	

	public String getLStatus()
	{
		return this.lstatus;
	}
	
	public String getEncoding() {
		return this.encoding;
	}

}
