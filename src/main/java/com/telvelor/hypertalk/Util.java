package com.telvelor.hypertalk;

import java.util.HashMap;
import java.util.Map;

public class Util {

	/**
	 * Closes quietly: null and failures to close are ignored.
	 */
	public static void cleanClose(AutoCloseable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads options of the form --name=value or -name=value; an option without a value maps to
	 * "true", and arguments that do not start with a dash are skipped.
	 */
	public static Map<String, String> parseArgs(String[] args, boolean lowerCaseNames) {
		Map<String, String> parsed = new HashMap<String, String>();
		for (String arg : args) {
			if (!arg.startsWith("-"))
				continue;
			String option = arg.replaceFirst("^-+", "");
			int eq = option.indexOf('=');
			String name = eq < 0 ? option : option.substring(0, eq);
			parsed.put(lowerCaseNames ? name.toLowerCase() : name, eq < 0 ? "true" : option.substring(eq + 1));
		}
		return parsed;
	}
}
