/*
 * Collects pseudo mapping rules from XML elements. Each addElement call stores one PrePostfix with
 * the element's settings and one PseudoString per child element, taking the child's tag name as
 * the language and the rule's id. getPseudo cycles through the stored strings for a language and
 * id. The per-id lookups return the first PrePostfix whose id matches case-insensitively, with
 * fixed defaults when none does.
 */
package com.ca.gpo.iag.i18ntool;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class PseudoMappingRule {
	private boolean needPrefix;
	private boolean needPostfix;	
	/**
	 * These flags are overwritten by each addElement call. getPseudo reads isRandom, so the last
	 * element added decides random mode for every id.
	 */
	private boolean isRandom;
	private boolean isSame;
	private boolean isFullexpansion;	
	private ArrayList<PseudoString> rArray;
	private ArrayList<PrePostfix> pArray;
	/**
	 * A cursor into rArray, shared by all languages and ids, that persists between getPseudo
	 * calls.
	 */
	private int offset;
	
	/*
	 * Constructor 
	 */
	public PseudoMappingRule(){
		rArray =new ArrayList<PseudoString>();
		pArray =new ArrayList<PrePostfix>();
		offset=0;
	}
	
	
	/*
	 * Add a rule and its pseudo strings from an XML element.
	 */
	public void addElement(Element element){
		String id;
		String expansionString;	
		int expansionPercentage=0;			
		
		// Fetch and determining values.
		id=element.getAttribute("id");
		expansionString = element.getAttribute("expansion");	
		
		try {
			// A missing or non-numeric percentage makes parseInt throw, leaving the value at 0.
			expansionPercentage = Integer.parseInt(element.getAttribute("percentage"));
		} catch (Exception e) { }
		
		String process = element.getAttribute("process");
		if (process.equalsIgnoreCase("random")){
			isRandom=true;
		} else {
			isRandom=false;
		}
		
		// prefix="postfix" or postfix="prefix" sets isSame. Any value other than "disable" enables
		// the prefix or postfix.
		isSame=false;
		String prefix = element.getAttribute("prefix");
		if (prefix.equalsIgnoreCase("disable")){
			needPrefix=false;
		} else {
			needPrefix=true;
			if (prefix.equalsIgnoreCase("postfix")){
				isSame=true;
			}
		}
		String postfix = element.getAttribute("postfix");
		if (postfix.equalsIgnoreCase("disable")){
			needPostfix=false;
		} else {
			needPostfix=true;
			if (postfix.equalsIgnoreCase("prefix")){
				isSame=true;
			}
		}
		
		String expmode = element.getAttribute("expmode");
		if (expmode.equalsIgnoreCase("partial")){
			isFullexpansion=false;
		} else {
			isFullexpansion=true;
		}		

		// Add a new rule
		pArray.add(new PrePostfix(id,isRandom,needPrefix,needPostfix,isSame,isFullexpansion,expansionString,expansionPercentage));
		
		// Add new children
		NodeList pseudoList = element.getChildNodes();
		
		for ( int i = 0; i < pseudoList.getLength(); i++ ){
			Node childNode = pseudoList.item(i);
			if ( childNode.getNodeType() == Node.ELEMENT_NODE ){
				try{
					// Add one more new string
					rArray.add(new PseudoString(childNode.getNodeName(), id, childNode.getFirstChild().getNodeValue()));
				} catch (NullPointerException e){
					
				}
			}
		}
	}
	
	
	/*
	 * Return the next pseudo string for the language and rule id.
	 */
	public String getPseudo(String lang, String id){
		// Random mode
		if (isRandom){
			// The start index is picked uniformly from 0 up to size-1. With an empty list it is 0,
			// the loop never runs, and "" is returned.
			offset=(int)(Math.random()*rArray.size());
		} 

		// The search starts one past the cursor and wraps, visiting each entry once. With three
		// matching strings and offset 0, successive calls return index 1, then 2, then 0.
		for (int i=0;i<rArray.size();i++){
			offset++;
			// Wrap around to the start of the list
			if (offset>=rArray.size()){
				offset=0;
			}
			if (rArray.get(offset).getLang().equalsIgnoreCase(lang) && rArray.get(offset).getID().equalsIgnoreCase(id)) {
				return rArray.get(offset).getText();
			}
		}

		// No mapping defined for this language and id
		return "";
	}
	
	
	/*
	 * Identify whether prefix should be inserted or not.
	 */
	public boolean needPrefix(String id){
		// An id with no rule yields true here, as it does in needPostfix, isSame and
		// isFullexpansion.
		for (int i=0;i<pArray.size();i++){
			if (pArray.get(i).getID().equalsIgnoreCase(id)){
				return pArray.get(i).needPrefix();
			}
		}
		return true;
	}
	
	/*
	 * Identify whether postfix should be inserted or not.
	 */
	public boolean needPostfix(String id){
		for (int i=0;i<pArray.size();i++){
			if (pArray.get(i).getID().equalsIgnoreCase(id)){
				return pArray.get(i).needPostfix();
			}
		}
		return true;
	}
	
	public boolean isSame(String id){
		for (int i=0;i<pArray.size();i++){
			if (pArray.get(i).getID().equalsIgnoreCase(id)){
				return pArray.get(i).isSame();
			}
		}
		return true;
	}
	
	public boolean isFullexpansion(String id){
		for (int i=0;i<pArray.size();i++){
			if (pArray.get(i).getID().equalsIgnoreCase(id)){
				return pArray.get(i).isFullexpansion();
			}
		}
		return true;
	}
	
	/**
	 * An unknown id gives "" here and 0 from expansionPercentage.
	 */
	public String expansionString(String id){
		for (int i=0;i<pArray.size();i++){
			if (pArray.get(i).getID().equalsIgnoreCase(id)){
				return pArray.get(i).expansionString();
			}
		}
		return "";
	}
	
	public int expansionPercentage(String id){
		for (int i=0;i<pArray.size();i++){
			if (pArray.get(i).getID().equalsIgnoreCase(id)){
				return pArray.get(i).expansionPercentage();
			}
		}
		return 0;
	}

	public int size(){
		return rArray.size();
	}
}
