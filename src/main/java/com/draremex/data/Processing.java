package com.draremex.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the dispatch server's answer: each tag <name>rows</name> holds a table,
 * rows separated by <br>, cells by |.
 */
public class Processing {

	// Rows and cells of the tag, or null where the tag is absent or empty or the text is null
	public String[][] parser(String tag, String txt) {
		if (tag == null || txt == null) return null;
		String open = "<" + tag + ">", close = "</" + tag + ">";
		int start = txt.indexOf(open);
		if (start < 0) return null;
		int end = txt.indexOf(close, start + open.length());
		if (end < 0) return null;
		String body = txt.substring(start + open.length(), end);
		if (body.trim().isEmpty()) return null;
		List<String[]> rows = new ArrayList<String[]>();
		for (String row : body.split("<br>", -1)) {
			// -1 keeps the empty trailing cells, so a row keeps its width
			if (!row.isEmpty()) rows.add(row.split("\\|", -1));
		}
		return rows.isEmpty() ? null : rows.toArray(new String[0][]);
	}

	// true only where parser gives at least one row
	public boolean parser_check(String tag, String txt) {
		return parser(tag, txt) != null;
	}
}
