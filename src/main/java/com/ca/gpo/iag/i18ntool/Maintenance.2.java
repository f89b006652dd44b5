package com.ca.gpo.iag.i18ntool;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks translated text against width limits and copies or hashes files in a tree. Reports go to
 * outf, which must be set before any method runs.
 */
class Maintenance {

	PrintWriter outf = null;

	// [width=512]
	// [encoding=ISO-8859-1 width=512]
	// [encoding=ISO-8859-1 width=512,char]
	// [encoding=ISO-8859-1 width=512,char padding="…"]
	Pattern regexpWidth = Pattern.compile("(?i)(?:^|\\s)width=\\s*?(\\d+)(,byte|,char)?");
	Pattern regexpEncoding = Pattern.compile("(?i)(?:^|\\s)encoding=(\\S+)");
	Pattern regexpPadding = Pattern.compile("(?i)(?:^|\\s)padding=\"([^\"]*?)\"");

	public boolean isValidWidth(TranslationUnit TU, boolean needMessage) {
		Matcher matcherWidth = regexpWidth.matcher(TU.getParam());
		Matcher matcherEncoding = regexpEncoding.matcher(TU.getParam());
		Matcher matcherPadding = regexpPadding.matcher(TU.getParam());

		// The width check applies only when the param has both width= and encoding=; otherwise the
		// text always passes. A width that fails to parse stays 0.
		if (matcherWidth.find() && matcherEncoding.find()) {
			int width = 0;
			try {
				width = Integer.parseInt(matcherWidth.group(1));
			} catch (Exception e) { }
			String Encoding = matcherEncoding.group(1);
			String PaddingText = "";
			if (matcherPadding.find()) {
				PaddingText = matcherPadding.group(1);
			}

			String ReplaceText = TU.getReplaceText();
			int stringlength = 0;
			int paddinglength = 0;

			try {
				// The ",char" suffix counts characters; otherwise length is bytes in the named
				// encoding. If encoding throws, both lengths stay 0 and the text passes.
				if (matcherWidth.group(2) != null && matcherWidth.group(2).equalsIgnoreCase(",char")) {
					stringlength = ReplaceText.length();
					paddinglength = PaddingText.length();
				} else {
					stringlength = ReplaceText.getBytes(Encoding).length;
					paddinglength = PaddingText.getBytes(Encoding).length;
				}
			} catch (Exception e) { }

			int ReplaceLength = ReplaceText.length();
			// Trailing padding does not count toward width. For example, with width 10, a 12-char
			// text ending in four spaces and padding " ", the length goes 12, 11, 10 and stops.
			// Only the first padding char is compared, but the full padding length is subtracted
			// each step.
			while (PaddingText.length() > 0 && stringlength > width) {
				ReplaceLength--;
				if (ReplaceText.charAt(ReplaceLength) != PaddingText.charAt(0)) break;
				stringlength = stringlength - paddinglength;
			}

			if (stringlength > width) {
				if (needMessage) {
					outf.println();
					outf.println("*** WARNING *** Translated text will be truncated.");
					outf.println("=======================================================");
					outf.println("File = " + TU.getFilename());
					outf.println("TargetText (" + width + ") = " + TU.getTargetText());
					outf.println("ReplaceText (" + stringlength + ") = " + TU.getReplaceText());
					outf.println("=======================================================");
					outf.println();
				}
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * These counters grow across calls and are never reset here.
	 */
	int countNew = 0;
	int countUpdated = 0;
	int countSkipped = 0;

	/**
	 * Keys are upper-cased paths relative to the primary folder, with no leading backslash. An
	 * empty map treats every file as listed.
	 */
	HashMap<String, Integer> ExistFile = new HashMap<String, Integer>(1000); //File in primary folder

	public void differentialCopy(String currentPath, int secondaryIndex) throws I18ntoolException {
		File pathName = new File(currentPath);
		String[] fileNames = pathName.list();

		for (int i = 0; i < fileNames.length; i++) {
			File inf = new File(pathName.getPath(), fileNames[i]);

			if (inf.isDirectory()) {
				differentialCopy(inf.getPath(), secondaryIndex);
			}

			if (inf.isFile()) {
				try {
					File ref = null;

					// ref stays null for a negative index; that case always skips the file before
					// ref is read.
					if (secondaryIndex >= 0) {
						ref = new File(inf.getPath().replaceFirst(Matcher.quoteReplacement(I18ntool.primaryFilename), Matcher.quoteReplacement(I18ntool.secondaryFilename[secondaryIndex])));
					}
					File ouf = new File(inf.getPath().replaceFirst(Matcher.quoteReplacement(I18ntool.primaryFilename), Matcher.quoteReplacement(I18ntool.i18nFilename)));

					if (inf.getParentFile() != null) {
						File newDir = new File(ouf.getParentFile().getAbsolutePath());
						if (!newDir.exists()) {
							newDir.mkdirs();
						}
					}

					DataInputStream ps = new DataInputStream(new FileInputStream(inf));
					byte[] bp = new byte[(int)inf.length()];
					if (inf.length() > 0) {
						ps.readFully(bp);
					}
					ps.close();

					String filename = inf.getPath().toUpperCase().replaceFirst(Matcher.quoteReplacement(I18ntool.primaryFilename.toUpperCase()), "").replaceFirst("^\\\\", "");
					// Listed files are copied only when absent from or different in the secondary
					// tree; unlisted files are always copied as Added.
					if (ExistFile.size() == 0 || ExistFile.containsKey(filename)) {
						if (secondaryIndex < 0) {
							countSkipped++;
							outf.printf("Skipping ... %s\n", filename);
							continue;
						}
						if (!ref.exists()) {
							countNew++;
							outf.printf("Copying .... %s (Added)\n", filename);
						} else if (ref.length() != inf.length()) {
							countUpdated++;
							outf.printf("Copying .... %s (Updated)\n", filename);
						} else {
							DataInputStream ss = new DataInputStream(new FileInputStream(ref));
							byte[] bs = new byte[(int)inf.length()];
							if (ref.length() > 0) {
								ss.readFully(bs);
							}
							ss.close();
							bs.clone();

							if (Arrays.equals(bp, bs)) {
								countSkipped++;
								outf.printf("Skipping ... %s\n", filename);
								continue;
							} else {
								countUpdated++;
								outf.printf("Copying .... %s (Updated)\n", filename);
							}
						}
					} else {
						countNew++;
						outf.printf("Copying .... %s (Added)\n", filename);
					}

					OutputStream ds = new FileOutputStream(ouf);

					try {
						ds.write(bp);
					}
					catch (Exception e) {
						throw new RuntimeException(e);
					}
					finally {
						if (ds != null) {
							try {
								ds.close();
							} catch (IOException ignore) {}
						}
					}
				} catch (Exception e) {
					// Any failure, including a write, ends the whole walk.
					throw new I18ntoolException(-1, e.getMessage());
				}
			}
		}
	}
	public void generateMD5(String currentPath, String filter) throws I18ntoolException {
		File pathName = new File(currentPath);
		String[] fileNames = pathName.list();
		// The filter may match anywhere in the absolute path; directories are descended
		// regardless.
		Pattern regexpFilter = Pattern.compile(filter);

		for (int i = 0; i < fileNames.length; i++) {
			File inf = new File(pathName.getPath(), fileNames[i]);

			if (inf.isDirectory()) {
				generateMD5(inf.getPath(), filter);
			}

			if (inf.isFile()) {
				if (regexpFilter.matcher(inf.getAbsolutePath()).find()) {
					try {
						DataInputStream ps = new DataInputStream(new FileInputStream(inf));
						byte[] data = new byte[(int)inf.length()];
						if (inf.length() > 0) {
							ps.readFully(data);
						}
						ps.close();

						String MD5 = "";

				    	// A digest failure prints nothing for that file.
				    	try {
				            MessageDigest md = MessageDigest.getInstance("MD5");
				            md.update(data);
				            byte[] digest = md.digest();
				            for (int j = 0; j < digest.length; j++) {
					            // Byte -1 becomes 255, "ff"; 10 becomes "0a", so the digest gives
					            // 32 hex chars.
					            int d = digest[j];
					            if (d < 0)
					                d += 256;
					            if (d < 16)
					                MD5 += "0";
					            MD5 += Integer.toString(d, 16);
					        }

					        outf.println("File = " + inf.getAbsoluteFile());
					        outf.println("MD5 = " + MD5);
					        outf.println("");
				    	} catch (Exception e) { }
					} catch (Exception e) {
						throw new I18ntoolException(-1, e.getMessage());
					}
				}
			}
		}
	}
}
