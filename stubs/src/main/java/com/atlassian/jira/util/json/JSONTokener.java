/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.util.json;

import java.util.Collection;
import java.util.Map;

/** Reads JSON text into JSONObject and JSONArray, and writes values as JSON text. */
public class JSONTokener {
	private final String source;
	private int pos;

	public JSONTokener(String source) {
		this.source = source == null ? "" : source;
	}

	void readObject(JSONObject target) {
		expect('{');
		if (peek() == '}') {
			pos++;
			return;
		}
		while (true) {
			if (peek() != '"') {
				// Keys must be double-quoted and followed by ':' here, while Jira's org.json-based
				// tokener also accepts single-quoted or bare keys and '=' or '=>'.
				throw error("A JSONObject text must have string keys");
			}
			String key = readString();
			expect(':');
			target.put(key, readValue());
			char c = next();
			if (c == '}') {
				return;
			}
			if (c != ',') {
				throw error("Expected a ',' or '}'");
			}
		}
	}

	void readArray(JSONArray target) {
		expect('[');
		if (peek() == ']') {
			pos++;
			return;
		}
		while (true) {
			target.put(readValue());
			char c = next();
			if (c == ']') {
				return;
			}
			if (c != ',') {
				throw error("Expected a ',' or ']'");
			}
		}
	}

	private Object readValue() {
		char c = peek();
		if (c == '{') {
			return new JSONObject(this);
		}
		if (c == '[') {
			JSONArray array = new JSONArray();
			readArray(array);
			return array;
		}
		if (c == '"') {
			return readString();
		}
		int start = pos;
		while (pos < source.length() && ",:]}".indexOf(source.charAt(pos)) < 0 && !Character.isWhitespace(source.charAt(pos))) {
			pos++;
		}
		String word = source.substring(start, pos);
		if (word.equals("true") || word.equals("false")) {
			return Boolean.valueOf(word);
		}
		if (word.equals("null")) {
			return null;
		}
		try {
			if (word.matches("-?\\d+")) {
				long l = Long.parseLong(word);
				return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
			}
			// A bare word that is not a number throws here, while Jira's org.json-based tokener
			// returns it as a string.
			return Double.valueOf(word);
		} catch (NumberFormatException e) {
			throw error("Unexpected value '" + word + "'");
		}
	}

	private String readString() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (pos >= source.length()) {
				throw error("Unterminated string");
			}
			char c = source.charAt(pos++);
			if (c == '"') {
				return sb.toString();
			}
			if (c == '\\') {
				char e = source.charAt(pos++);
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u': sb.append((char) Integer.parseInt(source.substring(pos, pos + 4), 16)); pos += 4; break;
				default: sb.append(e);
				}
			} else {
				sb.append(c);
			}
		}
	}

	private char peek() {
		while (pos < source.length() && Character.isWhitespace(source.charAt(pos))) {
			pos++;
		}
		if (pos >= source.length()) {
			throw error("Unexpected end of text");
		}
		return source.charAt(pos);
	}

	private char next() {
		char c = peek();
		pos++;
		return c;
	}

	private void expect(char c) {
		if (next() != c) {
			throw error("Expected '" + c + "'");
		}
	}

	private JSONException error(String message) {
		return new JSONException(message + " at character " + pos);
	}

	static String valueToString(Object value) {
		if (value == null) {
			return "null";
		}
		if (value instanceof JSONObject || value instanceof JSONArray || value instanceof Boolean) {
			return value.toString();
		}
		if (value instanceof Number) {
			String s = value.toString();
			return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
		}
		if (value instanceof Map) {
			return new JSONObject((Map<?, ?>) value).toString();
		}
		if (value instanceof Collection) {
			return new JSONArray((Collection<?>) value).toString();
		}
		return quote(value.toString());
	}

	public static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		// A null s fails here on toCharArray, while org.json's quote returns an empty quoted
		// string.
		for (char c : s.toCharArray()) {
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < ' ') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.append('"').toString();
	}
}
