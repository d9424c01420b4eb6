/*
 * Converts between a map of request values and host messages, and turns an HTTP reply with a JSON
 * body into transformed output. Each public method first settles a transaction name from an
 * argument or a header value. It then derives a repeat count and builds lists of message
 * definitions through the parent's loadFrontMessageDefinition and loadBackMessageDefinition, keyed
 * by the name plus a one-letter suffix ("I", "M", "R", "O", "E"). Those lists are wrapped as input
 * and output FormatDefinitions, a per-transaction map file is loaded with a generic fallback, and
 * an OperationsExecution is run through oloader. The json_* fields are scratch state that
 * parseJSON changes as it walks the reply, so both reply methods reset them before parsing, and
 * calls on one instance must not overlap. getResponseWrapper also keeps its last built execution
 * and key in lastResponseOE and lastResponseKey for reuse.
 */
package com.braledex.fenghuang.proprietary;

import com.braledex.crossroads.phoenix.common.JSONElement;
import com.braledex.crossroads.phoenix.core.Buffer;
import com.braledex.crossroads.phoenix.core.OperationsExecution;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.TransformDefinition;
import com.braledex.crossroads.phoenix.parser.FixedLengthParser;
import com.braledex.crossroads.phoenix.parser.HTTPParser;
import com.braledex.crossroads.phoenix.parser.JSONParser;
import com.braledex.fenghuang.core.DefinitionWrapper;
import com.braledex.fenghuang.core.TransformationResponseWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class SLAAMSParser extends AbstractMBASEParser {
	/**
	 * Forwards every argument unchanged to AbstractMBASEParser, inserting "HttpPost" as the first
	 * one. The fields used below, such as rootHeaderNode, appTrcd, appOccurs, isFiltered and
	 * oloader, are not declared in this class and so are inherited.
	 */
	public SLAAMSParser(String path, String dftAppCode, boolean forbidalias, String rootNode, String headerNode, String bodyNode, String bodySubNode,
			String dspSrc, String dspDst, String dspStatus, String appOccurs, String appTrcd, String appMore, String appKey, String appUser,
			String appMethod, String appSoftkey, String appResponse, String appReference, String hostReference, String localCp, String customCode) throws Exception {
		super("HttpPost", path, dftAppCode, forbidalias, rootNode, headerNode, bodyNode, bodySubNode, dspSrc, dspDst, dspStatus,
				 appOccurs,  appTrcd,  appMore,  appKey,  appUser,
				 appMethod,  appSoftkey,  appResponse,  appReference,  hostReference,  localCp,  customCode);
	}
	/**
	 * Builds outgoing host request bytes from a value map. The host name is the argument, or, when
	 * that is null or empty, the value at rootHeaderNode + appTrcd, which must then be present or
	 * trim() throws NullPointerException. The name is trimmed and gets "I" appended, so "ACCT"
	 * becomes "ACCTI". A blank service name falls back to the host name. The result is rendered
	 * through oloader.getBytes.
	 */
	public byte[] getRequest(HashMap<String, String> hvalues, String host_transaction_name, String service_transaction_name, boolean mapalias) throws Exception {
		String mmap_name_host = null;
		String mmap_name_service = null;
		if (host_transaction_name != null && host_transaction_name.length() > 0) {
			mmap_name_host = host_transaction_name.trim() + "I";
		} else {
			mmap_name_host = hvalues.get(rootHeaderNode + this.appTrcd);
			mmap_name_host = mmap_name_host.trim() + "I";
		}
		if (service_transaction_name != null && service_transaction_name.trim().length() != 0) {
			mmap_name_service = service_transaction_name.trim() + "I";
		} else {
			mmap_name_service = mmap_name_host;
		}
		// The repeat count defaults to 1. Text that fails to parse is ignored, and zero or
		// negative values are forced back to 1, so "3" gives 3 while "x", "0" and "-2" all give 1.
		// The value is not trimmed here, so " 3" also yields 1.
		int noccurs = 1;
		String soccurs = hvalues.get(rootHeaderNode + this.appOccurs);
		if (soccurs != null) {
			try {
				noccurs = Integer.parseInt(soccurs);
			} catch (Exception e) {
			}
		}
		if (noccurs <= 0) {
			noccurs = 1;
		}
		// The input list always starts with the front header format; body definitions follow in
		// the order the execution reads them.
		ArrayList<MessageDefinition> amds_ws = new ArrayList<MessageDefinition>();
		amds_ws.add(getFrontHeaderFormatInput());
		DefinitionWrapper dw_bodys0_ws = null;
		DefinitionWrapper dw_body1_ws = null;
		DefinitionWrapper dw_bodys1_ws = null;
		// Swapping the trailing "I" for "M" names the sub-node layout, e.g. "ACCTI" becomes
		// "ACCTM". Both names always end in the appended "I", so the substring is never
		// empty-bounded.
		String mmap_name_service_m = mmap_name_service.substring(0, mmap_name_service.length() - 1) + "M";
		String mmap_name_host_m = mmap_name_host.substring(0, mmap_name_host.length() - 1) + "M";
		// If an "M" layout repeated noccurs times exists under the sub-node, the body layout is
		// loaded once (occurs 0, flag true) and only its first definition is kept, followed by the
		// repeated sub-node rows. In that case the body load must return at least one definition
		// or [0] throws. Without an "M" layout, the body layout itself is repeated noccurs times.
		dw_bodys0_ws = loadFrontMessageDefinition(mmap_name_service_m,mmap_name_host_m,this.rootBodySubNode, this.rootHeaderNode + this.appOccurs, noccurs, 0, false);
		MessageDefinition[] md_bodys0_ws = dw_bodys0_ws.getMessageDefinitions();
		if (md_bodys0_ws != null && md_bodys0_ws.length > 0) {
			dw_body1_ws = loadFrontMessageDefinition(mmap_name_service, mmap_name_host, this.rootBodyNode, this.rootHeaderNode + this.appOccurs, 0, 0, true);
			MessageDefinition[] md_body1_ws = dw_body1_ws.getMessageDefinitions();
			amds_ws.add(md_body1_ws[0]);
			for (MessageDefinition md_body0 : md_bodys0_ws) {
				amds_ws.add(md_body0);
			}
		} else {
			dw_bodys1_ws = loadFrontMessageDefinition(mmap_name_service, mmap_name_host, this.rootBodyNode, this.rootHeaderNode + this.appOccurs, noccurs, 0, false);
			MessageDefinition[] md_bodys1_ws = dw_bodys1_ws.getMessageDefinitions();
			for (MessageDefinition md_body1 : md_bodys1_ws) {
				amds_ws.add(md_body1);
			}
		}
		FormatDefinition fd_input = new FormatDefinition(mmap_name_service, "HashMap", amds_ws, null, null, null, localCp);
		FormatDefinition fd_output = null;
		// The host-side output layout is built only when isFiltered. Otherwise fd_output stays
		// null and the execution uses fd_input for both sides. It mirrors the front logic using
		// the back loader, headed by md_sibs_host instead of the front header.
		ArrayList<MessageDefinition> amds_host = new ArrayList<MessageDefinition>();
		amds_host.add(md_sibs_host);
		if (isFiltered) {
			DefinitionWrapper dw_bodys0_host = null;
			DefinitionWrapper dw_body1_host = null;
			DefinitionWrapper dw_bodys1_host = null;
			dw_bodys0_host = loadBackMessageDefinition(mmap_name_host_m, this.rootBodySubNode, this.rootHeaderNode + this.appOccurs, noccurs, 0, false, null);
			MessageDefinition[] md_bodys0_host = dw_bodys0_host.getMessageDefinitions();
			if (md_bodys0_host != null && md_bodys0_host.length > 0) {
				dw_body1_host = loadBackMessageDefinition(mmap_name_host, this.rootBodyNode, this.rootHeaderNode + this.appOccurs, 0, 0, true, null);
				MessageDefinition[] md_body1_host = dw_body1_host.getMessageDefinitions();
				amds_host.add(md_body1_host[0]);
				for (MessageDefinition md_body0 : md_bodys0_host) {
					amds_host.add(md_body0);
				}
			} else {
				dw_bodys1_host = loadBackMessageDefinition(mmap_name_host, this.rootBodyNode, this.rootHeaderNode + this.appOccurs, noccurs, 0, false, null);
				MessageDefinition[] md_bodys1_host = dw_bodys1_host.getMessageDefinitions();
				for (MessageDefinition md_body1 : md_bodys1_host) {
					amds_host.add(md_body1);
				}
			}
			fd_output = new FormatDefinition(mmap_name_host, "HttpPost", amds_host, null, null, null, localCp);
		}
		// The transaction's own map, e.g. "cfg_map/map_ACCTI.xml", is tried first. Any load
		// failure is swallowed and "cfg_map/map_request.xml" is tried next; if that also fails,
		// the execution gets a null transform.
		String map_path = "cfg_map/map_" + mmap_name_host + ".xml";
		TransformDefinition transform_def = null;
		try {
			transform_def = oloader.getTransformDefinition(map_path);
		} catch (Exception e) {
		}
		if (transform_def == null) {
			map_path = "cfg_map/map_request.xml";
			try {
				transform_def = oloader.getTransformDefinition(map_path);
			} catch (Exception e) {
			}
		}
		OperationsExecution oe = null;
		// With mapalias, the execution is created without a parser so that its input field
		// definitions can be handed to oloader.getParser, and the parser is then attached. Without
		// mapalias, the parser is built from the values alone with null definitions.
		if (mapalias) {
			oe = new OperationsExecution(mmap_name_host, fd_input, fd_output == null ? fd_input : fd_output, null, transform_def, null, true, false);
			oe.setParser(oloader.getParser(hvalues, oe.getInputFieldDefinitions(), mapalias));
		} else {
			oe = new OperationsExecution(mmap_name_host, fd_input, fd_output == null ? fd_input : fd_output, oloader.getParser(hvalues, null, false), transform_def, null, true, false);
		}
		return oloader.getBytes(oe, true);
	}
	/**
	 * Follows the byte variant but uses one name for both sides, has no sub-node ("M") layout,
	 * uses a "HashMap" output, and returns the transformed values as a map instead of bytes.
	 */
	public HashMap<String, String> getRequest(HashMap<String, String> hvalues, String name, boolean mapalias, boolean sort) throws Exception {
		String mmap_name = null;
		if (name != null && name.length() > 0) {
			mmap_name = name.trim() + "I";
		} else {
			mmap_name = hvalues.get(rootHeaderNode + this.appTrcd);
			mmap_name = mmap_name.trim() + "I";
		}
		int noccurs = 1;
		String soccurs = hvalues.get(rootHeaderNode + this.appOccurs);
		if (soccurs != null) {
			try {
				noccurs = Integer.parseInt(soccurs);
			} catch (Exception e) {
			}
		}
		if (noccurs <= 0) {
			noccurs = 1;
		}
		// The body layout is repeated noccurs times directly, with the same name passed as service
		// and host name.
		DefinitionWrapper dw_bodys_ws = loadFrontMessageDefinition(mmap_name, mmap_name,this.rootBodyNode, this.rootHeaderNode + this.appOccurs, noccurs, 0, false);
		MessageDefinition[] md_bodys_ws = dw_bodys_ws.getMessageDefinitions();
		ArrayList<MessageDefinition> amds_ws = new ArrayList<MessageDefinition>();
		amds_ws.add(getFrontHeaderFormatInput());
		for (MessageDefinition md_body : md_bodys_ws) {
			amds_ws.add(md_body);
		}
		FormatDefinition fd_input = new FormatDefinition(mmap_name, "HashMap", amds_ws, null, null, null, localCp);
		FormatDefinition fd_output = null;
		if (isFiltered) {
			DefinitionWrapper dw_bodys_host = loadBackMessageDefinition(mmap_name, this.rootBodyNode, this.rootHeaderNode + this.appOccurs, noccurs, 0, false, null);
			MessageDefinition[] md_bodys_host = dw_bodys_host.getMessageDefinitions();
			ArrayList<MessageDefinition> amds_host = new ArrayList<MessageDefinition>();
			amds_host.add(md_sibs_host);
			for (MessageDefinition md_body : md_bodys_host) {
				amds_host.add(md_body);
			}
			fd_output = new FormatDefinition(mmap_name, "HashMap", amds_host, null, null, null, localCp);
		}
		String map_path = "cfg_map/map_" + mmap_name + ".xml";
		TransformDefinition transform_def = null;
		try {
			transform_def = oloader.getTransformDefinition(map_path);
		} catch (Exception e) {
		}
		if (transform_def == null) {
			map_path = "cfg_map/map_request.xml";
			try {
				transform_def = oloader.getTransformDefinition(map_path);
			} catch (Exception e) {
			}
		}
		OperationsExecution oe = null;
		if (mapalias) {
			oe = new OperationsExecution(mmap_name, fd_input, fd_output == null ? fd_input : fd_output, null, transform_def, null, true, false);
			oe.setParser(oloader.getParser(hvalues, oe.getInputFieldDefinitions(), mapalias));
		} else {
			oe = new OperationsExecution(mmap_name, fd_input, fd_output == null ? fd_input : fd_output, oloader.getParser(hvalues, null, false), transform_def, null, true, false);
		}
		HashMap<String, String> hmapval = oloader.getValues(oe, true);
		// With sort, the result is rebuilt as a LinkedHashMap keyed "messageId/fieldId" in layout
		// order, using the output layout when filtering produced one. Every defined field gets an
		// entry, null when its value is missing, and values whose key matches no defined field are
		// dropped. For example, fields AMT and CUR of message BODY give "BODY/AMT" then
		// "BODY/CUR".
		if (sort) {
			LinkedHashMap<String, String> hmapsort = new LinkedHashMap<String, String>();
			ArrayList<MessageDefinition> amdx = (fd_output == null ? fd_input : fd_output).getMessageDefinitions();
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
		return hmapval;
	} 
	/**
	 * Parses fixed-length host bytes into a map in two passes. The first pass uses fd_sibs_out
	 * only to read the repeat count from the header, trimmed before parsing and clamped to at
	 * least 1. The second pass reparses the same bytes with the full layout built from that count.
	 * The last character of mmap is replaced to form the "M" and "I" names, so "ACCTI" gives
	 * "ACCTM" and "ACCTI". An empty mmap makes substring throw.
	 */
	public HashMap<String, String> getRequestByteArrayToHashMap(String mmap, byte[] data) throws Exception {
		FixedLengthParser parser = new FixedLengthParser(data, this.fd_sibs_out);
		String host_trxnam = mmap;
		int noccurs = 1;
		String soccurs = parser.getValue(rootHeaderNode + this.appOccurs);
		if (soccurs != null) {
			try {
				noccurs = Integer.parseInt(soccurs.trim());
			} catch (Exception e) {
			}
		}
		if (noccurs <= 0) {
			noccurs = 1;
		}
		// The layout choice matches the request side: a non-empty "M" sub-node layout means one
		// body definition followed by the sub-node rows; otherwise the body is repeated noccurs
		// times.
		ArrayList<MessageDefinition> amds_host = new ArrayList<MessageDefinition>();
		amds_host.add(md_sibs_host);
		DefinitionWrapper dw_bodys0_host = null, dw_body1_host = null, dw_bodys1_host = null;
		String mmap_name_host_m = host_trxnam.substring(0, host_trxnam.length() - 1) + "M";
		String mmap_name_host = host_trxnam.substring(0, host_trxnam.length() - 1) + "I";
		dw_bodys0_host = loadBackMessageDefinition(mmap_name_host_m, this.rootBodySubNode, this.rootHeaderNode + this.appOccurs, noccurs, 0, false, null);
		MessageDefinition[] md_bodys0_host = dw_bodys0_host.getMessageDefinitions();
		if (md_bodys0_host != null && md_bodys0_host.length > 0) {
			dw_body1_host = loadBackMessageDefinition(mmap_name_host, this.rootBodyNode, this.rootHeaderNode + this.appOccurs, 0, 0, true, null);
			MessageDefinition[] md_body1_host = dw_body1_host.getMessageDefinitions();
			amds_host.add(md_body1_host[0]);
			for (MessageDefinition md_body0 : md_bodys0_host) {
				amds_host.add(md_body0);
			}
		} else {
			dw_bodys1_host = loadBackMessageDefinition(mmap_name_host, this.rootBodyNode, this.rootHeaderNode + this.appOccurs, noccurs, 0, false, null);
			MessageDefinition[] md_bodys1_host = dw_bodys1_host.getMessageDefinitions();
			for (MessageDefinition md_body1 : md_bodys1_host) {
				amds_host.add(md_body1);
			}
		}
		// The second format copies the id, delimiters and encoding of fd_sibs_out, so only the
		// message list differs from the first pass.
		FormatDefinition fd_in = new FormatDefinition(fd_sibs_out.getId(), "Fixed", amds_host, fd_sibs_out.getFieldDelimiter(), fd_sibs_out.getStringDelimiter(), fd_sibs_out.getRecordDelimiter(), fd_sibs_out.getEncoding());
		parser = new FixedLengthParser(data, fd_in);
		return parser.getValues();
	}
	/**
	 * Turns an HTTP reply with a JSON body into output bytes of the requested type, wrapped with
	 * the return code, row count and both formats. Values come from "X-" headers and from the
	 * flattened JSON. The layout depends on the return code and on whether sub-node rows exist,
	 * and the execution built here is reused when a later reply yields the same cache key.
	 */
	public TransformationResponseWrapper getResponseWrapper(byte[] data, boolean fhead, String host_transaction_name,String service_transaction_name, 
			String type, String etp, boolean mapalias) throws Exception {

		FormatDefinition fd_input = null;
		FormatDefinition fd_output = null;
		HashMap<String, String> hvalues = new HashMap<String, String>();
		// Only headers whose name starts with "X-" (case-sensitive) are kept, stored under
		// rootHeaderNode + "/" + the trimmed name. The value is looked up with the untrimmed name.
		HTTPParser httpParser = new HTTPParser(data);
		Iterator<String> httpIter = httpParser.getHeaders().keySet().iterator();
		while (httpIter.hasNext()) {
			String httpKey = httpIter.next();
			if (httpKey.startsWith("X-")) {
				hvalues.put(rootHeaderNode + "/" + httpKey.trim(), httpParser.getHeaders().get(httpKey));
			}
		}
		// parseJSON works through these instance fields, so they are reset before every parse.
		// Without the reset, column names and row indexes from the previous reply would carry into
		// this one.
		json_col_names = new ArrayList<String>();
		json_cur_occurs = null;
		json_col_index = -1;
		json_high_occurs = 0;
		json_cur_index = -1;
		json_prv_index = -1;
		JSONParser parser = new JSONParser(httpParser.getRawBody());
		parseJSON(parser.getRootElement(), hvalues);
		// The return code is "/AA" when the value under rootHeaderNode + "/type" equals "data"
		// ignoring case, and ".AB" otherwise, including when the value is absent. The code is then
		// written under dspStatus so the layouts and map can read it.
		String rtncode = null;
		String rsptype = hvalues.get(this.getRootHeaderNode() + "/type");
		if (rsptype != null && rsptype.equalsIgnoreCase("data")) {
			rtncode = "/AA";
		} else {
			rtncode = ".AB";
		}
		hvalues.put(this.rootHeaderNode + this.dspStatus, rtncode);
		// The row count stored in the header is the highest row index parseJSON saw, or 0 when the
		// body had no "_@" rows.
		hvalues.put(this.rootHeaderNode + this.appOccurs, Integer.toString(json_high_occurs));
		String host_mmap_name = null, service_mmap_name = null;
		String host_trxnam = null, service_trxnam = null;
		if (host_transaction_name != null && host_transaction_name.length() > 0) {
			host_trxnam = host_transaction_name;
		} else {
			// Without a host name argument, the name is read from the JSON parser rather than from
			// hvalues. It must be present or trim() throws NullPointerException.
			host_trxnam = parser.getValue(this.rootHeaderNode + this.appTrcd).trim();
		}
		if (service_transaction_name != null && service_transaction_name.trim().length() != 0) {
			service_trxnam = service_transaction_name;
		} else {
			service_trxnam = host_trxnam;
		}
		// With exactly one row, the "_@n" suffix is cut from every key, so "SUB/AMT_@0" becomes
		// "SUB/AMT" and matches a non-repeating layout. Keys where "_@" is absent or at position 0
		// are copied unchanged. Values go into a new map first because keys cannot be renamed
		// while iterating the same map.
		int noccurs = json_high_occurs;
		if (noccurs == 1) {
			HashMap<String, String> hvalues_ = new HashMap<String, String>();
			Iterator<String> ikeys = hvalues.keySet().iterator();
			while (ikeys.hasNext()) {
				String k = ikeys.next();
				int n = k.lastIndexOf("_@");
				if (n > 0) {
					hvalues_.put(k.substring(0, n), hvalues.get(k));
				} else {
					hvalues_.put(k, hvalues.get(k));
				}
			}
			hvalues.clear();
			hvalues.putAll(hvalues_);
			hvalues_.clear();
			hvalues_ = null;
		}
		// Cache key for reusing the last built execution. For example, "/AA" + "ACCT" + "3" and the
		// arguments give "/AAACCT3|true|XML|null|false". The service transaction name is not part
		// of the key, so the cache is used only when no service name is given.
		String responseKey = rtncode + host_trxnam + Integer.toString(noccurs) + "|" + fhead + "|" + type + "|" + etp + "|" + mapalias;
		OperationsExecution oe = null;
		// On a cache hit the definitions and transform are reused from a clone, and only the
		// parser is rebound to this response's values. As when the layout was built, a normal
		// reply whose layout has no sub-node records reads the sub-node values from the body node.
		if (this.isUseLastCache && (service_transaction_name == null || service_transaction_name.trim().length() == 0) && responseKey.equals(lastResponseKey)) {
			oe = lastResponseOE.clone();
			fd_input = oe.getInputFormatDefinition();
			fd_output = oe.getOutputFormatDefinition();
			// For example, with the sub-node "SUB" and body "BODY", "SUB/AMT_@1" becomes
			// "BODY/AMT_@1", since the moved key keeps its last "/" segment. The key list is
			// copied so the map can be changed inside the loop.
			boolean subnode = rtncode.length() == 0 || rtncode.startsWith(".");
			for (MessageDefinition md : fd_input.getMessageDefinitions()) {
				subnode = subnode || this.rootBodySubNode.equals(md.getId());
			}
			for (String k : new ArrayList<String>(hvalues.keySet())) {
				if (!subnode && k.startsWith(this.getRootBodySubNode())) {
					hvalues.put(this.getRootBodyNode() + k.substring(k.lastIndexOf("/")), hvalues.remove(k));
				}
			}
			// Only the parser is new here; the cloned definitions and transform are used
			// unchanged.
			oe.setParser(oloader.getParser(hvalues, oe.getInputFieldDefinitions(), mapalias));

		} else {
			// The host list always starts with md_root and md_sibs_host. The front list exists
			// only when isFiltered, headed by md_sibs_ws_out when fhead is set and by md_sibs_host
			// otherwise. When amds_ws stays null, the output falls back to the host list.
			ArrayList<MessageDefinition> amds_host = new ArrayList<MessageDefinition>();
			amds_host.add(md_root);
			amds_host.add(md_sibs_host);
			ArrayList<MessageDefinition> amds_ws = null;
			if (isFiltered && fhead) {
				amds_ws = new ArrayList<MessageDefinition>();
				amds_ws.add(md_root);
				amds_ws.add(md_sibs_ws_out);
			} else if (isFiltered) {
				amds_ws = new ArrayList<MessageDefinition>();
				amds_ws.add(md_root);
				amds_ws.add(md_sibs_host);
			}
			// The body length is the reply size minus the declared length of md_sibs_host. For a
			// 500-byte reply with 120 declared, msglen is 380 and sample holds bytes 120 to 499.
			// When msglen is zero or negative, sample stays null.
			int msglen = data.length - md_sibs_host.getDeclaredLength();
			byte[] sample = null;
			if (msglen > 0) {
				sample = new byte[msglen];
				System.arraycopy(data, md_sibs_host.getDeclaredLength(), sample, 0, sample.length);
			}
			DefinitionWrapper dw_bodys_host = null, dw_bodys0_host = null, dw_body1_host = null, dw_bodys1_host = null;
			if (rtncode.length() == 0 || rtncode.startsWith(".DSP")) {
				host_mmap_name = host_trxnam + "I";
				service_mmap_name = service_trxnam + "I";
				dw_bodys_host = loadBackMessageDefinition(host_mmap_name, this.rootBodyNode, this.rootHeaderNode + this.appOccurs, noccurs, msglen, true, sample);
				MessageDefinition[] md_bodys_host = dw_bodys_host.getMessageDefinitions();
				for (MessageDefinition md_body : md_bodys_host) {
					amds_host.add(md_body);
				}
				if (isFiltered) {
					DefinitionWrapper dw_bodys_ws = loadFrontMessageDefinition(service_mmap_name, host_mmap_name, this.rootBodyNode,
							this.rootHeaderNode + this.appOccurs, dw_bodys_host.getModifiedOccurs(), msglen, true);
					MessageDefinition[] md_bodys_ws = dw_bodys_ws.getMessageDefinitions();
					for (MessageDefinition md_body : md_bodys_ws) {
						amds_ws.add(md_body);
					}
				}
			} else if (rtncode.startsWith(".")) {
				host_mmap_name = host_trxnam + "E";
				if (md_apperr_ab_host != null && md_apperr_ab_host.getDeclaredLength() > 0) {
					amds_host.add(md_apperr_ab_host);
				}
				if (isFiltered && md_apperr_ab_ws != null && md_apperr_ab_ws.getDeclaredLength() > 0) {
					amds_ws.add(md_apperr_ab_ws);
				}
			} else {
				// For "/AA" the "R" sub-node layout, repeated noccurs times, is tried first. If it
				// exists, the "O" body is loaded once with no occurs key, and its first definition
				// precedes the rows.
				host_mmap_name = host_trxnam + "R";
				dw_bodys0_host = loadBackMessageDefinition(host_mmap_name, this.rootBodySubNode, this.rootHeaderNode + this.appOccurs, noccurs, msglen, false, null);
				MessageDefinition[] md_bodys0_host = dw_bodys0_host.getMessageDefinitions();
				if (md_bodys0_host != null && md_bodys0_host.length > 0) {
					host_mmap_name = host_trxnam + "O";
					dw_body1_host = loadBackMessageDefinition(host_mmap_name, this.rootBodyNode, null, 0, 0, false, null);
					MessageDefinition[] md_body1_host = dw_body1_host.getMessageDefinitions();
					amds_host.add(md_body1_host[0]);
					for (MessageDefinition md_body0 : md_bodys0_host) {
						amds_host.add(md_body0);
					}
				} else {
					// With no sub-node rows defined, sub-node keys are moved under the body node,
					// e.g. "SUB/AMT_@2" becomes "BODY/AMT_@2", and the "O" body is repeated
					// noccurs times to receive them.
					HashMap<String, String> hvalues_ = new HashMap<String, String>();
					Iterator<String> ikeys = hvalues.keySet().iterator();
					while (ikeys.hasNext()) {
						String k = ikeys.next();
						if (k.startsWith(this.getRootBodySubNode())) {
							int n = k.lastIndexOf("/");
							hvalues_.put(this.getRootBodyNode() + k.substring(n), hvalues.get(k));
						} else {
							hvalues_.put(k, hvalues.get(k));
						}
					}
					hvalues.clear();
					hvalues.putAll(hvalues_);
					hvalues_.clear();
					hvalues_ = null;
					host_mmap_name = host_trxnam + "O";
					dw_bodys1_host = loadBackMessageDefinition(host_mmap_name, this.rootBodyNode, this.rootHeaderNode + this.appOccurs, noccurs, msglen, false, null);
					MessageDefinition[] md_bodys1_host = dw_bodys1_host.getMessageDefinitions();
					for (MessageDefinition md_body1 : md_bodys1_host) {
						amds_host.add(md_body1);
					}
				}
				// The front side mirrors the host choice using service names, passing the host
				// wrapper's getModifiedOccurs so both sides use the row count the host loader
				// settled on. The names end in the "O" form.
				if (isFiltered) {
					host_mmap_name = host_trxnam + "R";
					service_mmap_name = service_trxnam + "R";
					DefinitionWrapper dw_bodys0_ws = loadFrontMessageDefinition(service_mmap_name, host_mmap_name, this.rootBodySubNode,
							this.rootHeaderNode + this.appOccurs, dw_bodys0_host.getModifiedOccurs(), msglen, false);
					MessageDefinition[] md_bodys0_ws = dw_bodys0_ws.getMessageDefinitions();
					if (md_bodys0_ws != null && md_bodys0_ws.length > 0) {
						host_mmap_name = host_trxnam + "O";
						service_mmap_name = service_trxnam + "O";
						DefinitionWrapper dw_body1_ws = loadFrontMessageDefinition(service_mmap_name, host_mmap_name, this.rootBodyNode, null, 0, 0, false);
						MessageDefinition[] md_body1_ws = dw_body1_ws.getMessageDefinitions();
						amds_ws.add(md_body1_ws[0]);
						for (MessageDefinition md_body0 : md_bodys0_ws) {
							amds_ws.add(md_body0);
						}
					} else {
						host_mmap_name = host_trxnam + "O";
						service_mmap_name = service_trxnam + "O";
						DefinitionWrapper dw_bodys1_ws = loadFrontMessageDefinition(service_mmap_name, host_mmap_name, this.rootBodyNode,
								this.rootHeaderNode + this.appOccurs, dw_bodys1_host.getModifiedOccurs(), msglen, false);
						MessageDefinition[] md_bodys1_ws = dw_bodys1_ws.getMessageDefinitions();
						for (MessageDefinition md_body1 : md_bodys1_ws) {
							amds_ws.add(md_body1);
						}
					}
				}
			}
			// fd_input takes the last name set, e.g. "ACCTO" for a data reply and "ACCTE" for an
			// error.
			fd_input = new FormatDefinition(host_mmap_name, "HashMap", amds_host, null, null, null, this.localCp);
			// An error reply asked for as "view" or "page" gets a separate output list: the data
			// layout (the "R" rows with one "O" body, or the repeated "O" body) followed by the
			// error definition. This keeps the row structure a paged output expects. Unlike the
			// data branch, the repeated "O" body here receives the sample bytes and flag true. The
			// name is reset to the "E" form before the output is built.
			if (etp != null && rtncode.startsWith(".") && (etp.equalsIgnoreCase("view") || etp.equalsIgnoreCase("page"))) {
				ArrayList<MessageDefinition> amds_host_err = new ArrayList<MessageDefinition>();
				amds_host_err.add(md_root);
				amds_host_err.add(md_sibs_host);
				ArrayList<MessageDefinition> amds_ws_err = null;
				if (isFiltered && fhead) {
					amds_ws_err = new ArrayList<MessageDefinition>();
					amds_ws_err.add(md_root);
					amds_ws_err.add(md_sibs_ws_out);
				} else if (isFiltered) {
					amds_ws_err = new ArrayList<MessageDefinition>();
					amds_ws_err.add(md_root);
					amds_ws_err.add(md_sibs_host);
				}
				host_mmap_name = host_trxnam + "R";
				dw_bodys0_host = loadBackMessageDefinition(host_mmap_name, this.rootBodySubNode, this.rootHeaderNode + this.appOccurs, noccurs, msglen, false, null);
				MessageDefinition[] md_bodys0_host = dw_bodys0_host.getMessageDefinitions();
				if (md_bodys0_host != null && md_bodys0_host.length > 0) {
					host_mmap_name = host_trxnam + "O";
					dw_body1_host = loadBackMessageDefinition(host_mmap_name, this.rootBodyNode, null, 0, 0, true, null);
					MessageDefinition[] md_body1_host = dw_body1_host.getMessageDefinitions();
					amds_host_err.add(md_body1_host[0]);
					for (MessageDefinition md_body0 : md_bodys0_host) {
						amds_host_err.add(md_body0);
					}
				} else {
					host_mmap_name = host_trxnam + "O";
					dw_bodys1_host = loadBackMessageDefinition(host_mmap_name, this.rootBodyNode, this.rootHeaderNode + this.appOccurs, noccurs, msglen, true, sample);
					MessageDefinition[] md_bodys1_host = dw_bodys1_host.getMessageDefinitions();
					for (MessageDefinition md_body1 : md_bodys1_host) {
						amds_host_err.add(md_body1);
					}
				}
				if (isFiltered) {
					host_mmap_name = host_trxnam + "R";
					service_mmap_name = service_trxnam + "R";
					DefinitionWrapper dw_bodys0_ws = loadFrontMessageDefinition(service_mmap_name, host_mmap_name, this.rootBodySubNode,
							this.rootHeaderNode + this.appOccurs, dw_bodys0_host.getModifiedOccurs(), msglen, false);
					MessageDefinition[] md_bodys0_ws = dw_bodys0_ws.getMessageDefinitions();
					if (md_bodys0_ws != null && md_bodys0_ws.length > 0) {
						host_mmap_name = host_trxnam + "O";
						service_mmap_name = service_trxnam + "O";
						DefinitionWrapper dw_body1_ws = loadFrontMessageDefinition(service_mmap_name, host_mmap_name, this.rootBodyNode, null, 0, 0, false);
						MessageDefinition[] md_body1_ws = dw_body1_ws.getMessageDefinitions();
						amds_ws_err.add(md_body1_ws[0]);
						for (MessageDefinition md_body0 : md_bodys0_ws) {
							amds_ws_err.add(md_body0);
						}
					} else {
						host_mmap_name = host_trxnam + "O";
						service_mmap_name = service_trxnam + "O";
						DefinitionWrapper dw_bodys1_ws = loadFrontMessageDefinition(service_mmap_name, host_mmap_name, this.rootBodyNode,
								this.rootHeaderNode + this.appOccurs, dw_bodys1_host.getModifiedOccurs(), msglen, false);
						MessageDefinition[] md_bodys1_ws = dw_bodys1_ws.getMessageDefinitions();
						for (MessageDefinition md_body1 : md_bodys1_ws) {
							amds_ws_err.add(md_body1);
						}
					}
				}
				host_mmap_name = host_trxnam + "E";
				if (md_apperr_ab_host != null && md_apperr_ab_host.getDeclaredLength() > 0) {
					amds_host_err.add(md_apperr_ab_host);
				}
				if (isFiltered && md_apperr_ab_ws != null && md_apperr_ab_ws.getDeclaredLength() > 0) {
					amds_ws_err.add(md_apperr_ab_ws);
				}
				// The output uses the caller's type and "UTF-8", taking the front list when
				// filtering built one.
				fd_output = new FormatDefinition(host_mmap_name, type, amds_ws_err == null ? amds_host_err : amds_ws_err, null, null, null, "UTF-8");
			} else {
				fd_output = new FormatDefinition(host_mmap_name, type, amds_ws == null ? amds_host : amds_ws, null, null, null, "UTF-8");
			}
			// The map file is named after the final name, with "cfg_map/map_response.xml" as the
			// fallback; if both loads fail, the transform is null.
			String map_path = "cfg_map/map_" + host_mmap_name + ".xml";

			TransformDefinition transform_def = null;
			try {
				transform_def = oloader.getTransformDefinition(map_path);
			} catch (Exception e) {
			}
			if (transform_def == null) {
				map_path = "cfg_map/map_response.xml";
				try {
					transform_def = oloader.getTransformDefinition(map_path);
				} catch (Exception e) {
				}
			}
			Buffer extras = null;
			// A view or page definition and its extras buffer are added only when the output type
			// is "dataset" or "recordset", ignoring case. Other types get no extras.
			if (etp != null && etp.equalsIgnoreCase("view") && (fd_output.getType().equalsIgnoreCase("dataset") || fd_output.getType().equalsIgnoreCase("recordset"))) {
				fd_output.addMessageDefinition(getViewDefinition());
				extras = addViewBuffer(oe);
			} else if (etp != null && etp.equalsIgnoreCase("page") && (fd_output.getType().equalsIgnoreCase("dataset") || fd_output.getType().equalsIgnoreCase("recordset"))) {
				fd_output.addMessageDefinition(getPageDefinition());
				extras = addPageBuffer(oe);
			}
			// The parser is built without definitions. The execution and its key are saved so that
			// the next call with the same key takes the clone path above.
			oe = new OperationsExecution(host_mmap_name, fd_input, fd_output, oloader.getParser(hvalues, null, false), transform_def, extras, false, false);
			this.lastResponseOE = oe;
			this.lastResponseKey = responseKey;
		}
		// mapalias decides aliasing when rendering. The row count goes into the wrapper both as
		// text and as an int.
		return new TransformationResponseWrapper(oloader.getBytes(oe, mapalias), type, false, rtncode, "", Integer.toString(noccurs), "", "", "", "", null, null, null, noccurs, fd_input,
				fd_output);
	}
   
	/**
	 * Parses the reply, sets the return code and builds the layout as getResponseWrapper does, but
	 * without the cache or view and page handling. Both formats are "HashMap" with the local code
	 * page, and the transformed values are returned as a map. In its error branch, the error
	 * definitions are added whenever they are non-null, whatever their declared length.
	 */
	public HashMap<String, String> getResponse(byte[] data, boolean fhead, String host_transaction_name, String service_transaction_name, boolean sort, boolean alias) throws Exception {
		HashMap<String, String> hvalues = new HashMap<String, String>();
		HTTPParser httpParser = new HTTPParser(data);
		Iterator<String> httpIter = httpParser.getHeaders().keySet().iterator();
		while (httpIter.hasNext()) {
			String httpKey = httpIter.next();
			if (httpKey.startsWith("X-")) {
				hvalues.put(rootHeaderNode + "/" + httpKey.trim(), httpParser.getHeaders().get(httpKey));
			}
		}
		json_col_names = new ArrayList<String>();
		json_cur_occurs = null;
		json_col_index = -1;
		json_high_occurs = 0;
		json_cur_index = -1;
		json_prv_index = -1;
		JSONParser parser = new JSONParser(httpParser.getRawBody());
		parseJSON(parser.getRootElement(), hvalues);
		String rtncode = null;
		String rsptype = hvalues.get(this.getRootHeaderNode() + "/type");
		if (rsptype != null && rsptype.equalsIgnoreCase("data")) {
			rtncode = "/AA";
		} else {
			rtncode = ".AB";
		}
		hvalues.put(this.rootHeaderNode + this.dspStatus, rtncode);
		hvalues.put(this.rootHeaderNode + this.appOccurs, Integer.toString(json_high_occurs));
		String host_mmap_name = null, service_mmap_name = null;
		String host_trxnam = null, service_trxnam = null;
		if (host_transaction_name != null && host_transaction_name.length() > 0) {
			host_trxnam = host_transaction_name;
		} else {
			host_trxnam = parser.getValue(this.rootHeaderNode + this.appTrcd).trim();
		}
		if (service_transaction_name != null && service_transaction_name.trim().length() != 0) {
			service_trxnam = service_transaction_name;
		} else {
			service_trxnam = host_trxnam;
		}
		int noccurs = json_high_occurs;
		if (noccurs == 1) {
			HashMap<String, String> hvalues_ = new HashMap<String, String>();
			Iterator<String> ikeys = hvalues.keySet().iterator();
			while (ikeys.hasNext()) {
				String k = ikeys.next();
				int n = k.lastIndexOf("_@");
				if (n > 0) {
					hvalues_.put(k.substring(0, n), hvalues.get(k));
				} else {
					hvalues_.put(k, hvalues.get(k));
				}
			}
			hvalues.clear();
			hvalues.putAll(hvalues_);
			hvalues_.clear();
			hvalues_ = null;
		}
		ArrayList<MessageDefinition> amds_host = new ArrayList<MessageDefinition>();
		amds_host.add(md_root);
		amds_host.add(md_sibs_host);
		ArrayList<MessageDefinition> amds_ws = null;
		if (isFiltered && fhead) {
			amds_ws = new ArrayList<MessageDefinition>();
			amds_ws.add(md_root);
			amds_ws.add(md_sibs_ws_out);
		} else if (isFiltered) {
			amds_ws = new ArrayList<MessageDefinition>();
			amds_ws.add(md_root);
			amds_ws.add(md_sibs_host);
		}
		int msglen = data.length - md_sibs_host.getDeclaredLength();
		byte[] sample = null;
		if (msglen > 0) {
			sample = new byte[msglen];
			System.arraycopy(data, md_sibs_host.getDeclaredLength(), sample, 0, sample.length);
		}
		DefinitionWrapper dw_bodys_host = null, dw_bodys0_host = null, dw_body1_host = null, dw_bodys1_host = null;
		if (rtncode.length() == 0 || rtncode.startsWith(".DSP")) {
			host_mmap_name = host_trxnam + "I";
			service_mmap_name = service_trxnam + "I";
			dw_bodys_host = loadBackMessageDefinition(host_mmap_name, this.rootBodyNode, this.rootHeaderNode + this.appOccurs, noccurs, msglen, true, sample);
			MessageDefinition[] md_bodys_host = dw_bodys_host.getMessageDefinitions();
			for (MessageDefinition md_body : md_bodys_host) {
				amds_host.add(md_body);
			}
			if (isFiltered) {
				DefinitionWrapper dw_bodys_ws = loadFrontMessageDefinition(service_mmap_name, host_mmap_name, this.rootBodyNode, this.rootHeaderNode + this.appOccurs,
						dw_bodys_host.getModifiedOccurs(), msglen, true);
				MessageDefinition[] md_bodys_ws = dw_bodys_ws.getMessageDefinitions();
				for (MessageDefinition md_body : md_bodys_ws) {
					amds_ws.add(md_body);
				}
			}
		} else if (rtncode.startsWith(".")) {
			host_mmap_name = host_trxnam + "E";
			if (md_apperr_ab_host != null) {
				amds_host.add(md_apperr_ab_host);
			}
			if (isFiltered && md_apperr_ab_ws != null) {
				amds_ws.add(md_apperr_ab_ws);
			}
		} else {
			host_mmap_name = host_trxnam + "R";
			dw_bodys0_host = loadBackMessageDefinition(host_mmap_name, this.rootBodySubNode, this.rootHeaderNode + this.appOccurs, noccurs, msglen, false, null);
			MessageDefinition[] md_bodys0_host = dw_bodys0_host.getMessageDefinitions();
			if (md_bodys0_host != null && md_bodys0_host.length > 0) {
				host_mmap_name = host_trxnam + "O";
				dw_body1_host = loadBackMessageDefinition(host_mmap_name, this.rootBodyNode, null, 0, 0, false, null);
				MessageDefinition[] md_body1_host = dw_body1_host.getMessageDefinitions();
				amds_host.add(md_body1_host[0]);
				for (MessageDefinition md_body0 : md_bodys0_host) {
					amds_host.add(md_body0);
				}
			} else {
				HashMap<String, String> hvalues_ = new HashMap<String, String>();
				Iterator<String> ikeys = hvalues.keySet().iterator();
				while (ikeys.hasNext()) {
					String k = ikeys.next();
					if (k.startsWith(this.getRootBodySubNode())) {
						int n = k.lastIndexOf("/");
						hvalues_.put(this.getRootBodyNode() + k.substring(n), hvalues.get(k));
					} else {
						hvalues_.put(k, hvalues.get(k));
					}
				}
				hvalues.clear();
				hvalues.putAll(hvalues_);
				hvalues_.clear();
				hvalues_ = null;
				host_mmap_name = host_trxnam + "O";
				dw_bodys1_host = loadBackMessageDefinition(host_mmap_name, this.rootBodyNode, this.rootHeaderNode + this.appOccurs, noccurs, msglen, false, sample);
				MessageDefinition[] md_bodys1_host = dw_bodys1_host.getMessageDefinitions();
				for (MessageDefinition md_body1 : md_bodys1_host) {
					amds_host.add(md_body1);
				}
			}
			if (isFiltered) {
				host_mmap_name = host_trxnam + "R";
				service_mmap_name = service_trxnam + "R";
				DefinitionWrapper dw_bodys0_ws = loadFrontMessageDefinition(service_mmap_name, host_mmap_name, this.rootBodySubNode, this.rootHeaderNode + this.appOccurs,
						dw_bodys0_host.getModifiedOccurs(), msglen, false);
				MessageDefinition[] md_bodys0_ws = dw_bodys0_ws.getMessageDefinitions();
				if (md_bodys0_ws != null && md_bodys0_ws.length > 0) {
					host_mmap_name = host_trxnam + "O";
					service_mmap_name = service_trxnam + "O";
					DefinitionWrapper dw_body1_ws = loadFrontMessageDefinition(service_mmap_name, host_mmap_name, this.rootBodyNode, null, 0, 0, false);
					MessageDefinition[] md_body1_ws = dw_body1_ws.getMessageDefinitions();
					amds_ws.add(md_body1_ws[0]);
					for (MessageDefinition md_body0 : md_bodys0_ws) {
						amds_ws.add(md_body0);
					}
				} else {
					host_mmap_name = host_trxnam + "O";
					service_mmap_name = service_trxnam + "O";
					DefinitionWrapper dw_bodys1_ws = loadFrontMessageDefinition(service_mmap_name, host_mmap_name, this.rootBodyNode, this.rootHeaderNode + this.appOccurs,
							dw_bodys1_host.getModifiedOccurs(), msglen, false);
					MessageDefinition[] md_bodys1_ws = dw_bodys1_ws.getMessageDefinitions();
					for (MessageDefinition md_body1 : md_bodys1_ws) {
						amds_ws.add(md_body1);
					}
				}
			}
		}
		FormatDefinition fd_input = new FormatDefinition(host_mmap_name, "HashMap", amds_host, null, null, null, localCp);
		FormatDefinition fd_output = new FormatDefinition(host_mmap_name, "HashMap", amds_ws == null ? amds_host : amds_ws, null, null, null, localCp);
		String map_path = "cfg_map/map_" + host_mmap_name + ".xml";
		TransformDefinition transform_def = null;
		try {
			transform_def = oloader.getTransformDefinition(map_path);
		} catch (Exception e) {
		}
		if (transform_def == null) {
			map_path = "cfg_map/map_response.xml";
			try {
				transform_def = oloader.getTransformDefinition(map_path);
			} catch (Exception e) {
			}
		}
		// Execution flags differ from the request side (false instead of true for the first flag);
		// alias is passed to getValues.
		OperationsExecution oe = new OperationsExecution(host_mmap_name, fd_input, fd_output, oloader.getParser(hvalues, null, false), transform_def, null, false, false);
		HashMap<String, String> hmapval = oloader.getValues(oe, alias);
		// Sorting here follows fd_input, the host layout, so key order and the set of keys follow
		// host message ids even when filtering built a front output.
		if (sort) {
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
		return hmapval;
	}
	/**
	 * Column names read from row 0, in order; the n-th leaf of a later row takes the n-th name.
	 */
	private ArrayList<String> json_col_names;
	/**
	 * Position of the current leaf within its row, or -1 for a leaf outside any row.
	 */
	private int json_col_index;
	/**
	 * Suffix text of the last row leaf seen, e.g. "_@2".
	 */
	private String  json_cur_occurs;
	/**
	 * Highest row index seen, which becomes the reply's row count.
	 */
	private int json_high_occurs;
	/**
	 * Row index taken from the current leaf; it keeps its old value when the suffix does not
	 * parse.
	 */
	private int json_cur_index;
	/**
	 * Row index of the previously stored leaf; a change marks the first leaf of a new row.
	 */
	private int json_prv_index;
	/**
	 * Flattens a JSON tree into hvalues. A child that has children is handled by recursing into
	 * each of those children. A leaf is stored either as a header value keyed by its path or, when
	 * its path has an "_@n" row suffix, as a row cell keyed by column name. For example, row 0
	 * leaves "id" and "amt" followed by row 1 leaves "7" and "9.5" give "SUB/id_@0" = "7",
	 * "SUB/amt_@0" = "9.5" and json_high_occurs 1. A row with more leaves than column names makes
	 * get() throw IndexOutOfBoundsException.
	 */
	private final void parseJSON(JSONElement jsonElement, HashMap<String, String> hvalues) {
		ArrayList<JSONElement> eRoot_children = jsonElement.getChildren();
		for (JSONElement eRoot_child : eRoot_children) {
			if (eRoot_child.hasChild()) {
				ArrayList<JSONElement> children = eRoot_child.getChildren();
				for (JSONElement child : children) {
					parseJSON(child, hvalues);
				}
			} else {
				String path = eRoot_child.getPath();
				int n = path.lastIndexOf("_@");
				// "_@" must appear after the first character. The text from there on, e.g. "_@3",
				// gives row 3.
				if (n > 0) {
					json_cur_occurs = path.substring(n).trim();
					try {
						json_cur_index = Integer.parseInt(json_cur_occurs.substring(2));
					} catch (Exception e) {
					}
				}
				// row 0 holds the column names
				if (path.endsWith("_@0")) {
					json_col_names.add(eRoot_child.getValue().trim());
					continue;
				} else if (n > 0 && json_prv_index != json_cur_index) {
					json_col_index = 0;
					try {
						String sindex = json_cur_occurs.substring(2);
						int iindex = Integer.parseInt(sindex);
						if (iindex > json_high_occurs) {
							json_high_occurs = iindex;
						}
					} catch (Exception e) {
					}
				} else if (n > 0) {
					json_col_index++;
				} else {
					json_col_index = -1;
				}
				String val = eRoot_child.getValue();
				// A null value is stored as an empty string, so every parsed leaf has a key.
				if (val == null) {
					val = "";
				}
				String key = null;
				if (json_col_index >= 0) {
					// The row index drops by one because row 0 held the names, so row 1 becomes
					// "_@0". Columns whose name starts with "error" go under the header node with
					// no suffix, so a later row's value replaces an earlier one.
					if (!json_col_names.get(json_col_index).startsWith("error")) {
						key = this.getRootBodySubNode() + "/" + json_col_names.get(json_col_index) + "_@" + Integer.toString(json_cur_index - 1);
					} else {
						key = this.getRootHeaderNode() + "/" + json_col_names.get(json_col_index);
					}
				} else {
					key = this.getRootHeaderNode() + "/" + path;
				}
				hvalues.put(key, val);
				// This is recorded after storing so the next leaf can tell whether it starts a new
				// row. Row 0 leaves leave it untouched because of the continue above.
				json_prv_index = json_cur_index;
			}
		}
	}
}
