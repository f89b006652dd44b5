/*
 * Holds one pseudo mapping rule's settings under its id: random selection, prefix and postfix
 * flags, whether prefix and postfix are the same, full or partial expansion, and the expansion
 * string and percentage. PseudoMappingRule builds one per rule element and looks it up by id. The
 * fields are set only in the constructor.
 */
package com.ca.gpo.iag.i18ntool;

class PrePostfix {
	private String id;
	private boolean needPrefix;
	private boolean needPostfix;
	private boolean isRandom;
	private boolean isSame;
	private boolean isFullexpansion;
	private String expansionString;	
	private int expansionPercentage;		
	
	/*
	 * Constructor 
	 */
	public PrePostfix(String i, boolean r, boolean pr, boolean po, boolean s, boolean full, String es, int ep) {
		id=i;
		isRandom=r;
		needPrefix=pr;
		needPostfix=po;	
		isSame=s;
		isFullexpansion=full;
		expansionString=es;	
		expansionPercentage=ep;
	}

	public String getID() { return id; }
	public boolean israndom(){return isRandom;}
	public boolean needPrefix() { return needPrefix; }
	public boolean needPostfix() { return needPostfix; }
	public boolean isSame() { return isSame; }
	public boolean isFullexpansion() { return isFullexpansion; }
	public String expansionString() { return expansionString; }	
	public int expansionPercentage() { return expansionPercentage; }		
}
