package com.melrelix.agents.data.searchext;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of a string value (its UTF-8 bytes), for values carried in XML attributes.
 */
public class Codecs {
	public static String base64Encode(String value) {
		// A null value encodes as empty text, but base64Decode keeps null as null.
		if (value == null)
			return "";
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	public static String base64Decode(String value) {
		if (value == null)
			return null;
		// Throws IllegalArgumentException when value is not valid Base64.
		return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
	}
}
