/*
 * Runs the whole align operation inside the constructor, reading its inputs from static settings
 * on I18ntool. It loads a data file plus primary and secondary files, then checks that they hold
 * the same number of translation units and that each pair at the same position agrees on file
 * name, rule and sequence. For each pair it copies the secondary unit's replace text into the
 * primary unit, marks it MERGED and adds it to the data file. When a report file name is set, it
 * writes filter settings and per-file unit and word totals, then closes the data file and prints a
 * short summary to the console.
 */
package com.ca.gpo.iag.i18ntool;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * 
 * Alignment process
 *   - data
 *   - primary
 *   - secondary
 * 
 * Translation units of the primary and secondary files are paired by position;
 * the primary unit takes the replace text of the secondary unit, is marked
 * MERGED and added to the data file.
 *
 */
class Align {
	private long tempTime = 0;
    /**
     * Aligns the primary file with the secondary file
     * @throws I18ntoolException throw I18ntoolException
     */
    public Align() throws I18ntoolException {
    	// Stays null when no report file name is given; both later uses sit behind the same
    	// reportFilename length check, so it is never dereferenced in that case.
    	PrintWriter outf = null;
    	
        //data
        if (I18ntool.i18nFilename == null)
        	throw new I18ntoolException(-1, "-data needs to be specified");
        
        //XLIFF data file parsing
        I18nFile i18nFile = new I18nFile("extract",
        		I18ntool.i18nFilename, 
        		I18ntool.i18nXSLT[0], 
        		I18ntool.defaultDelimiter, 
        		I18ntool.matchingLevel[0],
        		null);

        //primary and secondary
        I18nFile primaryFile;
        I18nFile secondaryFile;

        // These checks run only after the data file has been parsed, so a missing -primary or
        // -secondary is reported only after that load.
        if (I18ntool.primaryFilename == null)
        	throw new I18ntoolException(-1, "-primary needs to be specified.");
        
        if (I18ntool.secondaryFilename == null)
        	throw new I18ntoolException(-1, "-secondary needs to be specified.");
        
        // Both inputs use mode "update" with XSLT slots 1 and 2 and their own filter maps; the
        // secondary uses only the first entry of secondaryFilename.
        primaryFile = new I18nFile("update", 
        			I18ntool.primaryFilename, 
        			I18ntool.i18nXSLT[1], 
        			I18ntool.defaultDelimiter, 
        			I18ntool.matchingLevel[0],
        			I18ntool.primaryFilterMap);
        
        secondaryFile = new I18nFile("update", 
    			I18ntool.secondaryFilename[0], 
    			I18ntool.i18nXSLT[2], 
    			I18ntool.defaultDelimiter, 
    			I18ntool.matchingLevel[0],
    			I18ntool.secondaryFilterMap);
        
        // Units are paired by position, so the counts must match; for example, 120 primary units
        // against 118 secondary units throws with both counts, and nothing is aligned.
        if (primaryFile.size() != secondaryFile.size()) {
        	I18ntool.errorCount++;            
        	throw new I18ntoolException(-1, 
        			"Invalid file length.\r\n\r\n" +
        			"Translation unit count is different between -primary and -secondary.",
        		    "Primary:" +
                    "\r\n    filename: " + I18ntool.primaryFilename + 
                    "\r\n    translation unit: " + primaryFile.size() +
                    "\r\n" +
                    "Secondary:" +
                    "\r\n    filename: " + I18ntool.secondaryFilename[0] + 
                    "\r\n    translation unit: " + secondaryFile.size()
        			);            
        }
        else {
        	// The first mismatch at any index throws; units already added to i18nFile stay there,
        	// but the close call below is never reached.
        	for (int index = 0;index < primaryFile.size();index++) {
        		//primary filename maybe relative path or absolute path, compare the last part only
        		String f1 = primaryFile.get(index).getFilename();
        		String f2 = secondaryFile.get(index).getFilename();
        		
        		try {
        			// Keeps the text from the last platform separator on, so
        			// "src/res/a.properties" and "/build/a.properties" both become "/a.properties"
        			// on a '/' platform. With no separator, lastIndexOf gives -1, substring
        			// throws, and the catch keeps the full name.
        			f1 = f1.substring(f1.lastIndexOf(System.getProperty("file.separator")));
        		}
        		catch (Exception e) {}
        		try {
        			f2 = f2.substring(f2.lastIndexOf(System.getProperty("file.separator")));
        		}
        		catch (Exception e) {}

        		// The comparison ignores case, so "/A.properties" matches "/a.properties".
        		if (!f1.equalsIgnoreCase(f2)) {
        			I18ntool.errorCount++;
        			throw new I18ntoolException(-1, 
        					"Invalid file name.\r\n\r\n" +
        					"Filename in translation unit is different between " +
	                        "-primary and -secondary.", 
	                        "Primary:" +
	                        "\r\n    FILE = %s" + primaryFile.get(index).getFilename()+
	                        "\r\n    RULE = %s" + primaryFile.get(index).getNoseqRule() + "#" + primaryFile.get(index).getSeq() +
	                        "\r\n    ID   = %s" + primaryFile.get(index).getID() +
	                        "\r\n    TARGET = %s" + primaryFile.get(index).getTargetText() +
	                        "\r\n" +
	                        "Secondary:" +
	                        "\r\n    FILE = %s" + secondaryFile.get(index).getFilename() +
	                        "\r\n    RULE = %s" + secondaryFile.get(index).getNoseqRule() + "#" + secondaryFile.get(index).getSeq() +
	                        "\r\n    ID   = %s" + secondaryFile.get(index).getID() +
	                        "\r\n    TARGET = %s" + secondaryFile.get(index).getTargetText()
        					);
                    
        		}
        		
        		// Both the rule and its sequence number must agree for the pair to be accepted.
        		if (primaryFile.get(index).getNoseqRule() != secondaryFile.get(index).getNoseqRule() ||
        			primaryFile.get(index).getSeq() != secondaryFile.get(index).getSeq()) {
        			I18ntool.errorCount++;
        			throw new I18ntoolException(-1, 
        					"Invalid rule in translation unit.\r\n\r\n" +
        					"Rule in translation unit is different between " +
	                        "-primary and -secondary.", 
	                        "Primary:" +
	                        "\r\n    FILE = %s" + primaryFile.get(index).getFilename()+
	                        "\r\n    RULE = %s" + primaryFile.get(index).getNoseqRule() + "#" + primaryFile.get(index).getSeq() +
	                        "\r\n    ID   = %s" + primaryFile.get(index).getID() +
	                        "\r\n    TARGET = %s" + primaryFile.get(index).getTargetText() +
	                        "\r\n" +
	                        "Secondary:" +
	                        "\r\n    FILE = %s" + secondaryFile.get(index).getFilename() +
	                        "\r\n    RULE = %s" + secondaryFile.get(index).getNoseqRule() + "#" + secondaryFile.get(index).getSeq() +
	                        "\r\n    ID   = %s" + secondaryFile.get(index).getID() +
	                        "\r\n    TARGET = %s" + secondaryFile.get(index).getTargetText()
        					);
        		}
        		
                TranslationUnit pTU = primaryFile.get(index);
                TranslationUnit sTU = secondaryFile.get(index);
                
                // Only the replace text moves across; the primary unit keeps its own filename, ID
                // and target, and that same object is what goes into the data file.
                pTU.setReplaceText(sTU.getReplaceText()); //replace translation text in primary unit with text from secondary unit
                // Every aligned unit gets the MERGED status with the first matching level and a
                // fixed value of 100.
                pTU.setStatus(new TranslationUnitStatus(TranslationUnitStatus.STATUS.MERGED, 
																							     I18ntool.matchingLevel[0], 
																							     100));
                i18nFile.add(pTU);
            }
        }
        
        // The report is optional; missing parent directories are created and an existing read-only
        // report is made writable before it is overwritten in UTF-8.
        if (I18ntool.reportFilename.length() > 0) {
        	try {
        		File f = new File(I18ntool.reportFilename);
        		if (f.getParentFile() != null) {
        			File newDir = new File(f.getParentFile().getAbsolutePath());
        			if (!newDir.exists()) newDir.mkdirs();
        		}
        		if (f.exists()) f.setWritable(true); //reset the read only
        		outf = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(I18ntool.reportFilename), "UTF-8")));
        	
        	//OK, output part of the report
            i18nFile.sortByFile();
            outf.println();
            outf.println("General Options:");
            outf.print("- Primary   filter: ");
            // Only the FILE, LSTATUS and STATUS keys are echoed, each as its regex pattern; other
            // keys in the filter map are not printed.
            if (!I18ntool.primaryFilterMap.isEmpty()) {
        		if (I18ntool.primaryFilterMap.containsKey("FILE"))
        			outf.printf(" FILE(%s)", I18ntool.primaryFilterMap.get("FILE").pattern());            		
        		if (I18ntool.primaryFilterMap.containsKey("LSTATUS"))
        			outf.printf(" LSTATUS(%s)", I18ntool.primaryFilterMap.get("LSTATUS").pattern());            		
        		if (I18ntool.primaryFilterMap.containsKey("STATUS"))
        			outf.printf(" STATUS(%s)", I18ntool.primaryFilterMap.get("STATUS").pattern());
        	}
            outf.println();
            outf.print("- Secondary filter: ");
            if (!I18ntool.secondaryFilterMap.isEmpty()) {
        		if (I18ntool.secondaryFilterMap.containsKey("FILE"))
        			outf.printf(" FILE(%s)", I18ntool.secondaryFilterMap.get("FILE").pattern());            		
        		if (I18ntool.secondaryFilterMap.containsKey("LSTATUS"))
        			outf.printf(" LSTATUS(%s)", I18ntool.secondaryFilterMap.get("LSTATUS").pattern());            		
        		if (I18ntool.secondaryFilterMap.containsKey("STATUS"))
        			outf.printf(" STATUS(%s)", I18ntool.secondaryFilterMap.get("STATUS").pattern());
        	}
            outf.println();
            outf.println();
            outf.println("Starting align process....");
            outf.println();
            
            // totalWC and totalUnit are per-file subtotals reset at each file boundary, while the
            // grand totals run across all units.
            int totalWC = 0;
            int totalUnit = 0;
            int grandtotalWC = 0;
            int grandtotalUnit = 0;
            //Start loop
            for (int index = 0; index < i18nFile.size(); index++) {
                TranslationUnit iTU = i18nFile.get(index);

                //Working on word count
                int wordCount = 0;
                // Words are the non-empty pieces left after splitting on single whitespace
                // characters: "Save  file" splits into "Save", "" and "file", which counts as 2.
                String[] sp = iTU.getTargetText().split("\\s");
                for (int inner = 0; inner < sp.length; inner++) {
                    if (sp[inner].length() > 0) wordCount++;
                }
                totalWC += wordCount;
                totalUnit++;
                grandtotalWC += wordCount;
                grandtotalUnit++;

                //FILE change.... output information
                if (index == (i18nFile.size() - 1) ||
                    (!iTU.getFilename().equals(i18nFile.get(index+1).getFilename()))) {
                    // The boundary test above relies on sortByFile having grouped units by file,
                    // and the last-index check short-circuits before index+1 can run past the end.
                    // For files A, A, B, lines print after index 1 (A: 2 units) and after index 2
                    // (B: 1 unit).
                    outf.printf("Aligning ... %s (%,d units/ %,d words)\r\n", 
                    		iTU.getFilename(),
                            totalUnit,
                            totalWC);
                    
                    totalWC = 0;
                    totalUnit = 0;
                }
            }
            
            outf.println();
            outf.println(".....align process completed");
            outf.println();
            outf.printf("Total: %,d units/ %,d words\r\n",                    
                    grandtotalUnit,
                    grandtotalWC);
            
            outf.printf("\r\n\r\n");
        	}
        	catch (Exception e) {
        		// Any I/O or formatting failure is rethrown with only its message; the original
        		// exception type is not kept.
        		throw new I18ntoolException(-1, e.getMessage());
        	}
        }      	    	
        
        //OK, close and output
        i18nFile.close(I18ntool.matchingLevel[0], I18ntool.dataFilterMap);
        
    	// The footer is written after the data file is closed, so the elapsed time it reports
    	// includes that close.
    	if (I18ntool.reportFilename.length() > 0) {
    		try {
    			outf.printf("-----------------------------------------\r\n");
            	outf.printf("%s version = %s\r\n", I18ntool.toolname, I18ntool.version);
        		outf.printf("Copyright (C) 2007-2016 Example Corp. All rights reserved.");
                // Elapsed time is measured from I18ntool.startuptime, so it covers the whole run
                // and not just this constructor.
                outf.printf("\r\nElapsed time = %,d ms.\r\n", System.currentTimeMillis() - I18ntool.startuptime);
            	outf.printf("-----------------------------------------\r\n");
        		outf.close();
        	}
        	catch (Exception e) {
                throw new I18ntoolException(-1, e.getMessage());
        	}
    	}
        
        //log
        System.out.printf(" \r\nElapsed time = %,d ms.\r\n", System.currentTimeMillis() - I18ntool.startuptime);
        // The aligned count is the primary size because, once no exception is thrown, the loop has
        // processed every primary unit.
        System.out.printf(" %,d units aligned.\r\n", primaryFile.size());
        System.out.printf(" Primary   have %,d units.\r\n", primaryFile.size());
        System.out.printf(" Secondary have %,d units.\r\n", secondaryFile.size());

    }
}
