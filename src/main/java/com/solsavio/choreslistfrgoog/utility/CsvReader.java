package com.solsavio.choreslistfrgoog.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads comma separated lines as FileUtility.saveList writes them: values may be in double
 * quotes, where a doubled quote stands for one quote, and a quoted value may span lines. A
 * single quote inside a value that is not followed by a comma or the line end is kept, as files
 * written with unescaped quotes have it.
 */
public class CsvReader {
	
	private final BufferedReader reader;
	
	public CsvReader(Reader reader) {
		this.reader = new BufferedReader(reader);
	}
	
	/**
	 * The fields of the next line, or null at the end of the input; an empty line gives one
	 * empty field.
	 */
	public String[] readNext() throws IOException {
		int c = reader.read();
		if (c == -1) {
			return null;
		}
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean inQuotes = false;
		while (c != -1) {
			if (inQuotes) {
				if (c == '"') {
					// Peeks at the character after the quote: mark(1) and reset() put it back, so
					// the branches below decide without consuming it.
					reader.mark(1);
					int next = reader.read();
					reader.reset();
					if (next == '"') {
						// a doubled quote stands for one quote
						field.append((char) reader.read());
					} else if (next == ',' || next == '\n' || next == '\r' || next == -1) {
						// The comma or line end is not consumed here. The next pass sees it
						// outside quotes, where it ends the field or the line.
						inQuotes = false;
					} else {
						// A lone quote inside a value is kept as text and the value stays quoted.
						field.append('"');
					}
				} else {
					field.append((char) c);
				}
			} else if (c == '"') {
				// An opening quote is dropped even in the middle of a field, so ab"c,d" reads as
				// one field abc,d.
				inQuotes = true;
			} else if (c == ',') {
				fields.add(field.toString());
				field.setLength(0);
			} else if (c == '\n') {
				break;
			} else if (c == '\r') {
				// "\r\n" ends the line as one
				reader.mark(1);
				if (reader.read() != '\n') {
					reader.reset();
				}
				break;
			} else {
				field.append((char) c);
			}
			c = reader.read();
		}
		// The last field is always added. A trailing comma gives an empty last field, and input
		// ending without a newline still yields its last line.
		fields.add(field.toString());
		return fields.toArray(new String[fields.size()]);
	}
	
	public void close() throws IOException {
		reader.close();
	}
}
