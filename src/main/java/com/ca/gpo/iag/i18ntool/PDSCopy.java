/*
 * Converts between one file of fixed 80-byte records (I18ntool.pdsFile) and a folder of member
 * files (I18ntool.pdsFolder). unload reads the records, reworks shift-out/shift-in bytes, escapes
 * bytes that do not round-trip through readEncoding and ends each record with CRLF. It then splits
 * the text into members at their ./ ADD NAME= cards, or writes it all as one file when no card is
 * found. load does the reverse: for each file it writes a control card, then turns each CRLF line
 * back into an 80-byte blank-padded record. Both print a summary from counters that neither method
 * resets.
 */
package com.ca.gpo.iag.i18ntool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PDSCopy {
	private int fileCount=0;
	private int errorCount=0;
	private int warningCount=0;
	/**
	 * The encodings come from I18ntool.defaultEncoding. unload decodes records with readEncoding
	 * and writes members with writeEncoding. load reads member files with readEncoding and encodes
	 * records with writeEncoding.
	 */
	private String readEncoding;
	private String writeEncoding;
	
	public PDSCopy(){
		fileCount=0;
		// Set the Encoding mode.
		String[] s=I18ntool.defaultEncoding.split(",");
		readEncoding=s[0];
		writeEncoding=s[0];
		if (s.length>1) {
			writeEncoding=s[1];
		}
	}
	
	/**
	 * upcaseMode raises lower-case letter bytes in single-byte text before they are written.
	 * Exceptions raised inside are rethrown as an I18ntoolException with code -1 and only the
	 * original message.
	 */
	public void unload(boolean upcaseMode) throws I18ntoolException {
		String filename;
		try {
			PrintWriter outf;
			BufferedInputStream in;
			String text;
			byte[] b;
			// The record length; the length check, the record loop and the decode length all
			// depend on it.
			int width=80;
			
			// Reading
			I18ntool.systemout.println("Reading ... " + I18ntool.pdsFile);
			in = new BufferedInputStream(new FileInputStream(I18ntool.pdsFile));
			StringBuilder sb = new StringBuilder();
			b = new byte[width];
			// check rest length 
			if ((in.available()%80)>0){
				errorCount++;
				in.close();
				throw new I18ntoolException(-1,"Invalid file length.\r\n\r\nFile length should be multiples of a specified number using crlf:xx.",
						"File = " + I18ntool.pdsFile);
			}
			
			while(in.read(b) > 0) {
				// offset counts the bytes inserted so far in this record, so output byte i lands
				// at i+offset. nb is six times the width because a single-byte escape turns 1 byte
				// into 6 (480 for a full record), while a double-byte escape turns 2 bytes into
				// 10.
				int offset=0;
				// Reset for each record, so a shift state never carries into the next record.
				boolean isDBCS=false;
				byte[] nb = new byte[width*6];
				for(int i=0; i<b.length; i++) {
					// This is tested before the lone SO and SI branches, so an empty double-byte
					// run turns into two blanks without changing offset or isDBCS.
					if (i<b.length-1 && ((b[i]==14 && b[i+1]==15) || (b[i]==15 && b[i+1]==14))) {
						// An SO SI (or SI SO) pair becomes X'4040'
						nb[i+offset]=64;
						nb[i+offset+1]=64;
						i++;
					} else if (b[i]==14) {
						// ^SO becomes X'40SO'
						nb[i+offset]=64;
						nb[i+offset+1]=b[i];
						offset++;
						isDBCS=true;
					} else if (b[i]==15) {
						// ^SI becomes X'SI40'
						nb[i+offset]=15;
						nb[i+offset+1]=64;
						offset++;
						isDBCS=false;
					} else if (isDBCS) {
						// DBCS
						if (i<width-1) {
							byte[] temp=new byte[]{14,b[i],b[i+1],15};
							// The pair is wrapped in SO/SI, decoded and re-encoded with
							// readEncoding. It counts as mappable only if exactly four bytes come
							// back with the same pair in the middle.
							byte[] checkB=new String(temp,0,4,readEncoding).getBytes(readEncoding);
							if (checkB.length==4 && b[i]==checkB[1] && b[i+1]==checkB[2]) {
								// Mappable character
								nb[i+offset]=b[i];
								nb[i+offset+1]=b[i+1];
								i++;						
							} else {
								// unmappable character, written as an escaped hex value
								nb[i+offset]=15;
								// The &0xff makes a negative byte 0..255 before the hex
								// conversion, so byte -63 gives "c1" rather than "ffffffc1".
								byte[] hex=Integer.toHexString(b[i]&0xff).getBytes(readEncoding);
								nb[i+offset+1]=80;
								nb[i+offset+2]=108;
								nb[i+offset+3]=-25;
								if (hex.length==1) {
									// pad a one-digit hex value with a leading zero
									nb[i+offset+4]=-16;
									nb[i+offset+5]=hex[0];
								} else {
									nb[i+offset+4]=hex[0];
									nb[i+offset+5]=hex[1];
								}
								hex=Integer.toHexString(b[i+1]&0xff).getBytes(readEncoding);
								if (hex.length==1) {
									// pad a one-digit hex value with a leading zero
									nb[i+offset+6]=-16;
									nb[i+offset+7]=hex[0];
								} else {
									nb[i+offset+6]=hex[0];
									nb[i+offset+7]=hex[1];
								}
								nb[i+offset+8]=94;
								nb[i+offset+9]=14;
								offset+=8;
								i++;
							}
						}
					} else {
						// Single Byte
						String checkS=new String(b,i,1,readEncoding);
						byte[] checkB=checkS.getBytes(readEncoding);
						// A byte is escaped when it is non-negative and below 0x40, or when it
						// does not decode to exactly one char that re-encodes to the same single
						// byte. Bytes 0x80 and above are negative, so only the round-trip test
						// applies to them.
						if ((b[i]>=0 && b[i]<0x40) || checkS.length()!=1 || checkB.length!=1 || b[i]!=checkB[0]) {
							// Invalid character, written as an escaped hex value
							byte[] hex;
							hex=Integer.toHexString(b[i]&0xff).getBytes(readEncoding);
							// The escape is three marker bytes, two hex-digit bytes and a closing
							// byte. That is six bytes for one, hence offset+=5.
							nb[i+offset]=80;
							nb[i+offset+1]=108;
							nb[i+offset+2]=-25;
							if (hex.length==1) {
								// pad a one-digit hex value with a leading zero
								nb[i+offset+3]=-16;
								nb[i+offset+4]=hex[0];
							} else {
								nb[i+offset+3]=hex[0];
								nb[i+offset+4]=hex[1];
							}
							nb[i+offset+5]=94;
							offset+=5;
						} else {
							// Upper-case the lower-case letters
							if (upcaseMode && ((-127<=b[i] && b[i]<=-119) || (-111<=b[i] && b[i]<=-103) || (-94<=b[i] && b[i]<=-87))) {
								b[i]=(byte)(b[i]+64);
							}
							nb[i+offset]=b[i];
						}
					}
				}
				// Only width+offset bytes are decoded: the record plus every inserted byte. The
				// CRLF that follows lets the member pattern below work record by record.
				sb.append(new String(nb,0,width+offset,readEncoding));
				sb.append("\r\n");
			}
			in.close();
			text = sb.toString();
			
			// Unloading 
			Pattern p = Pattern.compile("^\\./ +?ADD +?(?:LIST=ALL,)??NAME=(\\S+).*?((?:^.*?)??)(?=^\\./ +?ADD |\\Z)",Pattern.DOTALL | Pattern.MULTILINE);
			Matcher m = p.matcher(text);
			while (m.find()) {
				I18ntool.systemout.println("Unloading ... " + m.group(1) + ", length = " + m.group(2).length());
				// create unloading folder
				File newDir = new File(I18ntool.pdsFolder);
				if (!newDir.exists()) {
					newDir.mkdirs();
				}
				// Store group(1) as a filename.
				byte[] temp=m.group(1).getBytes(readEncoding);
				// The name bytes are decoded again as CP500, whatever readEncoding is.
				filename=new String(temp,"CP500");
				// The body is written with its CRLF record ends and encoded in writeEncoding. A
				// later member with the same name overwrites the earlier file, but both are
				// counted.
				outf=new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(I18ntool.pdsFolder + File.separator + filename),writeEncoding)));
				outf.print(m.group(2));
				outf.close();
				fileCount++;
			}
			
			// No member found: unload the whole file as one member
			if (fileCount==0) {
				// select filename & cutoff extension
				filename=I18ntool.pdsFile.substring(I18ntool.pdsFile.lastIndexOf(System.getProperty("file.separator"))+1);
				if (filename.contains(".")){
					filename=filename.substring(0,filename.lastIndexOf('.'));
				}
				
				I18ntool.systemout.println("Unloading ... " + filename + ", length = " + text.length());
				// create unloading folder
				File newDir = new File(I18ntool.pdsFolder);
				if (!newDir.exists()) {
					newDir.mkdirs();
				}
				outf=new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(I18ntool.pdsFolder + File.separator + filename),writeEncoding)));
				outf.print(text);
				outf.close();
				fileCount++;					
			}
			
			
			// Show the summary
			I18ntool.systemout.printf(" elapsed time = %,d ms.\r\n",System.currentTimeMillis()-I18ntool.startuptime);
			I18ntool.systemout.printf(" %,d files were unloaded.\r\n",fileCount);
			if (errorCount>0) {
				I18ntool.systemout.printf(" %,d errors found.\r\n",errorCount);
			}	
			if (warningCount>0) {
				I18ntool.systemout.printf(" %,d warnings found.\r\n",warningCount);
			}
		} catch (Exception e) {
			throw new I18ntoolException(-1,e.getMessage());
		}
	}
	
	/**
	 * Each regular file in pdsFolder becomes one member: an 80-byte control card followed by one
	 * 80-byte record per line. Files are taken in the order File.list returns them, which that
	 * method does not specify, and subfolders are skipped.
	 */
	public void load() throws I18ntoolException {
		try {
			File pathName = new File(I18ntool.pdsFolder);
			String fileNames[] = pathName.list();
			
			// File.list returns null when the path is not a readable directory.
			if (fileNames==null){
				errorCount++;
				throw new I18ntoolException(-1,"Invalid path.","PDS Folder = " + I18ntool.pdsFolder);
			}
			
			BufferedOutputStream outf;
			// Opening the stream creates or truncates pdsFile before any member is read, so a
			// failure partway through leaves a partial file.
			outf = new BufferedOutputStream(new FileOutputStream(I18ntool.pdsFile));
			for (int i = 0; i < fileNames.length; i++) {
				File f = new File(pathName.getPath(), fileNames[i]);
				if (f.isFile()) {
					I18ntool.systemout.println("Loading ... " + fileNames[i]);
					
					// Build the ./ ADD NAME control card
					int width=80;
					// Spaces are added in blocks of ten until the card reaches at least 80 chars,
					// and only the first 80 bytes are written. After the 12-char prefix, a name
					// longer than 68 chars is cut off.
					String ctlCard = "./ ADD NAME=" + fileNames[i];
					while (ctlCard.length()<width){
						ctlCard+="          ";
					}
					outf.write(ctlCard.getBytes("CP500"),0,width);
					
					// Read the source text.
					BufferedReader in=new BufferedReader(new InputStreamReader(new FileInputStream(f.getAbsolutePath()),readEncoding));
					char[] c=new char[16384];
					int n;
					StringBuilder sb=new StringBuilder();
					while ((n=in.read(c))>0){
						sb.append(c,0,n);
					}
					in.close();
					
					
					// Sized for the longest line, which is truncated to width below.
					byte[] nb = new byte[Math.max(width*6, sb.toString().getBytes(writeEncoding).length)];
					// Lines split only on CRLF, so a bare LF stays inside a line. split drops
					// trailing empty strings, so a final CRLF adds no blank record.
					String[] sp=sb.toString().split("\r\n");
					sb=new StringBuilder();
					for (int j=0;j<sp.length;j++){
						byte[] b=sp[j].getBytes(writeEncoding);
						
						// Check the unmappable character
						if (!sp[j].equals(new String(b,writeEncoding))){
							// Record the message
							warningCount++;
							I18ntool.systemout.println();
							I18ntool.systemout.println("*** WARNING *** Invalid string. Some characters do not convert correctly.");
							I18ntool.systemout.println("=======================================================");
							I18ntool.systemout.println("File = " + fileNames[i]);
							I18ntool.systemout.println("OriginalData = " + sp[j]);
							I18ntool.systemout.println("=======================================================");
							I18ntool.systemout.println();
						}
						
						boolean isDBCS=false;
						// Here offset counts the input bytes dropped so far, so input byte k lands
						// at k-offset.
						int offset=0;
						for (int k=0;k<b.length;k++){
							
							// A blank just before SO is absorbed by bumping offset, so SO takes
							// the blank's slot. Without that blank a warning is logged and SO is
							// written in place.
							if (b[k]==14){
								// X'40SO' becomes ^SO
								if (k>0 && b[k-1]==64){
									offset++;
								} else {
									// Support Data Format Error
									// Record the message
									warningCount++;
									I18ntool.systemout.println();
									I18ntool.systemout.println("*** WARNING *** Need one space for switching DBCS and SBCS.");
									I18ntool.systemout.println("=======================================================");
									I18ntool.systemout.println("File = " + fileNames[i]);
									I18ntool.systemout.println("OriginalData = " + sp[j]);
									I18ntool.systemout.println("=======================================================");
									I18ntool.systemout.println();
								}
								
								nb[k-offset]=14;
								isDBCS=true;
							} else if (b[k]==15){
								// X'SI40' becomes ^SI
								nb[k-offset]=15;
								isDBCS=false;
								// One blank after SI is consumed. When that blank is followed by
								// SO, it is left for the SO branch to absorb, and control falls to
								// the escape test below.
								if (k<b.length-1 && b[k+1]==64 && (k>=b.length-2 || b[k+2]!=14)){
									k++;
									offset++;
								} else 
								// An escaped DBCS value may directly follow ^SI
								if (k>=b.length-8 || b[k+1]!=80 || (b[k+2]!=108 && b[k+2]!=123) || b[k+3]!=-25 || b[k+8]!=94){
									// Support Data Format Error
									// Record the message
									warningCount++;
									I18ntool.systemout.println();									
									I18ntool.systemout.println("*** WARNING *** Need one space for switching DBCS and SBCS.");
									I18ntool.systemout.println("=======================================================");
									I18ntool.systemout.println("File = " + fileNames[i]);
									I18ntool.systemout.println("OriginalData = " + sp[j]);
									I18ntool.systemout.println("=======================================================");
									I18ntool.systemout.println();
								}
							} else if (isDBCS) {							
								// In double-byte mode bytes are copied unchanged until the next
								// SI.
								nb[k-offset]=b[k];
							// Escaped single byte value
							} else if (k<b.length-5 && b[k]==80 && (b[k+1]==108 || b[k+1]==123) && b[k+2]==-25 && b[k+5]==94){
								nb[k-offset]=(byte)Integer.parseInt(new String(b,k+3,2,writeEncoding),16);
								k+=5;
								offset+=5;
							// Escaped double byte value
							} else if (k<b.length-7 && b[k]==80 && (b[k+1]==108 || b[k+1]==123) && b[k+2]==-25 && b[k+7]==94){
								if (k>0 && b[k-1]==64) {
									nb[k-offset-1]=14;
									nb[k-offset]=(byte)Integer.parseInt(new String(b,k+3,2,writeEncoding),16);
									nb[k-offset+1]=(byte)Integer.parseInt(new String(b,k+5,2,writeEncoding),16);
									k+=7;
									offset+=6;
								} else if (k>0 && b[k-1]==15){
									nb[k-offset-1]=(byte)Integer.parseInt(new String(b,k+3,2,writeEncoding),16);
									nb[k-offset]=(byte)Integer.parseInt(new String(b,k+5,2,writeEncoding),16);
									k+=7;
									offset+=7;
								} else {
									// Record the message
									warningCount++;
									I18ntool.systemout.println();								
									I18ntool.systemout.println("*** WARNING *** Need one space character before DBCS.");
									I18ntool.systemout.println("=======================================================");
									I18ntool.systemout.println("File = " + fileNames[i]);
									I18ntool.systemout.println("OriginalData = " + sp[j]);
									I18ntool.systemout.println("=======================================================");
									I18ntool.systemout.println();									
									// The escape is then written as it stands.
									nb[k-offset]=b[k];
									continue;
								}
								// With a trailing blank, the blank becomes SI. So blank, escape,
								// blank (10 bytes) becomes SO, two bytes, SI (4 bytes).
								if (k<b.length-1 && b[k+1]==64) {
									nb[k-offset+1]=15;
									k++;
								} else if (k<b.length-1 && b[k+1]==14) {
									// Convention rule for empty string is to deal with ^SO after DBCS.
									k++;
									offset++;
									isDBCS=true;
								} else {
									// Support Data Format Error
									// Record the message
									warningCount++;
									I18ntool.systemout.println();
									I18ntool.systemout.println("*** WARNING *** Need one space character after DBCS.");
									I18ntool.systemout.println("=======================================================");
									I18ntool.systemout.println("File = " + fileNames[i]);
									I18ntool.systemout.println("OriginalData = " + sp[j]);
									I18ntool.systemout.println("=======================================================");
									I18ntool.systemout.println();
								}
							} else {
								nb[k-offset]=b[k];
							}
							
						}
						
						// Pad the record with spaces.
						for(;b.length-offset<width;offset--){
							nb[b.length-offset]=64;
						}
						
						// Report truncation
						if (b.length-offset>width){
							// Record the message
							warningCount++;
							I18ntool.systemout.println();
							I18ntool.systemout.println("*** WARNING *** String has been truncated.");
							I18ntool.systemout.println("=======================================================");
							I18ntool.systemout.println("File = " + fileNames[i]);
							I18ntool.systemout.println("OriginalData = " + sp[j]);
							I18ntool.systemout.println("OriginalLength = " + b.length);
							// One-Byte Character Truncation
							while (b.length>width) {
								sp[j]=sp[j].substring(0, sp[j].length()-1);
								b=sp[j].getBytes(writeEncoding);
							}
							
							I18ntool.systemout.println("TruncatedData = " + sp[j]);
							I18ntool.systemout.println("=======================================================");
							I18ntool.systemout.println();
						}
						
						outf.write(nb,0,width);
					}
					
					// This counts files, not records.
					fileCount++;
				}
			}
			outf.close();
			
			// Show the summary
			I18ntool.systemout.printf(" elapsed time = %,d ms.\r\n",System.currentTimeMillis()-I18ntool.startuptime);
			I18ntool.systemout.printf(" %,d files were loaded.\r\n",fileCount);
			if (errorCount>0) {
				I18ntool.systemout.printf(" %,d errors found.\r\n",errorCount);
			}			
			if (warningCount>0) {
				I18ntool.systemout.printf(" %,d warnings found.\r\n",warningCount);
			}
		} catch (Exception e) {
			throw new I18ntoolException(-1,e.getMessage());
		}		
	}	
}
