/*
 * Stand-in for the MT client library (com.ca.g11n.mt) and its remote engines, which no registry
 * serves. It translates locally with the glossary files named by the "dictionary" parameter.
 */
package com.ca.g11n.mt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Each glossary line is "source<TAB>translation" (UTF-8). mt() replaces every glossary source
 * phrase in a text by its translation, longest source first; other parameters are not used.
 */
public class MtServer {
	private String[] dictionary = new String[0];

	private MtServer() {
	}

	public static MtServer getMtServer(MtEngine engine) {
		return new MtServer();
	}

	public void setParameters(Map<String, Object> parameters) {
		if (parameters.get("dictionary") instanceof String[]) {
			dictionary = (String[]) parameters.get("dictionary");
		}
	}

	public List<String> mt(List<String> texts) throws MtException {
		// Longest source first, so "Save file" wins over "Save".
		TreeMap<String, String> glossary = new TreeMap<String, String>((a, b) -> a.length() != b.length() ? b.length() - a.length() : a.compareTo(b));
		for (String name : dictionary) {
			try {
				for (String line : Files.readAllLines(Paths.get(name.trim()), StandardCharsets.UTF_8)) {
					String[] pair = line.replace("\uFEFF", "").split("\t", 2);
					if (pair.length == 2 && pair[0].length() > 0) {
						glossary.put(pair[0], pair[1]);
					}
				}
			} catch (IOException e) {
				throw new MtException("The glossary (" + name + ") cannot be read.");
			}
		}
		List<String> result = new ArrayList<String>();
		for (String text : texts) {
			StringBuilder sb = new StringBuilder();
			int i = 0;
			next: while (i < text.length()) {
				for (Map.Entry<String, String> entry : glossary.entrySet()) {
					if (text.startsWith(entry.getKey(), i)) {
						sb.append(entry.getValue());
						i += entry.getKey().length();
						continue next;
					}
				}
				sb.append(text.charAt(i++));
			}
			result.add(sb.toString());
		}
		return result;
	}

	public void close() {
	}
}
