/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.parser;

import com.braledex.crossroads.phoenix.definitions.FieldDefinition;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.Charset;

/**
 * Fixed-length field encoding by type code: 21 and above character, 11 numeric text, 13 zoned,
 * 12 and 14 packed (the length is the byte length), 15/16/17 binary, 0-2 raw bytes as hex text.
 */
public final class FieldCodec {

	private FieldCodec() {
	}

	/** Value key of a field: "message id/field id", or the field id alone under an empty message id. */
	public static String key(String messageId, String fieldId) {
		return messageId == null || messageId.length() == 0 ? fieldId : messageId + "/" + fieldId;
	}

	public static String charset(String encoding) {
		return encoding == null || encoding.length() == 0 ? "Cp037" : encoding;
	}

	private static boolean zoned(String cp) {
		return ("0".getBytes(Charset.forName(cp))[0] & 0xff) == 0xf0;
	}

	public static String decode(byte[] data, int pos, FieldDefinition f, String cp) {
		int len = f.getLength();
		int type = f.getType();
		if (type >= 21) {
			return new String(data, pos, len, Charset.forName(cp));
		}
		BigInteger unscaled;
		if (type == 12 || type == 14) {
			StringBuilder digits = new StringBuilder();
			for (int i = 0; i < len; i++) {
				digits.append((data[pos + i] >> 4) & 0x0f);
				if (i < len - 1) {
					digits.append(data[pos + i] & 0x0f);
				}
			}
			int sign = data[pos + len - 1] & 0x0f;
			unscaled = new BigInteger(digits.toString());
			if (sign == 0x0d || sign == 0x0b) {
				unscaled = unscaled.negate();
			}
		} else if (type >= 15 && type <= 17) {
			unscaled = new BigInteger(java.util.Arrays.copyOfRange(data, pos, pos + len));
		} else if (type >= 11) {
			byte[] b = java.util.Arrays.copyOfRange(data, pos, pos + len);
			boolean negative = false;
			// the sign zone of the last byte: F or C positive, D negative
			int zone = len > 0 ? (b[len - 1] >> 4) & 0x0f : 0;
			if (type == 13 && zoned(cp) && (zone == 0x0d || zone == 0x0c)) {
				b[len - 1] = (byte) (b[len - 1] | 0xf0);
				negative = zone == 0x0d;
			}
			String text = new String(b, Charset.forName(cp)).trim();
			try {
				unscaled = new BigInteger(text);
			} catch (NumberFormatException ex) {
				return new String(data, pos, len, Charset.forName(cp));
			}
			if (negative) {
				unscaled = unscaled.negate();
			}
		} else {
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < len; i++) {
				hex.append(String.format("%02x", data[pos + i] & 0xff));
			}
			return hex.toString();
		}
		return new BigDecimal(unscaled, f.getDecimal()).toPlainString();
	}

	public static void encode(ByteArrayOutputStream out, String value, FieldDefinition f, String cp) throws Exception {
		int len = f.getLength();
		int type = f.getType();
		byte[] b = new byte[len];
		if (type >= 21) {
			byte[] text = value == null ? new byte[0] : value.getBytes(Charset.forName(cp));
			byte[] blank = " ".getBytes(Charset.forName(cp));
			for (int i = 0; i < len; i++) {
				b[i] = i < text.length ? text[i] : blank[0];
			}
		} else if (type < 11) {
			String hex = value == null ? "" : value.trim();
			for (int i = 0; i < len && 2 * i + 1 < hex.length(); i++) {
				b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
		} else {
			String text = value == null ? "" : value.trim();
			BigInteger unscaled = text.length() == 0 ? BigInteger.ZERO
					: new BigDecimal(text).setScale(f.getDecimal(), RoundingMode.DOWN).unscaledValue();
			boolean negative = unscaled.signum() < 0;
			String digits = unscaled.abs().toString();
			if (type == 12 || type == 14) {
				int n = 2 * len - 1;
				digits = pad(digits, n);
				for (int i = 0; i < len; i++) {
					int hi = digits.charAt(2 * i) - '0';
					int lo = i < len - 1 ? digits.charAt(2 * i + 1) - '0' : (negative ? 0x0d : 0x0c);
					b[i] = (byte) ((hi << 4) | lo);
				}
			} else if (type >= 15 && type <= 17) {
				byte[] raw = unscaled.toByteArray();
				for (int i = 0; i < len; i++) {
					int j = raw.length - len + i;
					b[i] = j >= 0 ? raw[j] : (byte) (negative ? 0xff : 0);
				}
			} else if (type == 13 && zoned(cp)) {
				b = pad(digits, len).getBytes(Charset.forName(cp));
				if (negative && len > 0) {
					b[len - 1] = (byte) ((b[len - 1] & 0x0f) | 0xd0);
				}
			} else {
				b = (negative ? "-" + pad(digits, len - 1) : pad(digits, len)).getBytes(Charset.forName(cp));
			}
		}
		out.write(b);
	}

	/** Left-pads with zeros, or keeps the rightmost n digits. */
	private static String pad(String digits, int n) {
		if (digits.length() >= n) {
			return digits.substring(digits.length() - n);
		}
		return "0".repeat(n - digits.length()) + digits;
	}
}
