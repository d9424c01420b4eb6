/*
 * Converts keyed or XML request data into fixed-length host records, and parses host responses
 * back into bytes or key/value maps. Field layouts come from files under cfg_mmap and mappings
 * from files under cfg_map. The constructor resolves the header node paths and their defaults, and
 * checks whether separate front (fe) and back (be) layout folders exist. It also preloads the
 * header definitions that later calls reuse. Each request or response method picks a layout name,
 * builds input and output FormatDefinitions from the header and body definitions, finds a
 * transform, and hands them to an OperationsExecution that the OperationsLoader runs.
 */
package com.braledex.fenghuang.proprietary;

import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.core.OperationsExecution;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.OperationsDefinition;
import com.braledex.crossroads.phoenix.definitions.TransformDefinition;
import com.braledex.crossroads.phoenix.loader.MessageLoader;
import com.braledex.crossroads.phoenix.loader.OperationsLoader;
import com.braledex.crossroads.phoenix.parser.FixedLengthParser;
import com.braledex.crossroads.phoenix.parser.XMLParser;
import com.braledex.fenghuang.core.ProprietaryInterface;
import com.braledex.fenghuang.core.TransformationLogWrapper;
import com.braledex.fenghuang.core.TransformationResponseWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Keeps per-instance state: the resolved node paths, the preloaded header definitions, a one-entry
 * request cache and a rolling sequence counter. The constructor must finish before any other
 * method is used, because every lookup depends on path, isFiltered and the header definitions it
 * sets.
 */
public class SLABCSParser implements ProprietaryInterface {

	/**
	 * Configuration root, always ending in "/", so that relative names such as "cfg_mmap/be/" can
	 * be appended directly.
	 */
	private String path;
	/**
	 * Loads the field layouts, transforms and parsers, and turns an OperationsExecution into bytes
	 * or values.
	 */
	private OperationsLoader oloader;

	// ABCS HEADER FORMAT
	private FormatDefinition fd_sibs_out;
	/**
	 * Root message with an empty field list, placed first in the response and XML definitions so
	 * that output is nested under the root node.
	 */
	private MessageDefinition md_root;
	/**
	 * Front-side header layouts for incoming and outgoing data; they are set only when isFiltered
	 * is true, and stay null otherwise.
	 */
	private MessageDefinition md_sibs_ws_in;
	private MessageDefinition md_sibs_ws_out;
	/**
	 * Host header layout built from mmap_dspheader.xml followed by mmap_abcsheader.xml; it is the
	 * first message of every host record, and its declared length is where response bodies start.
	 */
	private MessageDefinition md_sibs_host;

	/**
	 * Joined node paths such as "SIBS/APP" and "SIBS/BDY", used as prefixes for field keys.
	 */
	private String rootHeaderNode;
	private String rootBodyNode;
	/**
	 * The five header-field suffixes below are stored with a leading "/" so that appending them to
	 * rootHeaderNode gives a full key, e.g. "SIBS/APP" + "/I13TRCD".
	 */
	private String dspSrc; // source of message destination format
	private String dspDst; // destination of message destination format
	private String dspStatus; // application status response
	private String appTrcd; // ABCS Transaction ID
	private String hostReference; // ABCS Host Reference

	/**
	 * Code page for the fixed-length formats; it defaults to "Cp037" when none is given.
	 */
	private String localCp;

	// CACHING

	public boolean isUseLastCache = true;
	/**
	 * Name and execution of the last request built by getRequest(byte[], String); a repeat with
	 * the same name clones the execution instead of reloading the layouts.
	 */
	private String lastRequestKey;
	private OperationsExecution lastRequestOE;

	// FILTERING

	private boolean isFiltered = false;

	// SEQUENCE NUMBER
	private SimpleDateFormat sdf = new SimpleDateFormat("Fkkmmss");
	/**
	 * Rolling counter used by generateSequenceNumber; it runs from 1 to 99 and then wraps to 0.
	 */
	private int tlbseq = 0;

	// MAPPING

	private boolean forbidalias = false;

	/**
	 * Node names exactly as passed, including null or empty, so that clone() can rebuild an
	 * instance with the same defaults.
	 */
	private String rootNode;
	private String headerNode;
	private String bodyNode;

	public static final String CFG_MAP = "cfg_map/";
	public static final String CFG_MMAP = "cfg_mmap/";
	public static final String CFG_MMAP_FE = "cfg_mmap/fe/";
	public static final String CFG_MMAP_BE = "cfg_mmap/be/";

	/**
	 * Normalises every setting, works out whether front and back layouts are split, and preloads
	 * the header layouts. Exceptions from loading the layout files reach the caller, so a missing
	 * mmap_dspheader.xml or mmap_abcsheader.xml stops construction.
	 */
	public SLABCSParser(String path, boolean forbidalias,
			String rootNode, // SIBS
			String headerNode, // APP
			String bodyNode, // BDY
			String dspSrc,
			String dspDst,
			String dspStatus,
			String appTrcd,
			String hostReference,
			String localCp) throws Exception {

		// PATH SETTINGS

		if (!path.endsWith("/")) {
			// Appending "/" here lets every later lookup build paths as path + relative name; for
			// example "/cfg" becomes "/cfg/".
			this.path = path + "/";
		} else {
			this.path = path;
		}

		// MESSAGE SETTINGS

		oloader = new OperationsLoader(path, forbidalias);
		// The OperationsLoader above receives path as passed, while the field keeps the normalised
		// form.
		this.forbidalias = forbidalias;

		// NODE SETTINGS

		this.rootNode = rootNode;
		this.headerNode = headerNode;
		this.bodyNode = bodyNode;

		// Defaults are applied to the local parameters after the raw values were stored in the
		// fields, so only the derived paths below use "SIBS", "APP" and "BDY".
		rootNode = (rootNode == null || rootNode.length() == 0) ? "SIBS" : rootNode;
		headerNode = (headerNode == null || headerNode.length() == 0) ? "APP" : headerNode;
		bodyNode = (bodyNode == null || bodyNode.length() == 0) ? "BDY" : bodyNode;

		// With the defaults this gives "SIBS/APP" and "SIBS/BDY", the prefixes of every header and
		// body key.
		rootHeaderNode = rootNode + "/" + headerNode;
		rootBodyNode = rootNode + "/" + bodyNode;

		// A value without a leading "/" gets one, so "I13SID" and "/I13SID" both resolve to
		// "/I13SID"; the four blocks below follow the same rule with their own defaults.
		if (dspSrc != null && dspSrc.length() > 0) {
			if (!dspSrc.startsWith("/")) {
				dspSrc = "/" + dspSrc;
			}
			this.dspSrc = dspSrc;
		} else {
			this.dspSrc = "/I13SID";
		}
		if (dspDst != null && dspDst.length() > 0) {
			if (!dspDst.startsWith("/")) {
				dspDst = "/" + dspDst;
			}
			this.dspDst = dspDst;
		} else {
			this.dspDst = "/I13DID";
		}
		if (dspStatus != null && dspStatus.length() > 0) {
			if (!dspStatus.startsWith("/")) {
				dspStatus = "/" + dspStatus;
			}
			this.dspStatus = dspStatus;
		} else {
			this.dspStatus = "/I13MSTA";
		}
		if (appTrcd != null && appTrcd.length() > 0) {
			if (!appTrcd.startsWith("/")) {
				appTrcd = "/" + appTrcd;
			}
			this.appTrcd = appTrcd;
		} else {
			this.appTrcd = "/I13TRCD";
		}
		if (hostReference != null && hostReference.length() > 0) {
			if (!hostReference.startsWith("/")) {
				hostReference = "/" + hostReference;
			}
			this.hostReference = hostReference;
		} else {
			this.hostReference = "/I13RRNO";
		}

		// LOCAL ENCODING

		if (localCp != null && localCp.length() > 0) {
			// An empty string counts as missing and falls back to "Cp037".
			this.localCp = localCp;
		} else {
			this.localCp = "Cp037";
		}
		// CHECK FILTERING

		isFiltered = FileTools.isDirectoryExists(this.path + CFG_MMAP_BE) && FileTools.isDirectoryExists(this.path + CFG_MMAP_FE);

		// root definitions

		md_root = new MessageDefinition(rootNode, null, new ArrayList<FieldDefinition>(), null);

		// in mmap_dspheader.xml/mmap_abcsheader.xml
		md_sibs_host = loadBackHeaderDefinition(oloader, rootHeaderNode);

		// out mmap_dspheader.xml/mmap_abcsheader.xml
		ArrayList<MessageDefinition> amds_host = new ArrayList<MessageDefinition>();
		// A one-message list holding only the host header, so fd_sibs_out can read header fields
		// such as status and host reference before the body layout is known.
		amds_host.add(md_sibs_host);

		// in mmap_dspheaderI.xml/mmap_abcsheaderI.xml
		// out mmap_dspheaderO.xml/mmap_abcsheaderO.xml
		if (isFiltered) {
			// These load only when filtering is on; otherwise the front header getters fall back
			// to md_sibs_host.
			md_sibs_ws_in = loadFrontHeaderDefinitionIn(oloader, rootHeaderNode);
			md_sibs_ws_out = loadFrontHeaderDefinitionOut(oloader, rootHeaderNode);
		}

		// Format covering only the header, built with the code page in force at construction;
		// later setLocalCodePage calls do not change it.
		fd_sibs_out = new FormatDefinition(rootNode, "Fixed", amds_host, null, null, null, this.localCp);

	}

	/* SETTINGS */

	public final void setUseLastCache(boolean isUseLastCache) {
		// When false, getRequest(byte[], String) rebuilds the execution on every call.
		this.isUseLastCache = isUseLastCache;
	}

	public final boolean isUseLastCache() {
		return isUseLastCache;
	}

	/* DEFINITIONS */

	private final MessageDefinition loadBackHeaderDefinition(OperationsLoader oloader, String node) throws Exception {
		// Concatenates the display-header fields and then the ABCS-header fields, in that order,
		// so offsets in the fixed record follow that sequence.
		ArrayList<FieldDefinition> afds = new ArrayList<FieldDefinition>();
		afds.addAll(loadBackObject(oloader, "mmap_dspheader.xml"));
		afds.addAll(loadBackObject(oloader, "mmap_abcsheader.xml"));
		return new MessageDefinition(node, null, afds, null);
	}

	/**
	 * Tries the "I" variants first; if either one fails to load, the list is rebuilt from the
	 * plain header files. Fields already added from the first file stay in the list.
	 */
	private final MessageDefinition loadFrontHeaderDefinitionIn(OperationsLoader oloader, String node) throws Exception {
		ArrayList<FieldDefinition> afds = new ArrayList<FieldDefinition>();
		try {
			afds.addAll(loadFrontObject(oloader, "mmap_dspheaderI.xml"));
			afds.addAll(loadFrontObject(oloader, "mmap_abcsheaderI.xml"));
		} catch (Exception ex) {
			afds.addAll(loadFrontObject(oloader, "mmap_dspheader.xml"));
			afds.addAll(loadFrontObject(oloader, "mmap_abcsheader.xml"));
		}
		return new MessageDefinition(node, null, afds, null);
	}

	/**
	 * Same as the input variant, but with the "O" files, and the same fallback to the plain header
	 * files.
	 */
	private final MessageDefinition loadFrontHeaderDefinitionOut(OperationsLoader oloader, String node) throws Exception {
		ArrayList<FieldDefinition> afds = new ArrayList<FieldDefinition>();
		try {
			afds.addAll(loadFrontObject(oloader, "mmap_dspheaderO.xml"));
			afds.addAll(loadFrontObject(oloader, "mmap_abcsheaderO.xml"));
		} catch (Exception ex) {
			afds.addAll(loadFrontObject(oloader, "mmap_dspheader.xml"));
			afds.addAll(loadFrontObject(oloader, "mmap_abcsheader.xml"));
		}
		return new MessageDefinition(node, null, afds, null);
	}

	/**
	 * With filtering on, a header file is looked up in be/ first, then fe/; otherwise, or if
	 * neither holds it, it is read from cfg_mmap/ directly.
	 */
	private final ArrayList<FieldDefinition> loadBackObject(OperationsLoader oloader, String file) throws Exception {
		boolean found = false;
		String path_ = null;

		if (isFiltered) {
			path_ = CFG_MMAP_BE + file;
			found = FileTools.isFileExists(path + path_);
			if (!found) {
				path_ = CFG_MMAP_FE + file;
				found = FileTools.isFileExists(path + path_);
			}
		}
		if (found) {
			return oloader.getMessageLoader().getFields(path_);
		} else {
			return loadCommonObject(oloader, file);
		}
	}

	/**
	 * Resolves an application layout for the host side in this order: be/<first two chars>/, be/,
	 * fe/<first two chars>/, fe/, then the common folders. For "abcsrequest-tx01", the first
	 * candidate is "cfg_mmap/be/ab/mmap_abcsrequest-tx01.xml". The name must have at least two
	 * characters for substring(0, 2).
	 */
	private final ArrayList<FieldDefinition> loadBackAppObject(OperationsLoader oloader, String file) throws Exception {
		boolean found = false;
		String path_ = null;

		if (isFiltered) {
			path_ = CFG_MMAP_BE + file.substring(0, 2) + "/mmap_" + file + ".xml";
			found = FileTools.isFileExists(path + path_);
			if (!found) {
				path_ = CFG_MMAP_BE + "mmap_" + file + ".xml";
				found = FileTools.isFileExists(path + path_);
			}
			if (!found) {
				path_ = CFG_MMAP_FE + file.substring(0, 2) + "/mmap_" + file + ".xml";
				found = FileTools.isFileExists(path + path_);
			}
			if (!found) {
				path_ = CFG_MMAP_FE + "mmap_" + file + ".xml";
				found = FileTools.isFileExists(path + path_);
			}
		}
		if (found) {
			return oloader.getMessageLoader().getFields(path_);
		} else {
			return loadCommonAppObject(oloader, file);
		}
	}

	/**
	 * Mirror of loadBackAppObject, with the fe/ folders tried before be/.
	 */
	private final ArrayList<FieldDefinition> loadFrontAppObject(OperationsLoader oloader, String file) throws Exception {
		boolean found = false;
		String path_ = null;

		if (isFiltered) {
			path_ = CFG_MMAP_FE + file.substring(0, 2) + "/mmap_" + file + ".xml";
			found = FileTools.isFileExists(path + path_);
			if (!found) {
				path_ = CFG_MMAP_FE + "mmap_" + file + ".xml";
				found = FileTools.isFileExists(path + path_);
			}
			if (!found) {
				path_ = CFG_MMAP_BE + file.substring(0, 2) + "/mmap_" + file + ".xml";
				found = FileTools.isFileExists(path + path_);
			}
			if (!found) {
				path_ = CFG_MMAP_BE + "mmap_" + file + ".xml";
				found = FileTools.isFileExists(path + path_);
			}
		}
		if (found) {
			return oloader.getMessageLoader().getFields(path_);
		} else {
			return loadCommonAppObject(oloader, file); // for without validation/filtering
		}
	}

	/**
	 * Mirror of loadBackObject, looking in fe/ first and then be/.
	 */
	private final ArrayList<FieldDefinition> loadFrontObject(OperationsLoader oloader, String file) throws Exception {
		boolean found = false;
		String path_ = null;

		if (isFiltered) {
			path_ = CFG_MMAP_FE + file;
			found = FileTools.isFileExists(path + path_);
			if (!found) {
				path_ = CFG_MMAP_BE + file;
				found = FileTools.isFileExists(path + path_);
			}
		}
		if (found) {
			return oloader.getMessageLoader().getFields(path_);
		} else {
			return loadCommonObject(oloader, file);
		}
	}

	/**
	 * Last stage of every application lookup: "cfg_mmap/<first two chars>/mmap_<name>.xml", then
	 * "cfg_mmap/mmap_<name>.xml". Returns null when neither exists, which callers pass on to
	 * loadMessageDefinition.
	 */
	private final ArrayList<FieldDefinition> loadCommonAppObject(OperationsLoader oloader, String file) throws Exception {
		boolean found = false;
		String path_ = null;

		path_ = CFG_MMAP + file.substring(0, 2) + "/mmap_" + file + ".xml";
		found = FileTools.isFileExists(path + path_);
		if (!found) {
			path_ = CFG_MMAP + "mmap_" + file + ".xml";
			found = FileTools.isFileExists(path + path_);
		}

		if (found) {
			return oloader.getMessageLoader().getFields(path_);
		}
		return null;
	}

	private final ArrayList<FieldDefinition> loadCommonObject(OperationsLoader oloader, String file) throws Exception {
		// No existence check here; failures come from the message loader.
		return oloader.getMessageLoader().getFields(CFG_MMAP + file);
	}

	/* LOCAL CODE PAGE */

	public final void setLocalCodePage(String localCp) {
		// Affects only FormatDefinitions built after this call; the header-only fd_sibs_out keeps
		// the code page from construction.
		this.localCp = localCp;
	}

	/* REQUEST AS BYTE ARRAY */

	@Deprecated
	public byte[] getRequest(byte[] reqs) throws Exception {
		// Passing a null name makes the layout name come from the transaction code inside the XML
		// header.
		return getRequest(reqs, null);
	}

	/**
	 * Builds a fixed-length record from an XML request. The layout name is "abcsrequest-" + name,
	 * or name itself if it already starts with "abcsrequest". Without a name, the trimmed
	 * transaction code at rootHeaderNode + appTrcd is used (e.g. "SIBS/APP/I13TRCD" holding " tx01
	 * " gives "abcsrequest-tx01"), and plain "abcsrequest" when that value is absent.
	 */
	@Deprecated
	public byte[] getRequest(byte[] reqs, String name) throws Exception {
		XMLParser parser = new XMLParser(reqs);

		String mmap_name = null;

		if (name != null && name.length() > 0) {
			if (!name.startsWith("abcsrequest")) {
				mmap_name = "abcsrequest-" + name;
			} else {
				mmap_name = name;
			}
		} else {
			mmap_name = parser.getValue(rootHeaderNode + appTrcd);
			if (mmap_name == null) {
				mmap_name = "abcsrequest";
			} else {
				mmap_name = "abcsrequest-" + mmap_name.trim();
			}
		}
		String requestKey = mmap_name;
		OperationsExecution oe = null;
		// Cache hit: the stored execution is cloned so its layouts are reused, and only the parser
		// holding this request's values is swapped in.
		if (isUseLastCache && requestKey.equals(lastRequestKey)) {
			oe = lastRequestOE.clone();
			oe.setParser(parser); // set a parser with request values
		} else {
			// ws additional input definitions
			MessageDefinition md_body_ws = loadFrontMessageDefinition(mmap_name, rootBodyNode, 0);
			ArrayList<MessageDefinition> amds_ws = new ArrayList<MessageDefinition>();
			// Input record is the front header followed by the front body layout for this name.
			amds_ws.add(getFrontHeaderFormatInput());
			amds_ws.add(md_body_ws);
			FormatDefinition fd_input = new FormatDefinition(mmap_name, "Fixed", amds_ws, null, null, null, localCp);

			FormatDefinition fd_output = null;
			// When filtering is on, the output uses the host header and body layouts; otherwise
			// input and output share fd_input.
			if (isFiltered) {
				// host output definitions
				MessageDefinition md_body_host = loadBackMessageDefinition(mmap_name, rootBodyNode, 0);
				ArrayList<MessageDefinition> amds_host = new ArrayList<MessageDefinition>();
				amds_host.add(md_sibs_host);
				amds_host.add(md_body_host);
				fd_output = new FormatDefinition(mmap_name, "Fixed", amds_host, null, null, null, localCp);
			}

			// mapping in cfg_map/map_request.xml
			String map_path = CFG_MAP + "map_" + mmap_name + ".xml";
			TransformDefinition transform_def = null;
			try {
				transform_def = oloader.getTransformDefinition(map_path);
			} catch (Exception e) {
			}
			if (transform_def == null) {
				map_path = CFG_MAP + "map_request.xml";
				try {
					transform_def = oloader.getTransformDefinition(map_path);
				} catch (Exception e) {
				}
			}
			oe = new OperationsExecution(mmap_name, fd_input, (fd_output == null) ? fd_input : fd_output, parser, transform_def, null, true, false);
			// Only this method fills the cache, so calls to other request methods leave the cached
			// entry untouched.
			lastRequestOE = oe;
			lastRequestKey = requestKey;
		}
		return oloader.getBytes(oe, true);
	}

	/* REQUEST AS HASHMAP */

	@Deprecated
	public byte[] getRequest(HashMap<String, String> hvalues, boolean mapalias) throws Exception {
		// Passing a null name lets the layout name come from hvalues at rootHeaderNode + appTrcd.
		return getRequest(hvalues, null, mapalias);
	}

	/**
	 * Builds a fixed-length record from a key/value map using the same name rules, layout choice
	 * and transform fallback as the XML variant, but without the cache. With mapalias, the map is
	 * rewritten in place before parsing.
	 */
	public byte[] getRequest(HashMap<String, String> hvalues, String name, boolean mapalias) throws Exception {

		String mmap_name = null;

		if (name != null && name.length() > 0) {
			if (!name.startsWith("abcsrequest")) {
				mmap_name = "abcsrequest-" + name;
			} else {
				mmap_name = name;
			}
		} else {
			mmap_name = hvalues.get(rootHeaderNode + appTrcd);
			if (mmap_name == null) {
				mmap_name = "abcsrequest";
			} else {
				mmap_name = "abcsrequest-" + mmap_name.trim();
			}
		}

		// ws additional input definitions
		MessageDefinition md_body_ws = loadFrontMessageDefinition(mmap_name, rootBodyNode, 0);
		ArrayList<MessageDefinition> amds_ws = new ArrayList<MessageDefinition>();
		amds_ws.add(getFrontHeaderFormatInput());
		amds_ws.add(md_body_ws);
		FormatDefinition fd_input = new FormatDefinition(mmap_name, "Fixed", amds_ws, null, null, null, localCp);

		FormatDefinition fd_output = null;
		if (isFiltered) {
			// host output definitions
			MessageDefinition md_body_host = loadBackMessageDefinition(mmap_name, rootBodyNode, 0);
			ArrayList<MessageDefinition> amds_host = new ArrayList<MessageDefinition>();
			amds_host.add(md_sibs_host);
			amds_host.add(md_body_host);
			fd_output = new FormatDefinition(mmap_name, "Fixed", amds_host, null, null, null, localCp);
		}

		// mapping in cfg_map/map_request.xml
		String map_path = CFG_MAP + "map_" + mmap_name + ".xml";
		TransformDefinition transform_def = null;
		try {
			transform_def = oloader.getTransformDefinition(map_path);
		} catch (Exception e) {
		}
		if (transform_def == null) {
			map_path = CFG_MAP + "map_request.xml";
			try {
				transform_def = oloader.getTransformDefinition(map_path);
			} catch (Exception e) {
			}
		}

		OperationsExecution oe = null;
		// Merges alias keys into the canonical keys of the input fields and drops empty values.
		// The caller's hvalues map is changed by this.
		if (mapalias) {
			oe = new OperationsExecution(mmap_name, fd_input, (fd_output == null) ? fd_input : fd_output, null, transform_def, null, true, false);
			Iterator<String> ifields = oe.getInputFieldDefinitions().keySet().iterator();
			while (ifields.hasNext()) {
				String k = ifields.next();
				FieldDefinition fd = oe.getInputFieldDefinitions().get(k);

				String alias = null;
				ArrayList<String> aliases = fd.getAlias();
				// Only the first alias of a field is used; a null or empty first alias counts as
				// no alias.
				if (aliases != null && aliases.size() > 0 && aliases.get(0) != null && aliases.get(0).length() > 0) { // should only have 1
					alias = aliases.get(0);
				}
				if (alias != null) {
					// The alias key keeps the parent path of the field key; for example, field
					// "SIBS/BDY/AMT" with alias "amount" is looked up as "SIBS/BDY/amount".
					String alias_k = k.substring(0, k.lastIndexOf("/")) + "/" + alias;
					// The alias entry is always removed, so it never reaches the parser as a
					// separate key.
					String val = hvalues.remove(alias_k);
					String val_ = hvalues.get(k);
					if (val_ == null) { // no value in k
						if (val != null) {
							hvalues.put(k, val);
						}
					} else {
						// An existing value is replaced only by a meaningful alias value:
						// non-blank for type 21 and above, and not "0" otherwise. An alias value
						// of "0" leaves the number "15" in place.
						if (fd.getType() >= 21) { // string
							if (val != null && val.trim().length() > 0) { // override with alias value
								hvalues.put(k, val);
							}
						} else { // number
							if (val != null && !val.trim().equalsIgnoreCase("0")) { // override with alias value
								hvalues.put(k, val);
							}
						}
					}
				} else {
					// Fields without an alias lose blank or "0" values here, so only populated
					// fields reach getParser.
					String val = hvalues.get(k);
					if (fd.getType() >= 21) { // string
						if (val == null || val.trim().length() == 0) { // remove any empty string attributes
							hvalues.remove(k);
						}
					} else { // number
						if (val == null || val.trim().equalsIgnoreCase("0")) { // remove any zero value number
																				// attributes
							hvalues.remove(k);
						}
					}
				}
			}
			// The parser is created after the execution, because it needs the execution's input
			// field definitions to resolve keys.
			oe.setParser(oloader.getParser(hvalues, oe.getInputFieldDefinitions(), mapalias));
		} else {
			oe = new OperationsExecution(mmap_name, fd_input, (fd_output == null) ? fd_input : fd_output, oloader.getParser(hvalues), transform_def, null, true, false);
		}
		return oloader.getBytes(oe, true);

	}

	/**
	 * Parses a host fixed-length request into a map. Without a name it always uses the plain
	 * "abcsrequest" layout. The header and body are the host definitions, and the input is decoded
	 * as "Cp037" whatever localCp is set to.
	 */
	public HashMap<String, String> getRequestHashMap(byte[] data, String name, boolean sort) throws Exception {
		String mmap_name = null;

		if (name != null && name.length() > 0) {
			if (!name.startsWith("abcsrequest")) {
				mmap_name = "abcsrequest-" + name;
			} else {
				mmap_name = name;
			}
		} else {
			mmap_name = "abcsrequest"; // by default use abcsrequest
		}

		// host definitions
		MessageDefinition md_body_host = loadBackMessageDefinition(mmap_name, rootBodyNode, 0);
		ArrayList<MessageDefinition> amds_host = new ArrayList<MessageDefinition>();
		amds_host.add(md_sibs_host);
		amds_host.add(md_body_host);

		FormatDefinition fd_input = new FormatDefinition(mmap_name, "Fixed", amds_host, null, null, null, "Cp037");
		FormatDefinition fd_output = new FormatDefinition(mmap_name, "HashMap", amds_host, null, null, null, localCp);

		// mapping in cfg_map/map_request.xml
		String map_path = CFG_MAP + "map_" + mmap_name + ".xml";
		TransformDefinition transform_def = null;
		try {
			transform_def = oloader.getTransformDefinition(map_path);
		} catch (Exception e) {
		}
		if (transform_def == null) {
			map_path = CFG_MAP + "map_request.xml";
			try {
				transform_def = oloader.getTransformDefinition(map_path);
			} catch (Exception e) {
			}
		}
		OperationsExecution oe = new OperationsExecution(mmap_name, fd_input, (fd_output == null) ? fd_input : fd_output, oloader.getParser(fd_input, data), transform_def, null, true, false);
		HashMap<String, String> hmapval = oloader.getValues(oe, true);

		// Sorting rebuilds the map in layout order with keys such as "SIBS/APP/I13TRCD". Fields
		// the parse did not produce are still listed with a null value, so every defined field
		// appears once per message definition.
		if (sort) {
			LinkedHashMap<String, String> hmapsort = new LinkedHashMap<String, String>();
			ArrayList<MessageDefinition> amdx = fd_output.getMessageDefinitions();
			for (MessageDefinition m : amdx) {
				ArrayList<FieldDefinition> afds = m.getFields();
				for (FieldDefinition f : afds) {
					String key = m.getId() + "/" + f.getId();
					String val = hmapval.get(key);
					if (val != null) {
						hmapsort.put(key, val);
					} else {
						hmapsort.put(key, null);
					}
				}
			}
			return hmapsort;
		} else {
			return hmapval;
		}

	}

	/**
	 * Same as getRequest with a map, but returns values instead of bytes. When filtering is on,
	 * the output is a "HashMap" format over the host layouts; otherwise the output is fd_input
	 * itself.
	 */
	public HashMap<String, String> getRequestHashMap(HashMap<String, String> hvalues, String name, boolean mapalias) throws Exception {

		String mmap_name = null;

		if (name != null && name.length() > 0) {
			if (!name.startsWith("abcsrequest")) {
				mmap_name = "abcsrequest-" + name;
			} else {
				mmap_name = name;
			}
		} else {
			mmap_name = hvalues.get(rootHeaderNode + appTrcd);
			if (mmap_name == null) {
				mmap_name = "abcsrequest";
			} else {
				mmap_name = "abcsrequest-" + mmap_name.trim();
			}
		}

		// ws additional input definitions
		MessageDefinition md_body_ws = loadFrontMessageDefinition(mmap_name, rootBodyNode, 0);
		ArrayList<MessageDefinition> amds_ws = new ArrayList<MessageDefinition>();
		amds_ws.add(getFrontHeaderFormatInput());
		amds_ws.add(md_body_ws);
		FormatDefinition fd_input = new FormatDefinition(mmap_name, "Fixed", amds_ws, null, null, null, localCp);

		FormatDefinition fd_output = null;
		if (isFiltered) {
			// host output definitions
			MessageDefinition md_body_host = loadBackMessageDefinition(mmap_name, rootBodyNode, 0);
			ArrayList<MessageDefinition> amds_host = new ArrayList<MessageDefinition>();
			amds_host.add(md_sibs_host);
			amds_host.add(md_body_host);
			fd_output = new FormatDefinition(mmap_name, "HashMap", amds_host, null, null, null, localCp);
		}

		// mapping in cfg_map/map_request.xml
		String map_path = CFG_MAP + "map_" + mmap_name + ".xml";
		TransformDefinition transform_def = null;
		try {
			transform_def = oloader.getTransformDefinition(map_path);
		} catch (Exception e) {
		}
		if (transform_def == null) {
			map_path = CFG_MAP + "map_request.xml";
			try {
				transform_def = oloader.getTransformDefinition(map_path);
			} catch (Exception e) {
			}
		}

		OperationsExecution oe = null;
		// Identical alias merging to the byte-producing map variant; hvalues is changed in place.
		if (mapalias) {
			oe = new OperationsExecution(mmap_name, fd_input, (fd_output == null) ? fd_input : fd_output, null, transform_def, null, true, false);
			Iterator<String> ifields = oe.getInputFieldDefinitions().keySet().iterator();
			while (ifields.hasNext()) {
				String k = ifields.next();
				FieldDefinition fd = oe.getInputFieldDefinitions().get(k);

				String alias = null;
				ArrayList<String> aliases = fd.getAlias();
				if (aliases != null && aliases.size() > 0 && aliases.get(0) != null && aliases.get(0).length() > 0) {
					alias = aliases.get(0);
				}
				if (alias != null) {
					String alias_k = k.substring(0, k.lastIndexOf("/")) + "/" + alias;
					String val = hvalues.remove(alias_k);
					String val_ = hvalues.get(k);
					if (val_ == null) { // no value in k
						if (val != null) {
							hvalues.put(k, val);
						}
					} else {
						if (fd.getType() >= 21) { // string
							if (val != null && val.trim().length() > 0) { // override with alias value
								hvalues.put(k, val);
							}
						} else { // number
							if (val != null && !val.trim().equalsIgnoreCase("0")) { // override with alias value
								hvalues.put(k, val);
							}
						}
					}
				} else {
					String val = hvalues.get(k);
					if (fd.getType() >= 21) { // string
						if (val == null || val.trim().length() == 0) { // remove any empty string attributes
							hvalues.remove(k);
						}
					} else { // number
						if (val == null || val.trim().equalsIgnoreCase("0")) { // remove any zero value number
																				// attributes
							hvalues.remove(k);
						}
					}
				}
			}
			oe.setParser(oloader.getParser(hvalues, oe.getInputFieldDefinitions(), mapalias));
		} else {
			oe = new OperationsExecution(mmap_name, fd_input, (fd_output == null) ? fd_input : fd_output, oloader.getParser(hvalues), transform_def, null, true, false);
		}
		return oloader.getValues(oe, true);

	}

	/**
	 * Builds the request from a map and returns its values wrapped with both formats for logging.
	 * Unlike the other map variants, mapalias is only passed to the parser, and no alias merging
	 * or empty-value removal is done here.
	 */
	public TransformationLogWrapper getRequest(HashMap<String, String> hvalues, String name, boolean mapalias, boolean sort) throws Exception {
		String mmap_name = null;
		if (name != null && name.length() > 0) {
			if (!name.startsWith("abcsrequest")) {
				mmap_name = "abcsrequest-" + name;
			} else {
				mmap_name = name;
			}
		} else {
			mmap_name = hvalues.get(rootHeaderNode + appTrcd);
			if (mmap_name == null) {
				mmap_name = "abcsrequest";
			} else {
				mmap_name = "abcsrequest-" + mmap_name.trim();
			}
		}

		// ws additional input definitions
		MessageDefinition md_body_ws = loadFrontMessageDefinition(mmap_name, rootBodyNode, 0);
		ArrayList<MessageDefinition> amds_ws = new ArrayList<MessageDefinition>();
		amds_ws.add(getFrontHeaderFormatInput());
		amds_ws.add(md_body_ws);
		FormatDefinition fd_input = new FormatDefinition(mmap_name, "Fixed", amds_ws, null, null, null, localCp);

		FormatDefinition fd_output = null;
		if (isFiltered) {
			// host output definitions
			MessageDefinition md_body_host = loadBackMessageDefinition(mmap_name, rootBodyNode, 0);
			ArrayList<MessageDefinition> amds_host = new ArrayList<MessageDefinition>();
			amds_host.add(md_sibs_host);
			amds_host.add(md_body_host);
			fd_output = new FormatDefinition(mmap_name, "Fixed", amds_host, null, null, null, localCp);
		}

		// mapping in cfg_map/map_request.xml
		String map_path = CFG_MAP + "map_" + mmap_name + ".xml";
		TransformDefinition transform_def = null;
		try {
			transform_def = oloader.getTransformDefinition(map_path);
		} catch (Exception e) {
		}
		if (transform_def == null) {
			map_path = CFG_MAP + "map_request.xml";
			try {
				transform_def = oloader.getTransformDefinition(map_path);
			} catch (Exception e) {
			}
		}

		OperationsExecution oe = null;
		if (mapalias) {
			oe = new OperationsExecution(mmap_name, fd_input, (fd_output == null) ? fd_input : fd_output, null, transform_def, null, true, false);
			oe.setParser(oloader.getParser(hvalues, oe.getInputFieldDefinitions(), mapalias));
		} else {
			oe = new OperationsExecution(mmap_name, fd_input, (fd_output == null) ? fd_input : fd_output, oloader.getParser(hvalues), transform_def, null, true, false);
		}

		HashMap<String, String> hmapval = oloader.getValues(oe, true);
		if (sort) {
			LinkedHashMap<String, String> hmapsort = new LinkedHashMap<String, String>();
			// The key order follows the output format when there is one, so with filtering on the
			// keys are in host-layout order.
			ArrayList<MessageDefinition> amdx = ((fd_output == null) ? fd_input : fd_output).getMessageDefinitions();
			for (MessageDefinition m : amdx) {
				ArrayList<FieldDefinition> afds = m.getFields();
				for (FieldDefinition f : afds) {
					String key = m.getId() + "/" + f.getId();
					String val = hmapval.get(key);
					if (val != null) {
						hmapsort.put(key, val);
					} else {
						hmapsort.put(key, null);
					}
				}
			}
			return new TransformationLogWrapper(hmapsort, fd_input, (fd_output == null) ? fd_input : fd_output);
		} else {
			return new TransformationLogWrapper(hmapval, fd_input, (fd_output == null) ? fd_input : fd_output);
		}
	}

	/* RESPONSE AS BYTE ARRAY */

	public byte[] getResponse(byte[] data, boolean fhead, String type, boolean alias) throws Exception {
		// Returns only the transformed bytes from getResponseWrapper.
		return getResponseWrapper(data, fhead, type, alias).getData();
	}

	public TransformationResponseWrapper getResponseWrapperHashMap(byte[] data, boolean fhead, String type, boolean alias) throws Exception {
		return null;
	}

	/**
	 * Parses a host response of header plus body blocks into the requested output type and returns
	 * it with host reference, return code and any leftover error. The header is decoded first on
	 * its own, because its status decides how the body is laid out.
	 */
	public TransformationResponseWrapper getResponseWrapper(byte[] data, boolean fhead, String type, boolean alias) throws Exception {
		ArrayList<MessageDefinition> amds_host = new ArrayList<MessageDefinition>();
		amds_host.add(md_root);
		amds_host.add(md_sibs_host);
		FormatDefinition fd_input = null;
		FormatDefinition fd_output = null;
		ArrayList<MessageDefinition> amds_ws = null;
		String errmsg = null;

		// With filtering on, fhead selects the front outgoing header for the output; otherwise the
		// host header is copied. Without filtering, amds_ws stays null and the output reuses the
		// host list.
		if (isFiltered && fhead) {// back to front
			amds_ws = new ArrayList<MessageDefinition>();
			amds_ws.add(md_root);
			amds_ws.add(md_sibs_ws_out);
		} else if (isFiltered) {// back to back
			amds_ws = new ArrayList<MessageDefinition>();
			amds_ws.add(md_root);
			amds_ws.add(md_sibs_host);
		}

		FixedLengthParser parser = new FixedLengthParser(data, fd_sibs_out);
		// The status field decides the body layout: an empty status, or one starting with ".DSP",
		// treats the body as a single "abcsrequest" body, and anything else as a series of
		// response blocks.
		String rtncode = parser.getValue(rootHeaderNode + dspStatus).trim();
		String hostref = parser.getValue(rootHeaderNode + hostReference);

		String mmap_name = null;

		if (rtncode.length() == 0 || rtncode.startsWith(".DSP")) {
			mmap_name = "abcsrequest";
			MessageDefinition md_body_host = loadBackMessageDefinition(mmap_name, rootBodyNode, 0);
			amds_host.add(md_body_host);
			if (isFiltered) {
				MessageDefinition md_body_ws = loadFrontMessageDefinition(mmap_name, rootBodyNode, 0);
				amds_ws.add(md_body_ws);
			}
		} else {

			// Walks the blocks that follow the header. Each block has a 2-byte code at offset 2,
			// which selects the layout "abcsresponse-tmq<code>" under node "abcs<code>", and the
			// walk advances by that layout's declared length. For example, with a 100-byte header,
			// 260 bytes of data and a first block declared as 80, the next block starts at 180
			// with 80 bytes left.
			int seq = 0;
			int idx = md_sibs_host.getDeclaredLength();
			int leftover = data.length - idx;

			while (leftover > 0) {
				byte[] bresplen = new byte[2];
				System.arraycopy(data, idx, bresplen, 0, bresplen.length);

				byte[] brespcode = new byte[2];
				System.arraycopy(data, idx + 2, brespcode, 0, brespcode.length);
				// A code made of two bytes that are both 32, or both 64, ends the walk.
				if ((brespcode[0] == 32 && brespcode[1] == 32) || (brespcode[0] == 64 && brespcode[1] == 64)) {
					break;
				}

				String respcode = StringTools.fromCp037ByteArray(brespcode).toLowerCase();
				// allow empty flush
				if (respcode.trim().length() == 0) {
					byte[] btemp = new byte[leftover];
					System.arraycopy(data, idx, btemp, 0, btemp.length);
					String stemp = StringTools.fromCp037ByteArray(btemp);
					if (stemp.trim().length() > 0) { // break out and set error message
						errmsg = "leftover=" + leftover + ";sequence=" + seq;
					}
					break;
				}

				mmap_name = "abcsresponse-tmq" + respcode;

				// The running count is passed as the index, so each block's field ids get a
				// distinct suffix ("_@0" for the first, "_@1" for the second). Repeated codes
				// therefore produce separate keys.
				seq++;
				final int seq_ = seq;

				MessageDefinition md_body_host = null;
				try {
					// When no layout file exists, loadBackAppObject returns null and iterating it
					// in loadMessageDefinition raises NullPointerException. That is how the catch
					// below detects a missing "-tmq" file and retries with "abcsresponse-<code>".
					md_body_host = loadBackMessageDefinition(mmap_name, rootBodyNode + "/abcs" + respcode.trim(), seq_);
				} catch (NullPointerException ex) {
					// Support sending abcs in both mmap_abcsresponse-85.xml and mmap_abcsresponse-tmq85.xml
					mmap_name = "abcsresponse-" + respcode;
					try {
						md_body_host = loadBackMessageDefinition(mmap_name, rootBodyNode + "/abcs" + respcode.trim(), seq_);
					} catch (NullPointerException ex2) {
						// throw original exception
						StringBuilder sb = new StringBuilder(1024 * 4);
						// The error that is thrown describes the first failure, the missing "-tmq"
						// layout, not the retry.
						for (StackTraceElement ste : ex.getStackTrace()) {
							sb.append(ste.getClassName() + "(" + ste.getMethodName() + ":" + ste.getLineNumber() + ")\r\n");
						}
						throw new Exception("Error loading ABCS response code " + respcode.trim() + " with error stack trace:\r\n" + sb.toString());
					}
				}
				amds_host.add(md_body_host);
				if (isFiltered) {
					MessageDefinition md_body_ws = loadFrontMessageDefinition(mmap_name, rootBodyNode + "/abcs" + respcode.trim(), seq_);
					amds_ws.add(md_body_ws);
				}

				// Declared lengths come from the layout, not the data, so leftover can go negative
				// on the last block.
				int size = md_body_host.getDeclaredLength();
				leftover -= size;
				idx += size;
			}
		}

		fd_input = new FormatDefinition("abcsresponse", "Fixed", amds_host, null, null, null, localCp);
		// The output uses the caller's type and "UTF-8", while the input stays in localCp.
		fd_output = new FormatDefinition("abcsresponse", type, (amds_ws == null) ? amds_host : amds_ws, null, null, null, "UTF-8");

		// mmap_name now holds the layout of the last block read, so its transform, e.g.
		// "cfg_map/map_abcsresponse-tmq85.xml", is tried before map_response.xml.
		String map_path = CFG_MAP + "map_" + mmap_name + ".xml";
		TransformDefinition transform_def = null;
		try {
			transform_def = oloader.getTransformDefinition(map_path);
		} catch (Exception e) {
		}
		if (transform_def == null) {
			map_path = CFG_MAP + "map_response.xml";
			try {
				transform_def = oloader.getTransformDefinition(map_path);
			} catch (Exception e) {
			}
		}
		OperationsExecution oe = new OperationsExecution(mmap_name, fd_input, fd_output, oloader.getParser(fd_input, data), transform_def, null, false, false);

		return new TransformationResponseWrapper(oloader.getBytes(oe, alias), type, false, null, null, null, null, null, null, null, hostref, rtncode, errmsg, 0, fd_input, fd_output);

	}

	/* RESPONSE AS HASHMAP */

	public TransformationLogWrapper getResponse(byte[] data, boolean fhead, boolean sort, boolean alias) throws Exception {

		// Same header and block walk as getResponseWrapper, but returns values for logging. The
		// output is always "Fixed" in localCp, and any leftover error is stored on the wrapper.
		ArrayList<MessageDefinition> amds_host = new ArrayList<MessageDefinition>();
		amds_host.add(md_root);
		amds_host.add(md_sibs_host);
		ArrayList<MessageDefinition> amds_ws = null;
		byte[] bdata_ = null;
		String errmsg = null;

		if (isFiltered && fhead) {// back to front
			amds_ws = new ArrayList<MessageDefinition>();
			amds_ws.add(md_root);
			amds_ws.add(md_sibs_ws_out);
		} else if (isFiltered) {// back to back
			amds_ws = new ArrayList<MessageDefinition>();
			amds_ws.add(md_root);
			amds_ws.add(md_sibs_host);
		}

		FixedLengthParser parser = new FixedLengthParser(data, fd_sibs_out);
		String rtncode = parser.getValue(rootHeaderNode + dspStatus).trim();

		String mmap_name = null;

		if (rtncode.length() == 0 || rtncode.startsWith(".DSP")) {
			mmap_name = "abcsrequest";
			MessageDefinition md_body_host = loadBackMessageDefinition(mmap_name, rootBodyNode, 0);
			amds_host.add(md_body_host);
			if (isFiltered) {
				MessageDefinition md_body_ws = loadFrontMessageDefinition(mmap_name, rootBodyNode, 0);
				amds_ws.add(md_body_ws);
			}
		} else {

			int seq = 0;
			int idx = md_sibs_host.getDeclaredLength();
			int leftover = data.length - idx;

			while (leftover > 0) {

				byte[] brespcode = new byte[2];
				System.arraycopy(data, idx + 2, brespcode, 0, brespcode.length);
				if ((brespcode[0] == 32 && brespcode[1] == 32) || (brespcode[0] == 64 && brespcode[1] == 64)) {
					break;
				}

				String respcode = StringTools.fromCp037ByteArray(brespcode).toLowerCase();
				// allow empty flush
				if (respcode.trim().length() == 0) {
					byte[] btemp = new byte[leftover];
					System.arraycopy(data, idx, btemp, 0, btemp.length);
					String stemp = StringTools.fromCp037ByteArray(btemp);
					if (stemp.trim().length() > 0) { // break out and set error message
						errmsg = "leftover=" + leftover + ";sequence=" + seq;
					}
					break;
				}

				mmap_name = "abcsresponse-tmq" + respcode;

				seq++;
				final int seq_ = seq;

				MessageDefinition md_body_host = null;
				try {
					md_body_host = loadBackMessageDefinition(mmap_name, rootBodyNode + "/abcs" + respcode.trim(), seq_);
				} catch (NullPointerException ex) {
					// Support sending abcs in both mmap_abcsresponse-85.xml and mmap_abcsresponse-tmq85.xml
					mmap_name = "abcsresponse-" + respcode;
					try {
						md_body_host = loadBackMessageDefinition(mmap_name, rootBodyNode + "/abcs" + respcode.trim(), seq_);
					} catch (NullPointerException ex2) {
						// throw original exception
						StringBuilder sb = new StringBuilder(1024 * 4);
						for (StackTraceElement ste : ex.getStackTrace()) {
							sb.append(ste.getClassName() + "(" + ste.getMethodName() + ":" + ste.getLineNumber() + ")\r\n");
						}
						throw new Exception("Error loading ABCS response code " + respcode.trim() + " with error stack trace:\r\n" + sb.toString());
					}
				}
				amds_host.add(md_body_host);
				if (isFiltered) {
					MessageDefinition md_body_ws = loadFrontMessageDefinition(mmap_name, rootBodyNode + "/abcs" + respcode.trim(), seq_);
					amds_ws.add(md_body_ws);
				}

				int size = md_body_host.getDeclaredLength();
				leftover -= size;
				idx += size;
			}
			// When the last block's declared length runs past the data, the copy is padded with
			// that many bytes of value 64 so the parser can read the full layout; a leftover of
			// -12 appends 12 bytes. The original data array is not modified.
			if (leftover < 0) {
				try {
					byte[] b = new byte[leftover * -1];
					for (int i = 0; i < b.length; i++) {
						b[i] = (byte) 64;
					}
					bdata_ = new byte[data.length + b.length];
					System.arraycopy(data, 0, bdata_, 0, data.length);
					System.arraycopy(b, 0, bdata_, data.length, b.length);
				} catch (Exception e) {
				}
			}
		}

		FormatDefinition fd_input = new FormatDefinition("abcsresponse", "Fixed", amds_host, null, null, null, localCp);
		FormatDefinition fd_output = new FormatDefinition("abcsresponse", "Fixed", (amds_ws == null) ? amds_host : amds_ws, null, null, null, localCp);

		String map_path = CFG_MAP + "map_" + mmap_name + ".xml";
		TransformDefinition transform_def = null;
		try {
			transform_def = oloader.getTransformDefinition(map_path);
		} catch (Exception e) {
		}
		if (transform_def == null) {
			map_path = CFG_MAP + "map_response.xml";
			try {
				transform_def = oloader.getTransformDefinition(map_path);
			} catch (Exception e) {
			}
		}
		OperationsExecution oe = new OperationsExecution(mmap_name, fd_input, fd_output, oloader.getParser(fd_input, (bdata_ == null) ? data : bdata_), transform_def, null, false, false);

		HashMap<String, String> hmapval = oloader.getValues(oe, alias);
		if (sort) {
			LinkedHashMap<String, String> hmapsort = new LinkedHashMap<String, String>();
			// Sort order follows the host input definitions, not the output ones.
			ArrayList<MessageDefinition> amdx = fd_input.getMessageDefinitions();
			for (MessageDefinition m : amdx) {
				ArrayList<FieldDefinition> afds = m.getFields();
				for (FieldDefinition f : afds) {
					String key = m.getId() + "/" + f.getId();
					String val = hmapval.get(key);
					if (val != null) {
						hmapsort.put(key, val);
					} else {
						hmapsort.put(key, null);
					}
				}
			}
			TransformationLogWrapper tw = new TransformationLogWrapper(hmapsort, fd_input, fd_output);
			tw.setError(errmsg);
			return tw;
		}
		TransformationLogWrapper tw = new TransformationLogWrapper(hmapval, fd_input, fd_output);
		tw.setError(errmsg);
		return tw;
	}

	// Builds a new list of the "-tmq" response message definitions whose names start with the given name.
	public final ArrayList<MessageDefinition> loadAllResponseMessageDefinition(String name) throws Exception {
		// Picks the first folder that exists and lists at least one file. With filtering on, the
		// order is fe/<two chars>, be/<two chars>, fe/, be/; without it, be/<two chars> then be/.
		// If none qualifies, an empty list is returned.
		ArrayList<MessageDefinition> amds = new ArrayList<MessageDefinition>();
		boolean found = false;
		String path_ = null;
		String[] files = null;

		// Lowercasing matches the lowercase names that the layout lookups use; the name needs at
		// least two characters for substring(0, 2).
		name = name.toLowerCase();

		if (isFiltered) {
			path_ = CFG_MMAP_FE + name.substring(0, 2);
			found = FileTools.isDirectoryExists(path + path_);
			if (found) {
				files = FileTools.listDirectoryAsString(path + path_);
				if (files == null || files.length == 0) {
					found = false;
				}
			}
			if (!found) {
				path_ = CFG_MMAP_BE + name.substring(0, 2);
				found = FileTools.isDirectoryExists(path + path_);
				if (found) {
					files = FileTools.listDirectoryAsString(path + path_);
					if (files == null || files.length == 0) {
						found = false;
					}
				}
			}
			if (!found) {
				path_ = CFG_MMAP_FE;
				found = FileTools.isDirectoryExists(path + path_);
				if (found) {
					files = FileTools.listDirectoryAsString(path + path_);
					if (files == null || files.length == 0) {
						found = false;
					}
				}
			}
			if (!found) {
				path_ = CFG_MMAP_BE;
				found = FileTools.isDirectoryExists(path + path_);
				if (found) {
					files = FileTools.listDirectoryAsString(path + path_);
					if (files == null || files.length == 0) {
						found = false;
					}
				}
			}
		} else {
			if (!found) {
				path_ = CFG_MMAP_BE + name.substring(0, 2);
				found = FileTools.isDirectoryExists(path + path_);
				if (found) {
					files = FileTools.listDirectoryAsString(path + path_);
					if (files == null || files.length == 0) {
						found = false;
					}
				}
			}
			if (!found) {
				path_ = CFG_MMAP_BE;
				found = FileTools.isDirectoryExists(path + path_);
				if (found) {
					files = FileTools.listDirectoryAsString(path + path_);
					if (files == null || files.length == 0) {
						found = false;
					}
				}
			}
		}

		if (found) {
			for (String f : files) {
				// A file counts only if "-tmq" and ".xml" both appear after position 0.
				int x = f.lastIndexOf("-tmq");
				if (x > 0) {
					int y = f.lastIndexOf(".xml");
					if (y > 0) {
						// The prefix sits between the last "mmap_" and the last "-". For
						// ".../cfg_mmap/be/ab/mmap_abcsresponse-tmq85.xml" this gives
						// "abcsresponse" and node "85", and the path relative to this.path is what
						// the message loader reads.
						String z = f.substring(f.lastIndexOf("mmap_") + 5, f.lastIndexOf("-"));
						if (z.startsWith(name)) {
							String path = f.substring(this.path.length());
							String node = f.substring(x + 4, y);
							// Index 0 keeps the field ids without a "_@" suffix.
							MessageDefinition md = loadMessageDefinition(oloader.getMessageLoader().getFields(path), node, 0);
							amds.add(md);
						}
					}
				}
			}
			return amds;
		} else {
			return amds;
		}
	}

	/**
	 * Lowercases the name and resolves the layout through the front-first lookup. A missing layout
	 * yields null fields, which fail in loadMessageDefinition only when index is above 0.
	 */
	public final MessageDefinition loadFrontMessageDefinition(String name, String node, int index) throws Exception {
		ArrayList<FieldDefinition> afds = loadFrontAppObject(oloader, name.toLowerCase());
		return loadMessageDefinition(afds, node, index);
	}

	/**
	 * Lowercases the name and resolves the layout through the host-first lookup; getResponse
	 * relies on the NullPointerException this raises for a missing layout when index is above 0.
	 */
	public final MessageDefinition loadBackMessageDefinition(String name, String node, int index) throws Exception {
		ArrayList<FieldDefinition> afds = loadBackAppObject(oloader, name.toLowerCase());
		return loadMessageDefinition(afds, node, index);
	}

	/**
	 * Wraps the fields in a message under node. A positive index clones every field with the id
	 * suffix "_@" + (index - 1), e.g. index 2 turns "AMT" into "AMT_@1", so several blocks with
	 * one layout keep distinct keys. Index 0 or below uses the list as given.
	 */
	private final MessageDefinition loadMessageDefinition(ArrayList<FieldDefinition> afds, String node, int index) throws Exception {

		MessageDefinition md_body = null;

		if (index > 0) {

			ArrayList<FieldDefinition> afds_index = new ArrayList<FieldDefinition>();

			for (FieldDefinition fd : afds) {
				String index_id = fd.getId() + "_@" + Integer.toString(index - 1);
				afds_index.add(fd.clone(index_id));
			}

			md_body = new MessageDefinition(node, null, afds_index, null);

			return md_body;

		} else {

			md_body = new MessageDefinition(node, null, afds, null);

			return md_body;
		}
	}

	/**
	 * With defaults this is "SIBS/APP"; the header-field getters below append their suffix to it,
	 * e.g. "SIBS/APP/I13TRCD".
	 */
	@Override
	public final String getRootHeaderNode() {
		return rootHeaderNode;
	}

	@Override
	public final String getRootBodyNode() {
		return rootBodyNode;
	}

	@Override
	public final String getTransactionSourceNode() {
		return rootHeaderNode + dspSrc;
	}

	@Override
	public final String getTransactionDestinationNode() {
		return rootHeaderNode + dspDst;
	}

	@Override
	public final String getTransactionStatusNode() {
		return getTransactionStatus();
	}

	/**
	 * The same key the response methods read to pick the body layout.
	 */
	public final String getTransactionStatus() {
		return rootHeaderNode + dspStatus;
	}

	/**
	 * The key whose value getResponseWrapper returns as the host reference.
	 */
	public final String getHostReference() {
		return rootHeaderNode + hostReference;
	}

	@Override
	public final String getTransactionCodeNode() {
		return rootHeaderNode + appTrcd;
	}

	/**
	 * Body-level transaction code key, "SIBS/BDY/TLBTCD" with default nodes.
	 */
	@Override
	public final String getTransactionCodeDefaultNode() {
		return rootBodyNode + "/TLBTCD";
	}

	@Override
	public final String getTransactionCodeDefaultAlternativeNode() {
		return rootBodyNode + "/TLBTCD_transactionCode";
	}

	/**
	 * Falls back to the host header when filtering is off and no front layout was loaded.
	 */
	public final MessageDefinition getFrontHeaderFormatInput() {
		if (md_sibs_ws_in != null) {
			return md_sibs_ws_in;
		} else {
			return getBackHeaderFormat();
		}
	}

	public final MessageDefinition getFrontHeaderFormatOutput() {
		if (md_sibs_ws_out != null) {
			return md_sibs_ws_out;
		} else {
			return getBackHeaderFormat();
		}
	}

	/**
	 * The same instance preloaded in the constructor, shared by every format built from it.
	 */
	public final MessageDefinition getBackHeaderFormat() {
		return md_sibs_host;
	}

	/**
	 * Builds a 9-character reference from the time pattern "Fkkmmss" (day-of-week-in-month, hour
	 * 1-24, minutes, seconds, giving 7 digits) followed by a 2-digit counter. The counter goes 1
	 * to 99 and then resets to 0, e.g. "3143005" + "07" gives "314300507". The result is
	 * left-padded with zeros if it is shorter than 9.
	 */
	public final String generateSequenceNumber() {
		StringBuilder sb = new StringBuilder();
		sb.append(sdf.format(new Date(System.currentTimeMillis())));
		if (tlbseq >= 0 && tlbseq + 1 <= 99) {
			tlbseq++;
		} else {
			tlbseq = 0; // if exceeded then reset
		}
		String seq = Integer.toString(tlbseq);
		if (seq.length() < 2) {
			String prefix = "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000".substring(0, 2 - seq.length());
			seq = prefix + seq;
		}
		sb.append(seq);
		String ref = sb.toString();
		if (ref.length() < 9) {
			String prefix = "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000".substring(0, 9 - ref.length());
			ref = prefix + ref;
		}
		return ref;
	}

	/**
	 * Parses a host fixed-length request with the plain "abcsrequest" layout into a map that is
	 * always sorted. Unlike parseABCSRequestIntoXML, it has no root message, so the keys start at
	 * the header and body nodes.
	 */
	public final HashMap<String, String> parseABCSRequestIntoHashMap(byte[] data, boolean alias) throws Exception {
		ArrayList<MessageDefinition> amds = new ArrayList<MessageDefinition>();
		amds.add(md_sibs_host);
		MessageDefinition md_body = loadBackMessageDefinition("abcsrequest", rootBodyNode, 0);
		amds.add(md_body);
		FormatDefinition fd_input = new FormatDefinition("abcsrequest", "Fixed", amds, null, null, null, localCp);

		// mapping in cfg_map/map_request.xml
		String map_path = CFG_MAP + "map_abcsrequest.xml";
		TransformDefinition transform_def = null;
		try {
			transform_def = oloader.getTransformDefinition(map_path);
		} catch (Exception e) {
		}
		if (transform_def == null) {
			map_path = CFG_MAP + "map_request.xml";
			try {
				transform_def = oloader.getTransformDefinition(map_path);
			} catch (Exception e) {
			}
		}

		// Input and output share the same definitions, so the transform maps host fields onto
		// themselves.
		OperationsExecution oe = new OperationsExecution("abcsrequest", fd_input, fd_input, oloader.getParser(fd_input, data), transform_def, null, true, false);
		HashMap<String, String> hmapval = oloader.getValues(oe, alias);

		// sort
		LinkedHashMap<String, String> hmapsort = new LinkedHashMap<String, String>();
		ArrayList<MessageDefinition> amdx = fd_input.getMessageDefinitions();
		for (MessageDefinition m : amdx) {
			ArrayList<FieldDefinition> afds = m.getFields();
			for (FieldDefinition f : afds) {
				String key = m.getId() + "/" + f.getId();
				String val = hmapval.get(key);
				if (val != null) {
					hmapsort.put(key, val);
				} else {
					hmapsort.put(key, null);
				}
			}
		}
		return hmapsort;
	}

	/**
	 * Same parse as parseABCSRequestIntoHashMap, but with the root message first and written out
	 * as "UTF-8" XML, so the header and body nest under the root node.
	 */
	public final byte[] parseABCSRequestIntoXML(byte[] data, boolean alias) throws Exception {
		ArrayList<MessageDefinition> amds = new ArrayList<MessageDefinition>();
		amds.add(md_root);
		amds.add(md_sibs_host);
		MessageDefinition md_body = loadBackMessageDefinition("abcsrequest", rootBodyNode, 0);
		amds.add(md_body);
		FormatDefinition fd_input = new FormatDefinition("abcsrequest", "Fixed", amds, null, null, null, localCp);
		FormatDefinition fd_output = new FormatDefinition("abcsrequest", "XML", amds, null, null, null, "UTF-8");

		// mapping in cfg_map/map_request.xml
		String map_path = CFG_MAP + "map_abcsrequest.xml";
		TransformDefinition transform_def = null;
		try {
			transform_def = oloader.getTransformDefinition(map_path);
		} catch (Exception e) {
		}
		if (transform_def == null) {
			map_path = CFG_MAP + "map_request.xml";
			try {
				transform_def = oloader.getTransformDefinition(map_path);
			} catch (Exception e) {
			}
		}

		OperationsExecution oe = new OperationsExecution("abcsrequest", fd_input, fd_output, oloader.getParser(fd_input, data), transform_def, null, true, false);
		return oloader.getBytes(oe, alias);
	}

	/* NA */

	@Override
	public String getRootBodySubNode() {
		// These interface accessors return null for this parser.
		return null;
	}

	@Override
	public String getRootNode() {
		return null;
	}

	@Override
	public String getOccursNode() {
		return null;
	}

	@Override
	public String getMergeOccursNode() {
		return null;
	}

	@Override
	public String getMergeOccursNodeAlias() { // &@ occurs alias
		return null;
	}

	@Override
	public String getSearchKey() {
		return null;
	}

	@Override
	public final OperationsDefinition getOperationsDefinition(String path) throws Exception {
		// Delegates to the loader, so relative paths resolve against the path given at
		// construction.
		return oloader.getOperationsDefinition(path);
	}

	@Override
	public final String getPhoenixPath() {
		return path;
	}

	@Override
	public final OperationsLoader getOperationsLoader() {
		return oloader;
	}

	@Override
	public final MessageLoader getMessageLoader() {
		return oloader.getMessageLoader();
	}

	/**
	 * Applies the same "abcsrequest-" prefix rule as the request methods and resolves the layout
	 * host-first; returns null when no file matches.
	 */
	@Override
	public final ArrayList<FieldDefinition> getApplicationMessageMap(String name) throws Exception {
		String mmap_name = null;
		if (!name.startsWith("abcsrequest")) {
			mmap_name = "abcsrequest-" + name;
		} else {
			mmap_name = name;
		}
		return loadBackAppObject(oloader, mmap_name);
	}

	@Override
	public final MessageDefinition getHeaderDefinitions() {
		return md_sibs_host;
	}

	/**
	 * Builds a fresh instance from the stored settings, so the layouts are reloaded from disk. The
	 * cache, the sequence counter and the useLastCache setting start over at their initial values.
	 * Returns null if construction fails.
	 */
	@Override
	public final ProprietaryInterface clone() {
		ProprietaryInterface parser = null;
		try {
			parser = new SLABCSParser(path, forbidalias, rootNode, headerNode, bodyNode, dspSrc, dspDst, dspStatus, appTrcd, hostReference, localCp);
		} catch (Exception e) {
		}
		return parser;
	}
}
