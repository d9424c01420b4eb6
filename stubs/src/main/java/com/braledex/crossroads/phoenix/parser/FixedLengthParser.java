/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.parser;

import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Reads a fixed-length record field by field in the format's layout and encoding. Data longer than
 * the layout is allowed; a field past the end of the data is absent.
 */
public class FixedLengthParser implements ParserInterface {

	private final FormatDefinition fd;
	private final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
	private final String[] paths;

	/** Without paths, the header getters read the default header field names of the first message with fields. */
	public FixedLengthParser(byte[] data, FormatDefinition fd) throws Exception {
		this(data, fd, defaultPaths(fd));
	}

	public FixedLengthParser(byte[] data, FormatDefinition fd, String statusPath, String morePath, String occursPath,
			String maxAllowedPath, String searchKeyPath, String softLockPath, String responsePath, String userPath,
			String methodPath, String hostRefPath, String trcdPath) throws Exception {
		this(data, fd, new String[] { statusPath, morePath, occursPath, maxAllowedPath, searchKeyPath, softLockPath,
				responsePath, userPath, methodPath, hostRefPath, trcdPath });
	}

	private FixedLengthParser(byte[] data, FormatDefinition fd, String[] paths) throws Exception {
		this.fd = fd;
		this.paths = paths;
		String cp = FieldCodec.charset(fd.getEncoding());
		int pos = 0;
		for (MessageDefinition md : fd.getMessageDefinitions()) {
			for (FieldDefinition f : md.getFields()) {
				if (pos + f.getLength() > data.length) {
					return;
				}
				values.put(FieldCodec.key(md.getId(), f.getId()), FieldCodec.decode(data, pos, f, cp));
				pos += f.getLength();
			}
		}
	}

	private static String[] defaultPaths(FormatDefinition fd) {
		String[] names = { "I13MSTA", "HDMREC", "HDNREC", "__maxallowedperrequest", "HDSKEY", "HDSLKY", "HDRIND", "HDUSER",
				"HDSMTD", "I13RRNO", "HDTXCD" };
		String[] paths = new String[names.length];
		for (MessageDefinition md : fd.getMessageDefinitions()) {
			if (md.getFields().size() > 0) {
				for (int i = 0; i < names.length; i++) {
					paths[i] = FieldCodec.key(md.getId(), names[i]);
				}
				break;
			}
		}
		return paths;
	}

	public String getValue(String path) { return path == null ? null : values.get(path); }

	public HashMap<String, String> getValues() { return new HashMap<String, String>(values); }

	public FormatDefinition getFormatDefinition() { return fd; }

	// Header getters: the value at the path given to the long constructor, null without one.
	public String getReturnCode() { return getValue(paths[0]); }
	public String getMoreRecord() { return getValue(paths[1]); }
	public String getNumberOfRecords() { return getValue(paths[2]); }
	public String getMaxAllowed() { return getValue(paths[3]); }
	public String getSearchKey() { return getValue(paths[4]); }
	public String getSoftLock() { return getValue(paths[5]); }
	public String getResponseCode() { return getValue(paths[6]); }
	public String getUser() { return getValue(paths[7]); }
	public String getSearchMethod() { return getValue(paths[8]); }
	public String getHostReference() { return getValue(paths[9]); }
	public String getTransactionCode() { return getValue(paths[10]); }
}
