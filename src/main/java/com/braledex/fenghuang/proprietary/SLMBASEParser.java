/*
 * Converts request and reply messages between a path-keyed map form and fixed-length host layouts,
 * and picks the message definitions from a transaction name. Each public method first works out a
 * base name: an explicit argument, or else transaction-code fields read from the header. It then
 * adds a one-letter suffix and loads host-side (back) and service-side (front) message definitions
 * through inherited loaders. It wraps these in input and output FormatDefinitions, looks up a
 * transform file for that name (falling back to a generic one) and runs an OperationsExecution,
 * reading the result through the inherited loader as bytes or as a map. Reply methods read the
 * return code first, and it decides between the normal, error and echoed-request layouts. The two
 * response-wrapper methods share a one-entry cache in lastResponseOE and lastResponseKey, so every
 * call on one instance reads and overwrites that same state.
 */
package com.braledex.fenghuang.proprietary;

import com.braledex.crossroads.phoenix.core.Buffer;
import com.braledex.crossroads.phoenix.core.OperationsExecution;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.TransformDefinition;
import com.braledex.crossroads.phoenix.parser.FixedLengthParser;
import com.braledex.crossroads.phoenix.parser.HashMapParser;
import com.braledex.fenghuang.core.DefinitionWrapper;
import com.braledex.fenghuang.core.TransformationLogWrapper;
import com.braledex.fenghuang.core.TransformationResponseWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Adds only transform-building methods; the layouts, header definitions, loader, filtering flag
 * and transaction-code settings all come from the superclass.
 */
public class SLMBASEParser extends AbstractMBASEParser {

	/**
	 * Forwards every argument in the same order, with two changes: the literal "Fixed" goes first,
	 * and null goes between appResponse and hostReference. Any exception from the superclass setup
	 * propagates unchanged.
	 */
	public SLMBASEParser(String path, String dftAppCode, boolean forbidalias,
			String rootNode, String headerNode, String bodyNode,
			String bodySubNode, String dspSrc, String dspDst,
			String dspStatus, String appOccurs, String appTrcd,
			String appMore, String appKey, String appUser, String appMethod,
			String appSoftkey, String appResponse, String hostReference,
			String localCp, String customCode) throws Exception {
		super("Fixed", path, dftAppCode, forbidalias, rootNode, headerNode,
				bodyNode, bodySubNode, dspSrc, dspDst, dspStatus, appOccurs,
				appTrcd, appMore, appKey, appUser, appMethod, appSoftkey,
				appResponse, null, hostReference, localCp, customCode);
	}

	/**
	 * Turns a map of path-keyed request values into host request bytes. The host name comes from
	 * the explicit argument if one is given, otherwise from several concatenated transaction-code
	 * fields, otherwise from the single one, and "I" is appended in every case. When mapalias is
	 * true, hvalues itself is rewritten before parsing.
	 */
	public byte[] getRequest(HashMap<String, String> hvalues,
			String host_transaction_name, String service_transaction_name,
			boolean mapalias) throws Exception {
		String mmap_name_host = null;
		String mmap_name_service = null;

		// The length check is on the untrimmed argument, so a string of spaces is accepted here
		// and trims to an empty name, which gives just "I".
		if (host_transaction_name != null
				&& host_transaction_name.length() > 0) {
			mmap_name_host = new StringBuilder(
					String.valueOf(host_transaction_name.trim())).append("I")
					.toString();
		} else if (this.multipleTrcd) {
			// Each appTrcds entry is appended to rootHeaderNode to form a lookup key, and the
			// trimmed values are joined in array order. For example, values "AB" and "12" give
			// "AB12I". Every such key must be present, because the value is trimmed without a null
			// check.
			StringBuilder sb = new StringBuilder(64);
			for (int nn = 0; nn < this.appTrcds.length; ++nn) {
				String val = hvalues.get(new StringBuilder(
						String.valueOf(this.rootHeaderNode)).append(
						this.appTrcds[nn]).toString());
				sb.append(val.trim());
			}
			mmap_name_host = new StringBuilder(String.valueOf(sb.toString()))
					.append("I").toString();
		} else {
			// Single transaction-code field; the key must be present in hvalues for the same
			// reason.
			mmap_name_host = hvalues.get(new StringBuilder(
					String.valueOf(this.rootHeaderNode)).append(this.appTrcd)
					.toString());
			mmap_name_host = new StringBuilder(
					String.valueOf(mmap_name_host.trim())).append("I")
					.toString();
		}
		// A blank service name makes the front definitions load under the host name, so both sides
		// use the same name.
		if ((service_transaction_name == null)
				|| (service_transaction_name.trim().length() == 0))
			mmap_name_service = mmap_name_host;
		else {
			mmap_name_service = new StringBuilder(
					String.valueOf(service_transaction_name.trim())).append("I")
					.toString();
		}
		// The occurs count defaults to 1. Text that does not parse keeps 1, and zero or a negative
		// value is raised to 1. The value is not trimmed, so " 3" fails to parse and also leaves
		// 1.
		int noccurs = 1;
		String soccurs = hvalues.get(new StringBuilder(
				String.valueOf(this.rootHeaderNode)).append(this.appOccurs)
				.toString());
		if (soccurs != null)
			try {
				noccurs = Integer.parseInt(soccurs);
			} catch (Exception ex) {
			}
		if (noccurs <= 0) {
			noccurs = 1;
		}

		// The front list always starts with the front header definition; body definitions follow
		// in the order they are added below.
		ArrayList<MessageDefinition> amds_ws = new ArrayList<MessageDefinition>();
		amds_ws.add(getFrontHeaderFormatInput());

		DefinitionWrapper dw_bodys0_ws = null;
		DefinitionWrapper dw_body1_ws = null;
		DefinitionWrapper dw_bodys1_ws = null;

		// The name's last character (always the "I" appended above) is replaced by "M". For
		// example, "AB12I" becomes "AB12M", the name used for the repeating sub-node definition.
		String mmap_name_service_m = new StringBuilder(String.valueOf(
				mmap_name_service.substring(0,
						mmap_name_service.length() - 1))).append("M")
				.toString();
		String mmap_name_host_m = new StringBuilder(
				String.valueOf(mmap_name_host
						.substring(0, mmap_name_host.length() - 1))).append(
				"M").toString();

		// Tries a repeating layout under rootBodySubNode first, for noccurs occurrences. Whether
		// this returns definitions decides between a split body (one fixed body part plus repeats)
		// and a single body loaded with the count.
		dw_bodys0_ws = loadFrontMessageDefinition(mmap_name_service_m,
				mmap_name_host_m, this.rootBodySubNode, new StringBuilder(
						String.valueOf(this.rootHeaderNode)).append(
						this.appOccurs).toString(), noccurs, 0, false);

		MessageDefinition[] md_bodys0_ws = dw_bodys0_ws
				.getMessageDefinitions();
		// A null or empty array means the transaction has no separate sub-node layout.
		if ((md_bodys0_ws != null) && (md_bodys0_ws.length > 0)) {
			// The fixed body part loads with zero occurs and the flag set to true, and only its
			// first definition is used, so the array must not be empty.
			dw_body1_ws = loadFrontMessageDefinition(mmap_name_service,
					mmap_name_host, this.rootBodyNode,
					new StringBuilder(String.valueOf(this.rootHeaderNode))
							.append(this.appOccurs).toString(), 0, 0, true);

			MessageDefinition[] md_body1_ws = dw_body1_ws
					.getMessageDefinitions();
			// Order matters for the layout: header, then the fixed body part, then each sub-node
			// repetition.
			amds_ws.add(md_body1_ws[0]);

			for (MessageDefinition md_body0 : md_bodys0_ws)
				amds_ws.add(md_body0);
		} else {
			// No sub-node layout: the whole body is loaded once for noccurs occurrences, and every
			// returned definition is appended.
			dw_bodys1_ws = loadFrontMessageDefinition(mmap_name_service,
					mmap_name_host, this.rootBodyNode,
					new StringBuilder(String.valueOf(this.rootHeaderNode))
							.append(this.appOccurs).toString(), noccurs, 0,
					false);

			MessageDefinition[] md_bodys1_ws = dw_bodys1_ws
					.getMessageDefinitions();
			for (MessageDefinition md_body1 : md_bodys1_ws) {
				amds_ws.add(md_body1);
			}
		}

		// The input side is the caller's map, so it is declared in "HashMap" format under the
		// service name, with the local code page.
		FormatDefinition fd_input = new FormatDefinition(mmap_name_service,
				"HashMap", amds_ws, null, null, null, this.localCp);

		// Stays null when filtering is off; the execution then uses fd_input as both input and
		// output.
		FormatDefinition fd_output = null;

		ArrayList<MessageDefinition> amds_host = new ArrayList<MessageDefinition>();
		// The host list starts with the md_sibs_host header rather than the front header.
		amds_host.add(this.md_sibs_host);

		// Host-side definitions are built only when filtering is on, mirroring the front-side
		// split and using only the host names.
		if (this.isFiltered) {
			DefinitionWrapper dw_bodys0_host = null;
			DefinitionWrapper dw_body1_host = null;
			DefinitionWrapper dw_bodys1_host = null;

			dw_bodys0_host = loadBackMessageDefinition(mmap_name_host_m,
					this.rootBodySubNode, new StringBuilder(
							String.valueOf(this.rootHeaderNode)).append(
							this.appOccurs).toString(), noccurs, 0, false, null);

			MessageDefinition[] md_bodys0_host = dw_bodys0_host
					.getMessageDefinitions();
			if ((md_bodys0_host != null) && (md_bodys0_host.length > 0)) {
				dw_body1_host = loadBackMessageDefinition(mmap_name_host,
						this.rootBodyNode, new StringBuilder(
								String.valueOf(this.rootHeaderNode)).append(
								this.appOccurs).toString(), 0, 0, true, null);

				MessageDefinition[] md_body1_host = dw_body1_host
						.getMessageDefinitions();
				amds_host.add(md_body1_host[0]);

				for (MessageDefinition md_body0 : md_bodys0_host)
					amds_host.add(md_body0);
			} else {
				dw_bodys1_host = loadBackMessageDefinition(mmap_name_host,
						this.rootBodyNode, new StringBuilder(
								String.valueOf(this.rootHeaderNode)).append(
								this.appOccurs).toString(), noccurs, 0, false,
						null);

				MessageDefinition[] md_bodys1_host = dw_bodys1_host
						.getMessageDefinitions();
				for (MessageDefinition md_body1 : md_bodys1_host) {
					amds_host.add(md_body1);
				}
			}

			// Declaring the output as "Fixed" is what makes getBytes produce the fixed-length host
			// message.
			fd_output = new FormatDefinition(mmap_name_host, "Fixed",
					amds_host, null, null, null, this.localCp);
		}

		// Looks for a transform named after the host mapping name, for example
		// cfg_map/map_AB12I.xml. If that load throws or returns null, cfg_map/map_request.xml is
		// tried; if that also fails, the transform stays null and is passed on as null.
		String map_path = new StringBuilder("cfg_map/map_").append(
				mmap_name_host).append(".xml").toString();

		TransformDefinition transform_def = null;
		try {
			transform_def = this.oloader.getTransformDefinition(map_path);
		} catch (Exception ex) {
		}
		if (transform_def == null) {
			map_path = "cfg_map/map_request.xml";
			try {
				transform_def = this.oloader.getTransformDefinition(map_path);
			} catch (Exception ex) {
			}
		}
		OperationsExecution oe = null;

		// The execution is created without a parser first, so that its input field definitions can
		// drive the alias rewrite of hvalues before the parser is built from the rewritten map.
		if (mapalias) {
			oe = new OperationsExecution(mmap_name_host, fd_input,
					fd_output == null ? fd_input : fd_output, null,
					transform_def, null, true, false);

			// Move aliased values onto their field keys and drop empty or zero values
			Iterator<String> ifields = oe.getInputFieldDefinitions().keySet()
					.iterator();
			// The loop runs over the field definitions, not the map, so removing and putting
			// entries in hvalues inside the loop does not disturb the iteration.
			while (ifields.hasNext()) {
				String k = ifields.next();
				FieldDefinition fd = oe.getInputFieldDefinitions().get(k);
				String alias = null;
				ArrayList<String> aliases = fd.getAlias();
				// Only the first alias counts, and only when it is non-null and non-empty; later
				// aliases are ignored.
				if ((aliases != null) && (aliases.size() > 0)
						&& (aliases.get(0) != null)
						&& (aliases.get(0).length() > 0))
					alias = aliases.get(0);
				if (alias != null) {
					// The alias key is the field key's parent path plus the alias, so
					// "ROOT/BODY/ACCTNO" with alias "acct" gives "ROOT/BODY/acct". Field keys must
					// contain "/", because otherwise the substring end index is -1 and the call
					// throws.
					String alias_k = new StringBuilder(String.valueOf(k
							.substring(0, k.lastIndexOf("/")))).append("/")
							.append(alias).toString();
					// The alias entry is always removed, so the parser never sees it under its
					// alias key, whether or not its value is kept.
					String val = hvalues.remove(alias_k);
					String val_ = hvalues.get(k);
					// If the field key has no value, any alias value is copied in. If it has one,
					// the alias value replaces it only when meaningful: non-blank for types 21 and
					// above, not "0" for lower types. For example, a field holding "5" with alias
					// value "0" on a type below 21 keeps "5".
					if (val_ == null) {
						if (val != null)
							hvalues.put(k, val);
					} else if (fd.getType() >= 21) {
						if ((val != null) && (val.trim().length() > 0))
							hvalues.put(k, val);
					} else if ((val != null)
							&& (!val.trim().equalsIgnoreCase("0")))
						hvalues.put(k, val);
				} else {
					// Fields without an alias are dropped when empty. For types 21 and above that
					// means null or blank; for lower types it means null or a trimmed value of
					// "0", so " 0 " is removed.
					String val = hvalues.get(k);
					if (fd.getType() >= 21) {
						if ((val == null) || (val.trim().length() == 0))
							hvalues.remove(k);
					} else if ((val == null) || (val.trim().equalsIgnoreCase("0")))
						hvalues.remove(k);
				}
			}

			// The parser is built only now, from the cleaned map, with the field definitions and
			// the alias flag.
			oe.setParser(this.oloader.getParser(hvalues,
					oe.getInputFieldDefinitions(), mapalias));
		} else {
			// Without alias mapping, the parser sees the map unchanged and gets no field
			// definitions.
			oe = new OperationsExecution(mmap_name_host, fd_input,
					fd_output == null ? fd_input : fd_output,
					this.oloader.getParser(hvalues, null, false), transform_def,
					null, true, false);
		}

		return this.oloader.getBytes(oe, true);
	}

	/**
	 * Same naming, occurs handling and definition loading as the byte-producing getRequest, but
	 * the host-side output is declared "HashMap", and the result is read as a map of values
	 * instead of bytes. hvalues is still rewritten in place when mapalias is true.
	 */
	public HashMap<String, String> getRequestHashMap(
			HashMap<String, String> hvalues, String host_transaction_name,
			String service_transaction_name, boolean mapalias) throws Exception {
		String mmap_name_host = null;
		String mmap_name_service = null;

		// An explicit host name takes priority; the service name never feeds the host name in this
		// method.
		if (host_transaction_name != null
				&& host_transaction_name.length() > 0) {
			mmap_name_host = new StringBuilder(
					String.valueOf(host_transaction_name.trim())).append("I")
					.toString();
		} else if (this.multipleTrcd) {
			StringBuilder sb = new StringBuilder(64);
			for (int nn = 0; nn < this.appTrcds.length; ++nn) {
				String val = hvalues.get(new StringBuilder(
						String.valueOf(this.rootHeaderNode)).append(
						this.appTrcds[nn]).toString());
				sb.append(val.trim());
			}
			mmap_name_host = new StringBuilder(String.valueOf(sb.toString()))
					.append("I").toString();
		} else {
			mmap_name_host = hvalues.get(new StringBuilder(
					String.valueOf(this.rootHeaderNode)).append(this.appTrcd)
					.toString());
			mmap_name_host = new StringBuilder(
					String.valueOf(mmap_name_host.trim())).append("I")
					.toString();
		}
		if ((service_transaction_name == null)
				|| (service_transaction_name.trim().length() == 0))
			mmap_name_service = mmap_name_host;
		else {
			mmap_name_service = new StringBuilder(
					String.valueOf(service_transaction_name.trim())).append("I")
					.toString();
		}
		// Untrimmed parse, as in the byte variant: a padded count stays at 1.
		int noccurs = 1;
		String soccurs = hvalues.get(new StringBuilder(
				String.valueOf(this.rootHeaderNode)).append(this.appOccurs)
				.toString());
		if (soccurs != null)
			try {
				noccurs = Integer.parseInt(soccurs);
			} catch (Exception ex) {
			}
		if (noccurs <= 0) {
			noccurs = 1;
		}

		ArrayList<MessageDefinition> amds_ws = new ArrayList<MessageDefinition>();
		amds_ws.add(getFrontHeaderFormatInput());

		DefinitionWrapper dw_bodys0_ws = null;
		DefinitionWrapper dw_body1_ws = null;
		DefinitionWrapper dw_bodys1_ws = null;

		// The trailing "I" of both names is swapped for "M" to name the sub-node definitions, for
		// example "AB12I" becomes "AB12M".
		String mmap_name_service_m = new StringBuilder(String.valueOf(
				mmap_name_service.substring(0,
						mmap_name_service.length() - 1))).append("M")
				.toString();
		String mmap_name_host_m = new StringBuilder(
				String.valueOf(mmap_name_host
						.substring(0, mmap_name_host.length() - 1))).append(
				"M").toString();

		dw_bodys0_ws = loadFrontMessageDefinition(mmap_name_service_m,
				mmap_name_host_m, this.rootBodySubNode, new StringBuilder(
						String.valueOf(this.rootHeaderNode)).append(
						this.appOccurs).toString(), noccurs, 0, false);

		MessageDefinition[] md_bodys0_ws = dw_bodys0_ws
				.getMessageDefinitions();
		// A non-empty sub-node result makes the front body one fixed part followed by the repeats;
		// otherwise the whole body loads with noccurs.
		if ((md_bodys0_ws != null) && (md_bodys0_ws.length > 0)) {
			dw_body1_ws = loadFrontMessageDefinition(mmap_name_service,
					mmap_name_host, this.rootBodyNode,
					new StringBuilder(String.valueOf(this.rootHeaderNode))
							.append(this.appOccurs).toString(), 0, 0, true);

			MessageDefinition[] md_body1_ws = dw_body1_ws
					.getMessageDefinitions();
			amds_ws.add(md_body1_ws[0]);

			for (MessageDefinition md_body0 : md_bodys0_ws)
				amds_ws.add(md_body0);
		} else {
			dw_bodys1_ws = loadFrontMessageDefinition(mmap_name_service,
					mmap_name_host, this.rootBodyNode,
					new StringBuilder(String.valueOf(this.rootHeaderNode))
							.append(this.appOccurs).toString(), noccurs, 0,
					false);

			MessageDefinition[] md_bodys1_ws = dw_bodys1_ws
					.getMessageDefinitions();
			for (MessageDefinition md_body1 : md_bodys1_ws) {
				amds_ws.add(md_body1);
			}
		}

		FormatDefinition fd_input = new FormatDefinition(mmap_name_service,
				"HashMap", amds_ws, null, null, null, this.localCp);

		FormatDefinition fd_output = null;

		ArrayList<MessageDefinition> amds_host = new ArrayList<MessageDefinition>();
		amds_host.add(this.md_sibs_host);

		// Only with filtering is a separate host-side output built; without it the front
		// definitions serve for both sides.
		if (this.isFiltered) {
			DefinitionWrapper dw_bodys0_host = null;
			DefinitionWrapper dw_body1_host = null;
			DefinitionWrapper dw_bodys1_host = null;

			dw_bodys0_host = loadBackMessageDefinition(mmap_name_host_m,
					this.rootBodySubNode, new StringBuilder(
							String.valueOf(this.rootHeaderNode)).append(
							this.appOccurs).toString(), noccurs, 0, false, null);

			MessageDefinition[] md_bodys0_host = dw_bodys0_host
					.getMessageDefinitions();
			if ((md_bodys0_host != null) && (md_bodys0_host.length > 0)) {
				dw_body1_host = loadBackMessageDefinition(mmap_name_host,
						this.rootBodyNode, new StringBuilder(
								String.valueOf(this.rootHeaderNode)).append(
								this.appOccurs).toString(), 0, 0, true, null);

				MessageDefinition[] md_body1_host = dw_body1_host
						.getMessageDefinitions();
				amds_host.add(md_body1_host[0]);

				for (MessageDefinition md_body0 : md_bodys0_host)
					amds_host.add(md_body0);
			} else {
				dw_bodys1_host = loadBackMessageDefinition(mmap_name_host,
						this.rootBodyNode, new StringBuilder(
								String.valueOf(this.rootHeaderNode)).append(
								this.appOccurs).toString(), noccurs, 0, false,
						null);

				MessageDefinition[] md_bodys1_host = dw_bodys1_host
						.getMessageDefinitions();
				for (MessageDefinition md_body1 : md_bodys1_host) {
					amds_host.add(md_body1);
				}
			}

			// The only difference from the byte variant's host side: the output is "HashMap", so
			// the result stays a path-keyed map.
			fd_output = new FormatDefinition(mmap_name_host, "HashMap",
					amds_host, null, null, null, this.localCp);
		}

		// Same lookup order: a per-name map file, then the generic request map, then null.
		String map_path = new StringBuilder("cfg_map/map_").append(
				mmap_name_host).append(".xml").toString();

		TransformDefinition transform_def = null;
		try {
			transform_def = this.oloader.getTransformDefinition(map_path);
		} catch (Exception ex) {
		}
		if (transform_def == null) {
			map_path = "cfg_map/map_request.xml";
			try {
				transform_def = this.oloader.getTransformDefinition(map_path);
			} catch (Exception ex) {
			}
		}
		OperationsExecution oe = null;

		if (mapalias) {
			oe = new OperationsExecution(mmap_name_host, fd_input,
					fd_output == null ? fd_input : fd_output, null,
					transform_def, null, true, false);

			// Move aliased values onto their field keys and drop empty or zero values
			Iterator<String> ifields = oe.getInputFieldDefinitions().keySet()
					.iterator();
			// Same alias rewrite as in getRequest; it mutates the caller's map before the parser
			// is built.
			while (ifields.hasNext()) {
				String k = ifields.next();
				FieldDefinition fd = oe.getInputFieldDefinitions().get(k);
				String alias = null;
				ArrayList<String> aliases = fd.getAlias();
				if ((aliases != null) && (aliases.size() > 0)
						&& (aliases.get(0) != null)
						&& (aliases.get(0).length() > 0))
					alias = aliases.get(0);
				if (alias != null) {
					String alias_k = new StringBuilder(String.valueOf(k
							.substring(0, k.lastIndexOf("/")))).append("/")
							.append(alias).toString();
					String val = hvalues.remove(alias_k);
					String val_ = hvalues.get(k);
					if (val_ == null) {
						if (val != null)
							hvalues.put(k, val);
					} else if (fd.getType() >= 21) {
						if ((val != null) && (val.trim().length() > 0))
							hvalues.put(k, val);
					} else if ((val != null)
							&& (!val.trim().equalsIgnoreCase("0")))
						hvalues.put(k, val);
				} else {
					String val = hvalues.get(k);
					if (fd.getType() >= 21) {
						if ((val == null) || (val.trim().length() == 0))
							hvalues.remove(k);
					} else if ((val == null) || (val.trim().equalsIgnoreCase("0")))
						hvalues.remove(k);
				}
			}

			oe.setParser(this.oloader.getParser(hvalues,
					oe.getInputFieldDefinitions(), mapalias));
		} else {
			oe = new OperationsExecution(mmap_name_host, fd_input,
					fd_output == null ? fd_input : fd_output,
					this.oloader.getParser(hvalues, null, false), transform_def,
					null, true, false);
		}

		// Returns the transformed values as a map instead of encoded bytes.
		return this.oloader.getValues(oe, true);
	}

	/**
	 * Parses raw request bytes into a map using host-side definitions only. The input and output
	 * lists hold the same definition objects, so one layout describes both the fixed input and the
	 * map output. When sort is true, the result lists every defined field in layout order.
	 */
	public HashMap<String, String> getRequestHashMap(byte[] data,
			String host_transaction_name, String service_transaction_name,
			boolean sort) throws Exception {
		// Parsing the bytes with fd_sibs_in first lets the transaction-code and occurs fields be
		// read before the body layout is known.
		FixedLengthParser parser = new FixedLengthParser(data, this.fd_sibs_in);

		String mmap_name_host = null;

		if (host_transaction_name != null
				&& host_transaction_name.length() > 0) {
			mmap_name_host = new StringBuilder(
					String.valueOf(host_transaction_name.trim())).append("I")
					.toString();
		} else if ((service_transaction_name != null)
				&& (service_transaction_name.length() > 0)) {
			mmap_name_host = new StringBuilder(
					String.valueOf(service_transaction_name.trim())).append("I")
					.toString();
		} else if (this.multipleTrcd) {
			StringBuilder sb = new StringBuilder(64);
			for (int nn = 0; nn < this.appTrcds.length; ++nn) {
				String val = parser.getValue(new StringBuilder(
						String.valueOf(this.rootHeaderNode)).append(
						this.appTrcds[nn]).toString());
				// Each transaction-code field must be present in the parsed header, since its
				// value is trimmed without a null check.
				sb.append(val.trim());
			}
			mmap_name_host = new StringBuilder(String.valueOf(sb.toString()))
					.append("I").toString();
		} else {
			mmap_name_host = parser.getValue(new StringBuilder(
					String.valueOf(this.rootHeaderNode)).append(this.appTrcd)
					.toString());
			mmap_name_host = new StringBuilder(
					String.valueOf(mmap_name_host.trim())).append("I")
					.toString();
		}
		// Fixed-length fields arrive padded, so the count is trimmed before parsing; " 3" gives 3.
		// A blank or non-numeric value leaves 1.
		int noccurs = 1;
		String soccurs = parser.getValue(new StringBuilder(
				String.valueOf(this.rootHeaderNode)).append(this.appOccurs)
				.toString());
		if (soccurs != null)
			try {
				noccurs = Integer.parseInt(soccurs.trim());
			} catch (Exception ex) {
			}
		if (noccurs <= 0) {
			noccurs = 1;
		}

		// Both lists begin with the md_sibs_host header and then receive exactly the same body
		// definitions below.
		ArrayList<MessageDefinition> amds_ws = new ArrayList<MessageDefinition>();
		amds_ws.add(this.md_sibs_host);
		ArrayList<MessageDefinition> amds_host = new ArrayList<MessageDefinition>();
		amds_host.add(this.md_sibs_host);

		DefinitionWrapper dw_bodys0_ws = null;
		DefinitionWrapper dw_body1_ws = null;
		DefinitionWrapper dw_bodys1_ws = null;

		// The trailing "I" is swapped for "M" to name the repeating sub-node layout.
		String mmap_name_host_m = new StringBuilder(
				String.valueOf(mmap_name_host
						.substring(0, mmap_name_host.length() - 1))).append(
				"M").toString();

		dw_bodys0_ws = loadBackMessageDefinition(mmap_name_host_m,
				this.rootBodySubNode, new StringBuilder(
						String.valueOf(this.rootHeaderNode)).append(
						this.appOccurs).toString(), noccurs, 0, false, null);

		MessageDefinition[] md_bodys0_ws = dw_bodys0_ws
				.getMessageDefinitions();
		// A non-empty sub-node result makes the body one fixed part (the first definition only)
		// followed by every repeat; otherwise the whole body loads with noccurs.
		if ((md_bodys0_ws != null) && (md_bodys0_ws.length > 0)) {
			dw_body1_ws = loadBackMessageDefinition(mmap_name_host,
					this.rootBodyNode, new StringBuilder(
							String.valueOf(this.rootHeaderNode)).append(
							this.appOccurs).toString(), 0, 0, true, null);

			MessageDefinition[] md_body1_ws = dw_body1_ws
					.getMessageDefinitions();
			amds_ws.add(md_body1_ws[0]);
			amds_host.add(md_body1_ws[0]);

			for (MessageDefinition md_body0 : md_bodys0_ws) {
				amds_ws.add(md_body0);
				amds_host.add(md_body0);
			}
		} else {
			dw_bodys1_ws = loadBackMessageDefinition(mmap_name_host,
					this.rootBodyNode, new StringBuilder(
							String.valueOf(this.rootHeaderNode)).append(
							this.appOccurs).toString(), noccurs, 0, false, null);

			MessageDefinition[] md_bodys1_ws = dw_bodys1_ws
					.getMessageDefinitions();
			for (MessageDefinition md_body1 : md_bodys1_ws) {
				amds_ws.add(md_body1);
				amds_host.add(md_body1);
			}
		}

		// The input is the fixed byte layout; the output is the same definitions declared as a
		// map.
		FormatDefinition fd_input = new FormatDefinition(mmap_name_host,
				"Fixed", amds_ws, null, null, null, this.localCp);

		FormatDefinition fd_output = new FormatDefinition(mmap_name_host,
				"HashMap", amds_host, null, null, null, this.localCp);

		// Tries cfg_map/map_<name>.xml, then cfg_map/map_request.xml; a failed load of either
		// leaves the transform null.
		String map_path = new StringBuilder("cfg_map/map_").append(
				mmap_name_host).append(".xml").toString();

		TransformDefinition transform_def = null;
		try {
			transform_def = this.oloader.getTransformDefinition(map_path);
		} catch (Exception ex) {
		}
		if (transform_def == null) {
			map_path = "cfg_map/map_request.xml";
			try {
				transform_def = this.oloader.getTransformDefinition(map_path);
			} catch (Exception ex) {
			}
		}
		// The parser here reads the raw bytes against the fixed input definition, not a map.
		OperationsExecution oe = new OperationsExecution(mmap_name_host,
				fd_input, fd_output == null ? fd_input : fd_output,
				this.oloader.getParser(fd_input, data), transform_def, null,
				true, false);

		HashMap<String, String> hmapval = this.oloader.getValues(oe, true);

		// Unsorted output is the map exactly as the execution produced it.
		if (!sort) {
			return hmapval;
		}
		// The result follows the order of the output message definitions and their fields, with
		// keys of the form "<messageId>/<fieldId>", for example "HDR/TRCD". A field with no value
		// gets an explicit null entry. Keys that match no definition are left out. A key that
		// repeats across messages keeps its first position but takes the later value.
		LinkedHashMap<String, String> hmapsort = new LinkedHashMap<String, String>();

		ArrayList<MessageDefinition> amdx = fd_output.getMessageDefinitions();
		for (MessageDefinition m : amdx) {
			ArrayList<FieldDefinition> afds = m.getFields();
			for (FieldDefinition f : afds) {
				String key = new StringBuilder(String.valueOf(m.getId()))
						.append("/").append(f.getId()).toString();
				String val = hmapval.get(key);
				if (val != null)
					hmapsort.put(key, val);
				else {
					hmapsort.put(key, null);
				}

			}

		}

		return hmapsort;
	}

	/**
	 * A simpler request path with no sub-node split: the whole body loads once for noccurs
	 * occurrences on both sides. The result wraps the values together with the input and output
	 * definitions. Here mapalias only passes the field definitions to the parser; hvalues is not
	 * rewritten. The log flag goes straight into the execution.
	 */
	public TransformationLogWrapper getRequest(HashMap<String, String> hvalues,
			String name, boolean mapalias, boolean sort, boolean log)
			throws Exception {
		String mmap_name = null;

		// As elsewhere, an all-space name passes the length check and trims to just "I".
		if (name != null && name.length() > 0) {
			mmap_name = new StringBuilder(String.valueOf(name.trim()))
					.append("I").toString();
		} else if (this.multipleTrcd) {
			StringBuilder sb = new StringBuilder(64);
			for (int nn = 0; nn < this.appTrcds.length; ++nn) {
				// Every transaction-code key must be present in hvalues, since its value is
				// trimmed without a null check.
				String val = hvalues.get(new StringBuilder(
						String.valueOf(this.rootHeaderNode)).append(
						this.appTrcds[nn]).toString());
				sb.append(val.trim());
			}
			mmap_name = new StringBuilder(String.valueOf(sb.toString()))
					.append("I").toString();
		} else {
			mmap_name = hvalues.get(new StringBuilder(
					String.valueOf(this.rootHeaderNode)).append(this.appTrcd)
					.toString());
			mmap_name = new StringBuilder(
					String.valueOf(mmap_name.trim())).append("I").toString();
		}

		int noccurs = 1;
		String soccurs = hvalues.get(new StringBuilder(
				String.valueOf(this.rootHeaderNode)).append(this.appOccurs)
				.toString());
		// Not trimmed before parsing, so a padded value keeps the default of 1.
		if (soccurs != null)
			try {
				noccurs = Integer.parseInt(soccurs);
			} catch (Exception ex) {
			}
		if (noccurs <= 0) {
			noccurs = 1;
		}
		// The same name is passed as both the service and the host name for the front load.
		DefinitionWrapper dw_bodys_ws = loadFrontMessageDefinition(mmap_name,
				mmap_name, this.rootBodyNode, new StringBuilder(
						String.valueOf(this.rootHeaderNode)).append(
						this.appOccurs).toString(), noccurs, 0, false);

		MessageDefinition[] md_bodys_ws = dw_bodys_ws.getMessageDefinitions();

		ArrayList<MessageDefinition> amds_ws = new ArrayList<MessageDefinition>();
		amds_ws.add(getFrontHeaderFormatInput());

		for (MessageDefinition md_body : md_bodys_ws) {
			amds_ws.add(md_body);
		}
		FormatDefinition fd_input = new FormatDefinition(mmap_name, "HashMap",
				amds_ws, null, null, null, this.localCp);

		FormatDefinition fd_output = null;

		// Without filtering, fd_output stays null, and fd_input is used for the execution, the
		// wrapper and the sort order.
		if (this.isFiltered) {
			DefinitionWrapper dw_bodys_host = loadBackMessageDefinition(
					mmap_name, this.rootBodyNode, new StringBuilder(
							String.valueOf(this.rootHeaderNode)).append(
							this.appOccurs).toString(), noccurs, 0, false, null);

			MessageDefinition[] md_bodys_host = dw_bodys_host
					.getMessageDefinitions();

			ArrayList<MessageDefinition> amds_host = new ArrayList<MessageDefinition>();
			amds_host.add(this.md_sibs_host);

			for (MessageDefinition md_body : md_bodys_host) {
				amds_host.add(md_body);
			}
			fd_output = new FormatDefinition(mmap_name, "HashMap", amds_host,
					null, null, null, this.localCp);
		}

		// Falls back from the per-name file to cfg_map/map_request.xml, and to null if both loads
		// fail.
		String map_path = new StringBuilder("cfg_map/map_").append(mmap_name)
				.append(".xml").toString();

		TransformDefinition transform_def = null;
		try {
			transform_def = this.oloader.getTransformDefinition(map_path);
		} catch (Exception ex) {
		}
		if (transform_def == null) {
			map_path = "cfg_map/map_request.xml";
			try {
				transform_def = this.oloader.getTransformDefinition(map_path);
			} catch (Exception ex) {
			}
		}
		OperationsExecution oe = null;

		// The parser is attached after construction so that it can take the execution's input
		// field definitions.
		if (mapalias) {
			oe = new OperationsExecution(mmap_name, fd_input,
					fd_output == null ? fd_input : fd_output, null,
					transform_def, null, true, log);

			oe.setParser(this.oloader.getParser(hvalues,
					oe.getInputFieldDefinitions(), mapalias));
		} else {
			oe = new OperationsExecution(mmap_name, fd_input,
					fd_output == null ? fd_input : fd_output,
					this.oloader.getParser(hvalues, null, false), transform_def,
					null, true, log);
		}
		HashMap<String, String> hmapval = this.oloader.getValues(oe, true);
		// The unsorted result still carries both definitions; when filtering is off, both slots
		// hold fd_input.
		if (!sort) {
			return new TransformationLogWrapper(hmapval, fd_input,
					fd_output == null ? fd_input : fd_output);
		}
		LinkedHashMap<String, String> hmapsort = new LinkedHashMap<String, String>();

		// The sort order comes from whichever definition acted as output, with null entries for
		// fields that have no value.
		ArrayList<MessageDefinition> amdx = (fd_output == null ? fd_input
				: fd_output).getMessageDefinitions();
		for (MessageDefinition m : amdx) {
			ArrayList<FieldDefinition> afds = m.getFields();
			for (FieldDefinition f : afds) {
				String key = new StringBuilder(String.valueOf(m.getId()))
						.append("/").append(f.getId()).toString();
				String val = hmapval.get(key);
				if (val != null)
					hmapsort.put(key, val);
				else {
					hmapsort.put(key, null);
				}

			}

		}

		return new TransformationLogWrapper(hmapsort, fd_input,
				fd_output == null ? fd_input : fd_output);
	}

	/**
	 * Decodes a fixed-length host reply into output bytes in the requested type and code page. It
	 * reads the header fields, builds an error string from the return code, works out the
	 * transaction name and occurs count, then either reuses the cached execution or picks the body
	 * layout by return code. The header values, error text and both definitions are returned with
	 * the encoded bytes.
	 */
	public TransformationResponseWrapper getResponseWrapper(
			boolean isInternalTimeout, byte[] data, boolean fhead,
			String host_transaction_name, String service_transaction_name,
			String type, String etp, boolean alias, String ccsid)
			throws Exception {
		FormatDefinition fd_input = null;
		FormatDefinition fd_output = null;

		// Each path given is rootHeaderNode plus a configured field name, plus one fixed
		// "/__maxallowedperrequest" path. The header getters below read their values from this
		// parser.
		FixedLengthParser parser = new FixedLengthParser(data, fd_sibs_out,

		new StringBuilder(String.valueOf(this.rootHeaderNode))
				.append(this.dspStatus).toString(), new StringBuilder(
				String.valueOf(this.rootHeaderNode)).append(this.appMore)
				.toString(), new StringBuilder(String.valueOf(this.rootHeaderNode))
				.append(this.appOccurs).toString(), new StringBuilder(
				String.valueOf(this.rootHeaderNode)).append("/__maxallowedperrequest").toString(),
				new StringBuilder(String.valueOf(this.rootHeaderNode))
						.append(this.appKey).toString(), new StringBuilder(
						String.valueOf(this.rootHeaderNode)).append(
						this.appSoftkey).toString(), new StringBuilder(
						String.valueOf(this.rootHeaderNode)).append(
						this.appResponse).toString(), new StringBuilder(
						String.valueOf(this.rootHeaderNode)).append(
						this.appUser).toString(), new StringBuilder(
						String.valueOf(this.rootHeaderNode)).append(
						this.appMethod).toString(), new StringBuilder(
						String.valueOf(this.rootHeaderNode)).append(
						this.hostReference).toString(), new StringBuilder(
						String.valueOf(this.rootHeaderNode)).append(
						this.appTrcd).toString());

		// Only the return code is trimmed here; the other header values are passed on as read. The
		// return code must not be null, since it is trimmed directly.
		String rtncode = parser.getReturnCode().trim();
		String morerec = parser.getMoreRecord();
		String numberRecords = parser.getNumberOfRecords();
		String maxAllowedPerRequest = parser.getMaxAllowed();
		
		String searchkey = parser.getSearchKey();
		String softlock = parser.getSoftLock();
		String respcd = parser.getResponseCode();
		String user = parser.getUser();
		String searchmethod = parser.getSearchMethod();
		String hostref = parser.getHostReference();
		String error = null;
		// Error string layout is "[!C!]code[!I!]indicator[!D!]description[!F!]field". The four
		// timeout codes all report "DSP0003". These tests must run before the generic ".DSP" test,
		// which would otherwise catch the three ".DSP" ones as "Unexpected error.".
		if ((rtncode.startsWith(".DSP0003"))
				|| (rtncode.startsWith(".DSP0012"))
				|| (rtncode.startsWith(".DSP9992"))
				|| (rtncode.startsWith(".DPC9992"))) {
			// For all four codes the code part is fixed to "DSP0003", and the indicator and field
			// parts stay empty. For example, ".DSP0012" gives "[!C!]DSP0003[!I!][!D!]Transaction
			// timeout no reply from host.[!F!]".
			error = new StringBuilder("[!C!]").append("DSP0003")
					.append("[!I!]").append("[!D!]")
					.append("Transaction timeout no reply from host.")
					.append("[!F!]").toString();
		} else if (rtncode.startsWith(".DSP0002")) {
			// substring(1) drops the leading dot, so ".DSP0002" reports code "DSP0002".
			error = new StringBuilder("[!C!]").append(rtncode.substring(1))
					.append("[!I!]").append("[!D!]")
					.append("Routing not found.").append("[!F!]").toString();
		} else if (rtncode.startsWith(".DSP")) {
			error = new StringBuilder("[!C!]").append(rtncode.substring(1))
					.append("[!I!]").append("[!D!]")
					.append("Unexpected error.").append("[!F!]").toString();
		} else if ((rtncode.startsWith("/")) || (rtncode.startsWith("AA"))) {
			// Codes starting with "/" or "AA" carry no error text.
			error = null;
		} else {
			// Every other code ends up here, including an empty one. The string is assigned only
			// once it is fully built, so any exception while building it leaves error null.
			try {
				if (!isInternalTimeout) {
					// A header field HDRCD1 takes priority, with HDRRE1 as the description and
					// empty indicator and field parts; the error layout is tried only when HDRCD1
					// is absent.
					if (parser.getValue(new StringBuilder(
							String.valueOf(this.rootHeaderNode)).append(
							"/HDRCD1").toString()) != null)
						error = new StringBuilder("[!C!]")
								.append(parser.getValue(
										new StringBuilder(
												String.valueOf(this.rootHeaderNode))
												.append("/HDRCD1").toString())
										.trim()).append("[!I!]")
								.append("[!D!]")
								.append(parser.getValue(
										new StringBuilder(
												String.valueOf(this.rootHeaderNode))
												.append("/HDRRE1").toString())
										.trim()).append("[!F!]").toString();
					else if ((this.fd_sibs_out_ab_err != null)
							&& (this.fd_sibs_out_ab_err.getMessageDefinitions()
									.size() > 0)) {
						// Re-parses the whole reply with the error layout to read ERRCDE, ERRIND,
						// ERRDES and ERRFLD from the body node. Later header lookups in this method
						// still read through the header parser.
						FixedLengthParser errparser = new FixedLengthParser(data,
								this.fd_sibs_out_ab_err);
						error = new StringBuilder("[!C!]").append(
								errparser.getValue(
										new StringBuilder(
												String.valueOf(this.rootBodyNode))
												.append("/ERRCDE").toString())
										.trim()).append("[!I!]")
								.append(errparser.getValue(
										new StringBuilder(
												String.valueOf(this.rootBodyNode))
												.append("/ERRIND").toString())
										.trim()).append("[!D!]")
								.append(errparser.getValue(
										new StringBuilder(
												String.valueOf(this.rootBodyNode))
												.append("/ERRDES").toString())
										.trim()).append("[!F!]")
								.append(errparser.getValue(
										new StringBuilder(
												String.valueOf(this.rootBodyNode))
												.append("/ERRFLD").toString())
										.trim()).toString();
					}
				} else {
					// An internal timeout gives an empty code and the fixed description "Service
					// Timeout", whatever the reply contains.
					error = new StringBuilder("[!C!]").append("[!I!]")
							.append("[!D!]").append("Service Timeout")
							.append("[!F!]").toString();
				}
			} catch (Exception ex) {
			}
		}

		String host_mmap_name = null;
		String service_mmap_name = null;
		String host_trxnam = null;
		String service_trxnam = null;

		// The name stays without a suffix here; each return-code branch below adds its own letter.
		if (host_transaction_name != null
				&& host_transaction_name.length() > 0) {
			host_trxnam = host_transaction_name;
		} else if (this.multipleTrcd) {
			StringBuilder sb = new StringBuilder(64);
			for (int nn = 0; nn < this.appTrcds.length; ++nn) {
				String val = parser.getValue(new StringBuilder(
						String.valueOf(this.rootHeaderNode)).append(
						this.appTrcds[nn]).toString());
				sb.append(val.trim());
			}
			host_trxnam = sb.toString();
		} else {
			// With a single transaction-code field, the value comes from the header parser's
			// transaction-code getter and must not be null.
			host_trxnam = parser.getTransactionCode().trim();
		}
		if ((service_transaction_name == null)
				|| (service_transaction_name.trim().length() == 0))
			service_trxnam = host_trxnam;
		else {
			service_trxnam = service_transaction_name;
		}
		// The trimmed record count from the header; a blank, non-numeric, zero or negative value
		// gives 1.
		int noccurs = 1;
		String soccurs = parser.getNumberOfRecords();
		if (soccurs != null)
			try {
				noccurs = Integer.parseInt(soccurs.trim());
			} catch (Exception ex) {
			}
		if (noccurs <= 0) {
			noccurs = 1;
		}
		// Cache key: the return code, transaction name and occurs, then fhead, type, etp, alias and
		// ccsid, e.g. "AB123|true|XML|null|false|null".
		String responseKey = new StringBuilder(String.valueOf(rtncode))
				.append(host_trxnam).append(Integer.toString(noccurs))
				.append('|').append(fhead).append('|').append(type).append('|').append(etp)
				.append('|').append(alias).append('|').append(ccsid)
				.toString();

		OperationsExecution oe = null;

		// The cached execution is reused only when caching is on, no service name is given and the
		// key matches exactly. The service name is not part of the key, so calls that pass one
		// always rebuild, and they still replace the cache.
		if ((this.isUseLastCache)
				&& ((service_transaction_name == null) || (service_transaction_name
						.trim().length() == 0))
				&& (responseKey.equals(this.lastResponseKey))) {
			// The cached definitions are reused, but a new parser over this call's bytes is
			// attached, so the values come from the current reply.
			oe = this.lastResponseOE.clone();
			fd_input = oe.getInputFormatDefinition();
			fd_output = oe.getOutputFormatDefinition();

			oe.setParser(this.oloader.getParser(
					oe.getInputFormatDefinition(), data));
		} else {
			// Host definitions start with md_root and the host header. A front list exists only
			// when filtering is on; it uses md_sibs_ws_out as its header when fhead is set,
			// otherwise the host header.
			ArrayList<MessageDefinition> amds_host = new ArrayList<MessageDefinition>();
			amds_host.add(this.md_root);
			amds_host.add(this.md_sibs_host);

			ArrayList<MessageDefinition> amds_ws = null;
			if ((this.isFiltered) && (fhead)) {
				amds_ws = new ArrayList<MessageDefinition>();
				amds_ws.add(this.md_root);
				amds_ws.add(this.md_sibs_ws_out);
			} else if (this.isFiltered) {
				amds_ws = new ArrayList<MessageDefinition>();
				amds_ws.add(this.md_root);
				amds_ws.add(this.md_sibs_host);
			}

			// msglen is the body length after the host header; a 500-byte reply with a declared
			// header of 120 gives 380, and sample then holds those 380 bytes. When the reply is no
			// longer than the header, sample stays null and a zero or negative msglen is still
			// passed on.
			int msglen = data.length - this.md_sibs_host.getDeclaredLength();

			byte[] sample = null;
			if (msglen > 0) {
				sample = new byte[msglen];
				System.arraycopy(data,
						this.md_sibs_host.getDeclaredLength(), sample, 0,
						sample.length);
			}
			DefinitionWrapper dw_bodys_host = null;
			DefinitionWrapper dw_bodys0_host = null;
			DefinitionWrapper dw_body1_host = null;
			DefinitionWrapper dw_bodys1_host = null;

			// An empty or ".DSP" code means the reply is read with the request-side "I" layout.
			// The host body loads with the body length and sample bytes, and the flag is set.
			if ((rtncode.length() == 0) || (rtncode.startsWith(".DSP"))) {
				host_mmap_name = new StringBuilder(String.valueOf(host_trxnam))
						.append("I").toString();
				service_mmap_name = new StringBuilder(
						String.valueOf(service_trxnam)).append("I").toString();

				dw_bodys_host = loadBackMessageDefinition(host_mmap_name,
						this.rootBodyNode, new StringBuilder(
								String.valueOf(this.rootHeaderNode)).append(
								this.appOccurs).toString(), noccurs, msglen,
						true, sample);

				MessageDefinition[] md_bodys_host = dw_bodys_host
						.getMessageDefinitions();
				for (MessageDefinition md_body : md_bodys_host)
					amds_host.add(md_body);
				if (this.isFiltered) {
					// The front load takes the occurs count as adjusted by the host load, so both
					// sides agree on the number of repetitions.
					DefinitionWrapper dw_bodys_ws = loadFrontMessageDefinition(
							service_mmap_name, host_mmap_name,
							this.rootBodyNode,
							new StringBuilder(String.valueOf(this.rootHeaderNode))
									.append(this.appOccurs).toString(),
							dw_bodys_host.getModifiedOccurs(), msglen, true);

					MessageDefinition[] md_bodys_ws = dw_bodys_ws
							.getMessageDefinitions();
					for (MessageDefinition md_body : md_bodys_ws)
						amds_ws.add(md_body);
				}
			} else if ((rtncode.startsWith("."))
					&& (!rtncode.startsWith(".DPC"))) {
				host_mmap_name = new StringBuilder(String.valueOf(host_trxnam))
						.append("E").toString();
				String errcd = null;
				MessageDefinition md_err_ax_host = null;
				MessageDefinition md_err_ax_ws = null;
				if (this.md_apperr_ax_host.size() > 0) {
					try {
						// The error key is the second and third characters of the code in lower
						// case; ".AB1234" gives "ab". A code shorter than three characters throws
						// inside the try and leaves both lookups null.
						errcd = rtncode.substring(1, 3);
						errcd = errcd.toLowerCase();
						md_err_ax_host = this.md_apperr_ax_host
								.get(errcd);
						md_err_ax_ws = this.md_apperr_ax_ws
								.get(errcd);
					} catch (Exception ex) {
					}
				}
				// The code-specific error definition is used only when it has a positive declared
				// length; otherwise the generic host and front error definitions are added, each
				// only if non-null and of positive length.
				if ((md_err_ax_host != null)
						&& (md_err_ax_host.getDeclaredLength() > 0)) {
					amds_host.add(md_err_ax_host);
					if ((this.isFiltered)
							&& (md_err_ax_ws != null)
							&& (md_err_ax_ws.getDeclaredLength() > 0))
						amds_ws.add(md_err_ax_ws);
				} else {
					if ((this.md_apperr_ab_host != null)
							&& (this.md_apperr_ab_host.getDeclaredLength() > 0))
						amds_host.add(this.md_apperr_ab_host);
					if ((this.isFiltered)
							&& (this.md_apperr_ab_ws != null)
							&& (this.md_apperr_ab_ws.getDeclaredLength() > 0))
						amds_ws.add(this.md_apperr_ab_ws);
				}
			} else {
				// A normal reply first tries the "R" sub-node layout. If it has definitions, one
				// fixed "O" body part is followed by the repeats; otherwise the whole "O" body
				// loads with the count, the body length and the sample.
				host_mmap_name = new StringBuilder(String.valueOf(host_trxnam))
						.append("R").toString();

				dw_bodys0_host = loadBackMessageDefinition(host_mmap_name,
						this.rootBodySubNode, new StringBuilder(
								String.valueOf(this.rootHeaderNode)).append(
								this.appOccurs).toString(), noccurs, msglen,
						false, null);

				MessageDefinition[] md_bodys0_host = dw_bodys0_host
						.getMessageDefinitions();
				if ((md_bodys0_host != null) && (md_bodys0_host.length > 0)) {
					host_mmap_name = new StringBuilder(
							String.valueOf(host_trxnam)).append("O")
							.toString();

					// The fixed body part takes no occurs path, zero counts and no sample, and
					// only its first definition is used.
					dw_body1_host = loadBackMessageDefinition(host_mmap_name,
							this.rootBodyNode, null, 0, 0, true, null);

					MessageDefinition[] md_body1_host = dw_body1_host
							.getMessageDefinitions();
					amds_host.add(md_body1_host[0]);

					for (MessageDefinition md_body0 : md_bodys0_host)
						amds_host.add(md_body0);
				} else {
					host_mmap_name = new StringBuilder(
							String.valueOf(host_trxnam)).append("O")
							.toString();

					dw_bodys1_host = loadBackMessageDefinition(host_mmap_name,
							this.rootBodyNode, new StringBuilder(
									String.valueOf(this.rootHeaderNode))
									.append(this.appOccurs).toString(),
							noccurs, msglen, true, sample);

					MessageDefinition[] md_bodys1_host = dw_bodys1_host
							.getMessageDefinitions();
					for (MessageDefinition md_body1 : md_bodys1_host) {
						amds_host.add(md_body1);
					}
				}
				// The front side derives its names again, from "R" and then "O", for both the
				// service and the host name. It takes each adjusted occurs count from the host
				// wrapper of the matching shape.
				if (this.isFiltered) {
					host_mmap_name = new StringBuilder(
							String.valueOf(host_trxnam)).append("R")
							.toString();
					service_mmap_name = new StringBuilder(
							String.valueOf(service_trxnam)).append("R")
							.toString();
					DefinitionWrapper dw_bodys0_ws = loadFrontMessageDefinition(
							service_mmap_name, host_mmap_name,
							this.rootBodySubNode, new StringBuilder(
									String.valueOf(this.rootHeaderNode)).append(
									this.appOccurs).toString(),
							dw_bodys0_host.getModifiedOccurs(), msglen, false);

					MessageDefinition[] md_bodys0_ws = dw_bodys0_ws
							.getMessageDefinitions();
					if ((md_bodys0_ws != null) && (md_bodys0_ws.length > 0)) {
						host_mmap_name = new StringBuilder(
								String.valueOf(host_trxnam)).append("O")
								.toString();
						service_mmap_name = new StringBuilder(
								String.valueOf(service_trxnam)).append("O")
								.toString();

						DefinitionWrapper dw_body1_ws = loadFrontMessageDefinition(
								service_mmap_name, host_mmap_name,
								this.rootBodyNode, null, 0, 0, false);

						MessageDefinition[] md_body1_ws = dw_body1_ws
								.getMessageDefinitions();
						// The front fixed part also contributes only its first definition, ahead
						// of the repeats.
						amds_ws.add(md_body1_ws[0]);

						for (MessageDefinition md_body0 : md_bodys0_ws)
							amds_ws.add(md_body0);
					} else {
						host_mmap_name = new StringBuilder(
								String.valueOf(host_trxnam)).append("O")
								.toString();
						service_mmap_name = new StringBuilder(
								String.valueOf(service_trxnam)).append("O")
								.toString();
						DefinitionWrapper dw_bodys1_ws = loadFrontMessageDefinition(
								service_mmap_name, host_mmap_name,
								this.rootBodyNode,
								new StringBuilder(String.valueOf(this.rootHeaderNode))
										.append(this.appOccurs).toString(),
								dw_bodys1_host.getModifiedOccurs(), msglen,
								false);

						MessageDefinition[] md_bodys1_ws = dw_bodys1_ws
								.getMessageDefinitions();
						for (MessageDefinition md_body1 : md_bodys1_ws) {
							amds_ws.add(md_body1);
						}
					}

				}

			}

			// The input definition is named after whatever host_mmap_name was set to last:
			// "<trx>I", "<trx>E" or "<trx>O" depending on the branch taken.
			fd_input = new FormatDefinition(host_mmap_name, "Fixed",
					amds_host, null, null, null, this.localCp);

			if ((etp != null)
					&& (rtncode.startsWith("."))
					&& ((etp.equalsIgnoreCase("view")) || (etp
							.equalsIgnoreCase("page")))) {
				ArrayList<MessageDefinition> amds_host_err = new ArrayList<MessageDefinition>();
				amds_host_err.add(this.md_root);
				amds_host_err.add(this.md_sibs_host);

				ArrayList<MessageDefinition> amds_ws_err = null;
				if ((this.isFiltered) && (fhead)) {
					amds_ws_err = new ArrayList<MessageDefinition>();
					amds_ws_err.add(this.md_root);
					amds_ws_err.add(this.md_sibs_ws_out);
				} else if (this.isFiltered) {
					amds_ws_err = new ArrayList<MessageDefinition>();
					amds_ws_err.add(this.md_root);
					amds_ws_err.add(this.md_sibs_host);
				}

				// This rebuild repeats the normal-reply selection: "R" sub-node repeats if
				// present, else a whole "O" body.
				host_mmap_name = new StringBuilder(String.valueOf(host_trxnam))
						.append("R").toString();

				dw_bodys0_host = loadBackMessageDefinition(host_mmap_name,
						this.rootBodySubNode, new StringBuilder(
								String.valueOf(this.rootHeaderNode)).append(
								this.appOccurs).toString(), noccurs, msglen,
						false, null);

				MessageDefinition[] md_bodys0_host = dw_bodys0_host
						.getMessageDefinitions();
				if ((md_bodys0_host != null) && (md_bodys0_host.length > 0)) {
					host_mmap_name = new StringBuilder(
							String.valueOf(host_trxnam)).append("O")
							.toString();

					dw_body1_host = loadBackMessageDefinition(host_mmap_name,
							this.rootBodyNode, null, 0, 0, true, null);

					MessageDefinition[] md_body1_host = dw_body1_host
							.getMessageDefinitions();
					amds_host_err.add(md_body1_host[0]);

					for (MessageDefinition md_body0 : md_bodys0_host)
						amds_host_err.add(md_body0);
				} else {
					host_mmap_name = new StringBuilder(
							String.valueOf(host_trxnam)).append("O")
							.toString();

					dw_bodys1_host = loadBackMessageDefinition(host_mmap_name,
							this.rootBodyNode, new StringBuilder(
									String.valueOf(this.rootHeaderNode))
									.append(this.appOccurs).toString(),
							noccurs, msglen, true, sample);

					MessageDefinition[] md_bodys1_host = dw_bodys1_host
							.getMessageDefinitions();
					for (MessageDefinition md_body1 : md_bodys1_host) {
						amds_host_err.add(md_body1);
					}
				}
				// The front error list is built only when filtering is on; otherwise amds_ws_err
				// stays null, and the host list becomes the output below.
				if (this.isFiltered) {
					host_mmap_name = new StringBuilder(
							String.valueOf(host_trxnam)).append("R")
							.toString();
					service_mmap_name = new StringBuilder(
							String.valueOf(service_trxnam)).append("R")
							.toString();
					DefinitionWrapper dw_bodys0_ws = loadFrontMessageDefinition(
							service_mmap_name, host_mmap_name,
							this.rootBodySubNode, new StringBuilder(
									String.valueOf(this.rootHeaderNode)).append(
									this.appOccurs).toString(),
							dw_bodys0_host.getModifiedOccurs(), msglen, false);

					MessageDefinition[] md_bodys0_ws = dw_bodys0_ws
							.getMessageDefinitions();
					if ((md_bodys0_ws != null) && (md_bodys0_ws.length > 0)) {
						host_mmap_name = new StringBuilder(
								String.valueOf(host_trxnam)).append("O")
								.toString();
						service_mmap_name = new StringBuilder(
								String.valueOf(service_trxnam)).append("O")
								.toString();

						DefinitionWrapper dw_body1_ws = loadFrontMessageDefinition(
								service_mmap_name, host_mmap_name,
								this.rootBodyNode, null, 0, 0, false);

						MessageDefinition[] md_body1_ws = dw_body1_ws
								.getMessageDefinitions();
						amds_ws_err.add(md_body1_ws[0]);

						for (MessageDefinition md_body0 : md_bodys0_ws)
							amds_ws_err.add(md_body0);
					} else {
						host_mmap_name = new StringBuilder(
								String.valueOf(host_trxnam)).append("O")
								.toString();
						service_mmap_name = new StringBuilder(
								String.valueOf(service_trxnam)).append("O")
								.toString();
						DefinitionWrapper dw_bodys1_ws = loadFrontMessageDefinition(
								service_mmap_name, host_mmap_name,
								this.rootBodyNode,
								new StringBuilder(String.valueOf(this.rootHeaderNode))
										.append(this.appOccurs).toString(),
								dw_bodys1_host.getModifiedOccurs(), msglen,
								false);

						MessageDefinition[] md_bodys1_ws = dw_bodys1_ws
								.getMessageDefinitions();
						for (MessageDefinition md_body1 : md_bodys1_ws) {
							amds_ws_err.add(md_body1);
						}
					}

				}

				// The output name is reset to "<trx>E", so the transform lookup below uses the
				// error name.
				host_mmap_name = new StringBuilder(String.valueOf(host_trxnam))
						.append("E").toString();
				if ((this.md_apperr_ab_host != null)
						&& (this.md_apperr_ab_host.getDeclaredLength() > 0))
					amds_host_err.add(this.md_apperr_ab_host);
				if ((this.isFiltered)
						&& (this.md_apperr_ab_ws != null)
						&& (this.md_apperr_ab_ws.getDeclaredLength() > 0))
					amds_ws_err.add(this.md_apperr_ab_ws);
				// The output uses the caller's type and code page, and the front list when
				// filtering is on.
				fd_output = new FormatDefinition(host_mmap_name, type,
						amds_ws_err == null ? amds_host_err : amds_ws_err,
						null, null, null, ccsid);
			} else {
				fd_output = new FormatDefinition(host_mmap_name, type,
						amds_ws == null ? amds_host : amds_ws, null, null,
						null, ccsid);
			}

			// Response transforms fall back to cfg_map/map_response.xml instead of the request
			// map; both failing leaves the transform null.
			String map_path = new StringBuilder("cfg_map/map_").append(
					host_mmap_name).append(".xml").toString();

			TransformDefinition transform_def = null;
			try {
				transform_def = this.oloader
						.getTransformDefinition(map_path);
			} catch (Exception ex) {
			}
			if (transform_def == null) {
				map_path = "cfg_map/map_response.xml";
				try {
					transform_def = this.oloader
							.getTransformDefinition(map_path);
				} catch (Exception ex) {
				}
			}
			// For etp "view" or "page", and only when the output type is dataset or recordset (any
			// case), the matching extra definition is appended to the output and an extras buffer
			// is passed to the execution. The output type must not be null for this test.
			Buffer extras = null;
			if ((etp != null)
					&& (etp.equalsIgnoreCase("view"))
					&& ((fd_output.getType().equalsIgnoreCase("dataset")) || (fd_output
							.getType().equalsIgnoreCase("recordset")))) {
				fd_output.addMessageDefinition(getViewDefinition());
				extras = addViewBuffer(oe);
			} else if ((etp != null)
					&& (etp.equalsIgnoreCase("page"))
					&& ((fd_output.getType().equalsIgnoreCase("dataset")) || (fd_output
							.getType().equalsIgnoreCase("recordset")))) {
				fd_output.addMessageDefinition(getPageDefinition());
				extras = addPageBuffer(oe);
			}
			// The cache is updated only on this rebuild path, and it stores this execution
			// together with the key computed above.
			oe = new OperationsExecution(host_mmap_name, fd_input, fd_output,
					this.oloader.getParser(fd_input, data), transform_def,
					extras, false, false);

			this.lastResponseOE = oe;
			this.lastResponseKey = responseKey;
		}

		// A more-records value of "Y" in any case sets the flag; null or anything else leaves it
		// false.
		boolean hasMoreRecord = false;
		if ((morerec != null) && (morerec.equalsIgnoreCase("Y")))
			hasMoreRecord = true;
		// The alias flag is passed to the byte encoding.
		return new TransformationResponseWrapper(
				this.oloader.getBytes(oe, alias), type, hasMoreRecord, respcd,
				user, numberRecords, maxAllowedPerRequest, searchkey, softlock,
				searchmethod, hostref, rtncode, error, noccurs, fd_input,
				fd_output);
	}

	/**
	 * Decodes a fixed-length reply into a map and wraps it with both definitions. This method uses
	 * no cache and builds no error text. Both definitions are declared "Fixed", and the log flag
	 * goes into the execution.
	 */
	public TransformationLogWrapper getResponse(byte[] data, boolean fhead,
			String host_transaction_name, String service_transaction_name,
			boolean sort, boolean alias, boolean log) throws Exception {
		// The return code is read by path from this parser; it must be present, since it is
		// trimmed directly.
		FixedLengthParser parser = new FixedLengthParser(data, this.fd_sibs_out);
		String rtncode = parser.getValue(
				new StringBuilder(String.valueOf(this.rootHeaderNode)).append(
						this.dspStatus).toString()).trim();
		String host_mmap_name = null;
		String service_mmap_name = null;
		String host_trxnam = null;
		String service_trxnam = null;

		if (host_transaction_name != null
				&& host_transaction_name.length() > 0) {
			host_trxnam = host_transaction_name;
		} else if (this.multipleTrcd) {
			StringBuilder sb = new StringBuilder(64);
			for (int nn = 0; nn < this.appTrcds.length; ++nn) {
				String val = parser.getValue(new StringBuilder(
						String.valueOf(this.rootHeaderNode)).append(
						this.appTrcds[nn]).toString());
				sb.append(val.trim());
			}
			host_trxnam = sb.toString();
		} else {
			host_trxnam = parser.getValue(new StringBuilder(
					String.valueOf(this.rootHeaderNode)).append(this.appTrcd)
					.toString()).trim();
		}
		// A blank service name makes the service-side names follow the host name.
		if ((service_transaction_name == null)
				|| (service_transaction_name.trim().length() == 0))
			service_trxnam = host_trxnam;
		else {
			service_trxnam = service_transaction_name;
		}
		int noccurs = 1;
		String soccurs = parser.getValue(new StringBuilder(
				String.valueOf(this.rootHeaderNode)).append(this.appOccurs)
				.toString());
		// Trimmed before parsing, so the padded fixed-length count is read correctly; a failed
		// parse or a value of zero or less gives 1.
		if (soccurs != null)
			try {
				noccurs = Integer.parseInt(soccurs.trim());
			} catch (Exception ex) {
			}
		if (noccurs <= 0) {
			noccurs = 1;
		}

		ArrayList<MessageDefinition> amds_host = new ArrayList<MessageDefinition>();
		amds_host.add(this.md_root);
		amds_host.add(this.md_sibs_host);

		ArrayList<MessageDefinition> amds_ws = null;
		if ((this.isFiltered) && (fhead)) {
			amds_ws = new ArrayList<MessageDefinition>();
			amds_ws.add(this.md_root);
			amds_ws.add(this.md_sibs_ws_out);
		} else if (this.isFiltered) {
			amds_ws = new ArrayList<MessageDefinition>();
			amds_ws.add(this.md_root);
			amds_ws.add(this.md_sibs_host);
		}

		// Body length and sample bytes work as in getResponseWrapper: a reply no longer than the
		// header leaves sample null.
		int msglen = data.length - this.md_sibs_host.getDeclaredLength();

		byte[] sample = null;
		if (msglen > 0) {
			sample = new byte[msglen];
			System.arraycopy(data, this.md_sibs_host.getDeclaredLength(),
					sample, 0, sample.length);
		}
		DefinitionWrapper dw_bodys_host = null;
		DefinitionWrapper dw_bodys0_host = null;
		DefinitionWrapper dw_body1_host = null;
		DefinitionWrapper dw_bodys1_host = null;

		// An empty or ".DSP" code loads the request-side "I" body with the reply's body length and
		// sample.
		if ((rtncode.length() == 0) || (rtncode.startsWith(".DSP"))) {
			host_mmap_name = new StringBuilder(String.valueOf(host_trxnam))
					.append("I").toString();
			service_mmap_name = new StringBuilder(
					String.valueOf(service_trxnam)).append("I").toString();

			dw_bodys_host = loadBackMessageDefinition(host_mmap_name,
					this.rootBodyNode, new StringBuilder(
							String.valueOf(this.rootHeaderNode)).append(
					this.appOccurs).toString(), noccurs, msglen, true, sample);

			MessageDefinition[] md_bodys_host = dw_bodys_host
					.getMessageDefinitions();
			for (MessageDefinition md_body : md_bodys_host)
				amds_host.add(md_body);
			if (this.isFiltered) {
				DefinitionWrapper dw_bodys_ws = loadFrontMessageDefinition(
						service_mmap_name, host_mmap_name, this.rootBodyNode,
						new StringBuilder(String.valueOf(this.rootHeaderNode))
								.append(this.appOccurs).toString(),
						dw_bodys_host.getModifiedOccurs(), msglen, true);

				MessageDefinition[] md_bodys_ws = dw_bodys_ws
						.getMessageDefinitions();
				for (MessageDefinition md_body : md_bodys_ws)
					amds_ws.add(md_body);
			}
		} else if (rtncode.startsWith(".")) {
			host_mmap_name = new StringBuilder(String.valueOf(host_trxnam))
					.append("E").toString();
			String errcd = null;
			MessageDefinition md_err_ax_host = null;
			MessageDefinition md_err_ax_ws = null;
			// The appended "E" is the last character and the searched text ends in "0", so this is
			// true only when the transaction name itself contains "EB900000". Such a reply then
			// uses the normal R/O layout despite its dot code.
			if (host_mmap_name.indexOf("EB900000") >= 0) {
				host_mmap_name = new StringBuilder(String.valueOf(host_trxnam))
						.append("R").toString();

				dw_bodys0_host = loadBackMessageDefinition(host_mmap_name,
						this.rootBodySubNode, new StringBuilder(
								String.valueOf(this.rootHeaderNode)).append(
								this.appOccurs).toString(), noccurs, msglen,
						false, null);

				MessageDefinition[] md_bodys0_host = dw_bodys0_host
						.getMessageDefinitions();
				if ((md_bodys0_host != null) && (md_bodys0_host.length > 0)) {
					host_mmap_name = new StringBuilder(
							String.valueOf(host_trxnam)).append("O")
							.toString();

					dw_body1_host = loadBackMessageDefinition(host_mmap_name,
							this.rootBodyNode, null, 0, 0, true, null);

					MessageDefinition[] md_body1_host = dw_body1_host
							.getMessageDefinitions();
					amds_host.add(md_body1_host[0]);

					for (MessageDefinition md_body0 : md_bodys0_host)
						amds_host.add(md_body0);
				} else {
					host_mmap_name = new StringBuilder(
							String.valueOf(host_trxnam)).append("O")
							.toString();

					dw_bodys1_host = loadBackMessageDefinition(host_mmap_name,
							this.rootBodyNode, new StringBuilder(
									String.valueOf(this.rootHeaderNode))
									.append(this.appOccurs).toString(),
							noccurs, msglen, true, sample);

					MessageDefinition[] md_bodys1_host = dw_bodys1_host
							.getMessageDefinitions();
					for (MessageDefinition md_body1 : md_bodys1_host) {
						amds_host.add(md_body1);
					}
				}
				if (this.isFiltered) {
					host_mmap_name = new StringBuilder(
							String.valueOf(host_trxnam)).append("R")
							.toString();
					service_mmap_name = new StringBuilder(
							String.valueOf(service_trxnam)).append("R")
							.toString();
					DefinitionWrapper dw_bodys0_ws = loadFrontMessageDefinition(
							service_mmap_name, host_mmap_name,
							this.rootBodySubNode, new StringBuilder(
									String.valueOf(this.rootHeaderNode)).append(
									this.appOccurs).toString(),
							dw_bodys0_host.getModifiedOccurs(), msglen, false);

					MessageDefinition[] md_bodys0_ws = dw_bodys0_ws
							.getMessageDefinitions();
					if ((md_bodys0_ws != null) && (md_bodys0_ws.length > 0)) {
						host_mmap_name = new StringBuilder(
								String.valueOf(host_trxnam)).append("O")
								.toString();
						service_mmap_name = new StringBuilder(
								String.valueOf(service_trxnam)).append("O")
								.toString();

						// Unlike the other response methods, the front fixed part here loads with
						// the flag set to true.
						DefinitionWrapper dw_body1_ws = loadFrontMessageDefinition(
								service_mmap_name, host_mmap_name,
								this.rootBodyNode, null, 0, 0, true);

						MessageDefinition[] md_body1_ws = dw_body1_ws
								.getMessageDefinitions();
						amds_ws.add(md_body1_ws[0]);

						for (MessageDefinition md_body0 : md_bodys0_ws)
							amds_ws.add(md_body0);
					} else {
						host_mmap_name = new StringBuilder(
								String.valueOf(host_trxnam)).append("O")
								.toString();
						service_mmap_name = new StringBuilder(
								String.valueOf(service_trxnam)).append("O")
								.toString();
						DefinitionWrapper dw_bodys1_ws = loadFrontMessageDefinition(
								service_mmap_name, host_mmap_name,
								this.rootBodyNode,
								new StringBuilder(String.valueOf(this.rootHeaderNode))
										.append(this.appOccurs).toString(),
								dw_bodys1_host.getModifiedOccurs(), msglen, true);

						MessageDefinition[] md_bodys1_ws = dw_bodys1_ws
								.getMessageDefinitions();
						for (MessageDefinition md_body1 : md_bodys1_ws) {
							amds_ws.add(md_body1);
						}
					}
				}
			} else {
				// Same error-key derivation: the second and third characters in lower case, with a
				// failed substring leaving both definitions null.
				if (this.md_apperr_ax_host.size() > 0) {
					try {
						errcd = rtncode.substring(1, 3);
						errcd = errcd.toLowerCase();
						md_err_ax_host = this.md_apperr_ax_host
								.get(errcd);
						md_err_ax_ws = this.md_apperr_ax_ws
								.get(errcd);
					} catch (Exception ex) {
					}
				}
				// No declared-length check here: any non-null definition, specific or generic, is
				// added.
				if (md_err_ax_host != null) {
					amds_host.add(md_err_ax_host);
					if ((this.isFiltered) && (md_err_ax_ws != null))
						amds_ws.add(md_err_ax_ws);
				} else {
					if (this.md_apperr_ab_host != null)
						amds_host.add(this.md_apperr_ab_host);
					if ((this.isFiltered) && (this.md_apperr_ab_ws != null))
						amds_ws.add(this.md_apperr_ab_ws);
				}
			}
		} else {
			// A normal reply: "R" sub-node repeats if present, otherwise a whole "O" body with the
			// count, the length and the sample.
			host_mmap_name = new StringBuilder(String.valueOf(host_trxnam))
					.append("R").toString();
			dw_bodys0_host = loadBackMessageDefinition(host_mmap_name,
					this.rootBodySubNode, new StringBuilder(
							String.valueOf(this.rootHeaderNode)).append(
							this.appOccurs).toString(), noccurs, msglen, false,
					null);

			MessageDefinition[] md_bodys0_host = dw_bodys0_host
					.getMessageDefinitions();
			if ((md_bodys0_host != null) && (md_bodys0_host.length > 0)) {
				host_mmap_name = new StringBuilder(String.valueOf(host_trxnam))
						.append("O").toString();
				dw_body1_host = loadBackMessageDefinition(host_mmap_name,
						this.rootBodyNode, null, 0, 0, true, null);

				MessageDefinition[] md_body1_host = dw_body1_host
						.getMessageDefinitions();
				amds_host.add(md_body1_host[0]);

				for (MessageDefinition md_body0 : md_bodys0_host)
					amds_host.add(md_body0);
			} else {
				host_mmap_name = new StringBuilder(String.valueOf(host_trxnam))
						.append("O").toString();
				dw_bodys1_host = loadBackMessageDefinition(host_mmap_name,
						this.rootBodyNode, new StringBuilder(
								String.valueOf(this.rootHeaderNode)).append(
								this.appOccurs).toString(), noccurs, msglen,
						true, sample);

				MessageDefinition[] md_bodys1_host = dw_bodys1_host
						.getMessageDefinitions();
				for (MessageDefinition md_body1 : md_bodys1_host) {
					amds_host.add(md_body1);
				}
			}
			// The front side again re-derives "R" and "O" names and takes the host wrappers'
			// adjusted occurs counts.
			if (this.isFiltered) {
				host_mmap_name = new StringBuilder(String.valueOf(host_trxnam))
						.append("R").toString();
				service_mmap_name = new StringBuilder(
						String.valueOf(service_trxnam)).append("R").toString();
				DefinitionWrapper dw_bodys0_ws = loadFrontMessageDefinition(
						service_mmap_name, host_mmap_name, this.rootBodySubNode,
						new StringBuilder(String.valueOf(this.rootHeaderNode))
								.append(this.appOccurs).toString(),
						dw_bodys0_host.getModifiedOccurs(), msglen, false);

				MessageDefinition[] md_bodys0_ws = dw_bodys0_ws
						.getMessageDefinitions();
				if ((md_bodys0_ws != null) && (md_bodys0_ws.length > 0)) {
					host_mmap_name = new StringBuilder(
							String.valueOf(host_trxnam)).append("O").toString();
					service_mmap_name = new StringBuilder(
							String.valueOf(service_trxnam)).append("O")
							.toString();

					DefinitionWrapper dw_body1_ws = loadFrontMessageDefinition(
							service_mmap_name, host_mmap_name,
							this.rootBodyNode, null, 0, 0, true);

					MessageDefinition[] md_body1_ws = dw_body1_ws
							.getMessageDefinitions();
					amds_ws.add(md_body1_ws[0]);

					for (MessageDefinition md_body0 : md_bodys0_ws)
						amds_ws.add(md_body0);
				} else {
					host_mmap_name = new StringBuilder(
							String.valueOf(host_trxnam)).append("O").toString();
					service_mmap_name = new StringBuilder(
							String.valueOf(service_trxnam)).append("O")
							.toString();
					DefinitionWrapper dw_bodys1_ws = loadFrontMessageDefinition(
							service_mmap_name, host_mmap_name,
							this.rootBodyNode,
							new StringBuilder(String.valueOf(this.rootHeaderNode))
									.append(this.appOccurs).toString(),
							dw_bodys1_host.getModifiedOccurs(), msglen, true);

					MessageDefinition[] md_bodys1_ws = dw_bodys1_ws
							.getMessageDefinitions();
					for (MessageDefinition md_body1 : md_bodys1_ws) {
						amds_ws.add(md_body1);
					}
				}

			}

		}

		// Both sides are "Fixed" in the local code page; without filtering the output reuses the
		// host list.
		FormatDefinition fd_input = new FormatDefinition(host_mmap_name,
				"Fixed", amds_host, null, null, null, this.localCp);

		FormatDefinition fd_output = new FormatDefinition(host_mmap_name,
				"Fixed", amds_ws == null ? amds_host : amds_ws, null, null,
				null, this.localCp);

		// Tries the per-name file, then cfg_map/map_response.xml; if both fail, the transform is
		// null.
		String map_path = new StringBuilder("cfg_map/map_").append(
				host_mmap_name).append(".xml").toString();

		TransformDefinition transform_def = null;
		try {
			transform_def = this.oloader.getTransformDefinition(map_path);
		} catch (Exception ex) {
		}
		if (transform_def == null) {
			map_path = "cfg_map/map_response.xml";
			try {
				transform_def = this.oloader.getTransformDefinition(map_path);
			} catch (Exception ex) {
			}
		}
		OperationsExecution oe = new OperationsExecution(host_mmap_name,
				fd_input, fd_output, this.oloader.getParser(fd_input, data),
				transform_def, null, false, log);

		// The alias flag here controls how the values are read into the map.
		HashMap<String, String> hmapval = this.oloader.getValues(oe, alias);

		if (!sort) {
			return new TransformationLogWrapper(hmapval, fd_input, fd_output);
		}
		LinkedHashMap<String, String> hmapsort = new LinkedHashMap<String, String>();

		// Unlike getRequest, the sort order follows the host input definition, not the output.
		ArrayList<MessageDefinition> amdx = fd_input.getMessageDefinitions();
		for (MessageDefinition m : amdx) {
			ArrayList<FieldDefinition> afds = m.getFields();
			for (FieldDefinition f : afds) {
				String key = new StringBuilder(String.valueOf(m.getId()))
						.append("/").append(f.getId()).toString();
				String val = hmapval.get(key);
				if (val != null)
					hmapsort.put(key, val);
				else {
					hmapsort.put(key, null);
				}

			}

		}

		return new TransformationLogWrapper(hmapsort, fd_input, fd_output);
	}

	/**
	 * Same decision tree as getResponseWrapper, but the reply arrives as a path-keyed map, so
	 * definitions load with zero length and no sample. nofilter can turn filtering off for this
	 * call. The error text comes straight from the body error fields, with no internal-timeout or
	 * HDRCD1 check.
	 */
	public TransformationResponseWrapper getResponseWrapperHashMap(
			HashMap<String, String> hmap, boolean fhead,
			String host_transaction_name, String service_transaction_name,
			String type, String etp, boolean alias, boolean nofilter,
			String ccsid) throws Exception {
		FormatDefinition fd_input = null;
		FormatDefinition fd_output = null;

		// The map is parsed with no definitions, so each header value is read by its full path.
		HashMapParser parser = new HashMapParser(hmap, null, true);

		String rtncode = parser.getValue(new StringBuilder(
				String.valueOf(this.rootHeaderNode)).append(this.dspStatus)
				.toString());

		// A missing status becomes ".DSP9991". It then reports "Unexpected error." with code
		// "DSP9991" and selects the request-side "I" layout.
		if (rtncode == null) {
			rtncode = ".DSP9991";
		}
		String morerec = parser.getValue(new StringBuilder(
				String.valueOf(this.rootHeaderNode)).append(this.appMore)
				.toString());

		String numberRecords = parser.getValue(new StringBuilder(
				String.valueOf(this.rootHeaderNode)).append(this.appOccurs)
				.toString());
				
		String maxAllowedPerRequest = parser.getValue(new StringBuilder(
				String.valueOf(this.rootHeaderNode)).append("/__maxallowedperrequest")
				.toString());
				
		String searchkey = parser.getValue(new StringBuilder(
				String.valueOf(this.rootHeaderNode)).append(this.appKey)
				.toString());

		String softlock = parser.getValue(new StringBuilder(
				String.valueOf(this.rootHeaderNode)).append(this.appSoftkey)
				.toString());

		String respcd = parser.getValue(new StringBuilder(
				String.valueOf(this.rootHeaderNode)).append(this.appResponse)
				.toString());

		String user = parser.getValue(new StringBuilder(
				String.valueOf(this.rootHeaderNode)).append(this.appUser)
				.toString());

		String searchmethod = parser.getValue(new StringBuilder(
				String.valueOf(this.rootHeaderNode)).append(this.appMethod)
				.toString());

		String hostref = parser.getValue(new StringBuilder(
				String.valueOf(this.rootHeaderNode)).append(this.hostReference)
				.toString());

		String error = null;
		if ((rtncode.startsWith(".DSP0003"))
				|| (rtncode.startsWith(".DSP0012"))
				|| (rtncode.startsWith(".DSP9992"))
				|| (rtncode.startsWith(".DPC9992"))) {
			error = new StringBuilder("[!C!]").append("DSP0003")
					.append("[!I!]").append("[!D!]")
					.append("Transaction timeout no reply from host.")
					.append("[!F!]").toString();
		} else if (rtncode.startsWith(".DSP0002")) {
			error = new StringBuilder("[!C!]").append(rtncode.substring(1))
					.append("[!I!]").append("[!D!]")
					.append("Routing not found.").append("[!F!]").toString();
		} else if (rtncode.startsWith(".DSP")) {
			error = new StringBuilder("[!C!]").append(rtncode.substring(1))
					.append("[!I!]").append("[!D!]")
					.append("Unexpected error.").append("[!F!]").toString();
		} else if ((!rtncode.startsWith("/")) && (!rtncode.startsWith("AA")))
			try {
				error = new StringBuilder("[!C!]").append(
						parser.getValue(
								new StringBuilder(String.valueOf(this.rootBodyNode))
										.append("/ERRCDE").toString()).trim())
						.append("[!I!]")
						.append(parser.getValue(
								new StringBuilder(String.valueOf(this.rootBodyNode))
										.append("/ERRIND").toString()).trim())
						.append("[!D!]")
						.append(parser.getValue(
								new StringBuilder(String.valueOf(this.rootBodyNode))
										.append("/ERRDES").toString()).trim())
						.append("[!F!]")
						.append(parser
								.getValue(
										new StringBuilder(
												String.valueOf(this.rootBodyNode))
												.append("/ERRFLD").toString())
								.trim()).toString();
			} catch (Exception ex) {
			}
		// nofilter takes precedence; otherwise this call follows the instance's filtering setting.
		boolean isFiltered_ = false;
		if (nofilter)
			isFiltered_ = false;
		else {
			isFiltered_ = this.isFiltered;
		}
		String host_mmap_name = null;
		String service_mmap_name = null;
		String host_trxnam = null;
		String service_trxnam = null;

		if (host_transaction_name != null
				&& host_transaction_name.length() > 0) {
			host_trxnam = host_transaction_name;
		} else if (this.multipleTrcd) {
			StringBuilder sb = new StringBuilder(64);
			for (int nn = 0; nn < this.appTrcds.length; ++nn) {
				String val = parser.getValue(new StringBuilder(
						String.valueOf(this.rootHeaderNode)).append(
						this.appTrcds[nn]).toString());
				sb.append(val.trim());
			}
			host_trxnam = sb.toString();
		} else {
			host_trxnam = parser.getValue(new StringBuilder(
					String.valueOf(this.rootHeaderNode)).append(this.appTrcd)
					.toString()).trim();
		}
		if ((service_transaction_name == null)
				|| (service_transaction_name.trim().length() == 0))
			service_trxnam = host_trxnam;
		else {
			service_trxnam = service_transaction_name;
		}
		int noccurs = 1;
		String soccurs = parser.getValue(new StringBuilder(
				String.valueOf(this.rootHeaderNode)).append(this.appOccurs)
				.toString());
		if (soccurs != null)
			try {
				// Not trimmed here, so a padded count in the map keeps the default of 1.
				noccurs = Integer.parseInt(soccurs);
			} catch (Exception ex) {
			}
		if (noccurs <= 0) {
			noccurs = 1;
		}
		// Unlike the byte variant's key, this one also includes nofilter, so filtered and
		// unfiltered builds are cached apart. Both methods read and overwrite the same cache
		// fields.
		String responseKey = new StringBuilder(String.valueOf(rtncode))
				.append(host_trxnam).append(Integer.toString(noccurs))
				.append('|').append(fhead).append('|').append(type).append('|').append(etp)
				.append('|').append(alias).append('|').append(nofilter).append('|').append(ccsid)
				.toString();

		OperationsExecution oe = null;

		if ((this.isUseLastCache)
				&& ((service_transaction_name == null) || (service_transaction_name
						.trim().length() == 0))
				&& (responseKey.equals(this.lastResponseKey))) {
			oe = this.lastResponseOE.clone();
			fd_input = oe.getInputFormatDefinition();
			fd_output = oe.getOutputFormatDefinition();

			// The reused definitions get a new parser over this call's map.
			oe.setParser(this.oloader.getParser(
					oe.getInputFormatDefinition(), hmap));
		} else {
			ArrayList<MessageDefinition> amds_host = new ArrayList<MessageDefinition>();
			amds_host.add(this.md_root);
			amds_host.add(this.md_sibs_host);

			ArrayList<MessageDefinition> amds_ws = null;
			if ((isFiltered_) && (fhead)) {
				amds_ws = new ArrayList<MessageDefinition>();
				amds_ws.add(this.md_root);
				amds_ws.add(this.md_sibs_ws_out);
			} else if (isFiltered_) {
				amds_ws = new ArrayList<MessageDefinition>();
				amds_ws.add(this.md_root);
				amds_ws.add(this.md_sibs_host);
			}

			DefinitionWrapper dw_bodys_host = null;
			DefinitionWrapper dw_bodys0_host = null;
			DefinitionWrapper dw_body1_host = null;
			DefinitionWrapper dw_bodys1_host = null;

			// Loads run with zero length, no sample and the flag false, because there are no raw
			// bytes to measure.
			if ((rtncode.length() == 0) || (rtncode.startsWith(".DSP"))) {
				host_mmap_name = new StringBuilder(String.valueOf(host_trxnam))
						.append("I").toString();
				service_mmap_name = new StringBuilder(
						String.valueOf(service_trxnam)).append("I").toString();

				dw_bodys_host = loadBackMessageDefinition(host_mmap_name,
						this.rootBodyNode, new StringBuilder(
								String.valueOf(this.rootHeaderNode)).append(
								this.appOccurs).toString(), noccurs, 0, false,
						null);

				MessageDefinition[] md_bodys_host = dw_bodys_host
						.getMessageDefinitions();
				for (MessageDefinition md_body : md_bodys_host)
					amds_host.add(md_body);
				if (isFiltered_) {
					DefinitionWrapper dw_bodys_ws = loadFrontMessageDefinition(
							service_mmap_name, host_mmap_name,
							this.rootBodyNode, new StringBuilder(
									String.valueOf(this.rootHeaderNode)).append(
									this.appOccurs).toString(),
							dw_bodys_host.getModifiedOccurs(), 0, false);

					MessageDefinition[] md_bodys_ws = dw_bodys_ws
							.getMessageDefinitions();
					for (MessageDefinition md_body : md_bodys_ws)
						amds_ws.add(md_body);
				}
			} else if ((rtncode.startsWith("."))
					&& (!rtncode.startsWith(".DPC"))) {
				host_mmap_name = new StringBuilder(String.valueOf(host_trxnam))
						.append("E").toString();
				String errcd = null;
				MessageDefinition md_err_ax_host = null;
				MessageDefinition md_err_ax_ws = null;
				if (this.md_apperr_ax_host.size() > 0) {
					try {
						errcd = rtncode.substring(1, 3);
						errcd = errcd.toLowerCase();
						md_err_ax_host = this.md_apperr_ax_host
								.get(errcd);
						md_err_ax_ws = this.md_apperr_ax_ws
								.get(errcd);
					} catch (Exception ex) {
					}
				}
				// The code-specific error definition needs a positive declared length; otherwise
				// the generic error definitions are used, each checked for null and length.
				if ((md_err_ax_host != null)
						&& (md_err_ax_host.getDeclaredLength() > 0)) {
					amds_host.add(md_err_ax_host);
					if ((isFiltered_)
							&& (md_err_ax_ws != null)
							&& (md_err_ax_ws.getDeclaredLength() > 0))
						amds_ws.add(md_err_ax_ws);
				} else {
					if ((this.md_apperr_ab_host != null)
							&& (this.md_apperr_ab_host.getDeclaredLength() > 0))
						amds_host.add(this.md_apperr_ab_host);
					if ((isFiltered_)
							&& (this.md_apperr_ab_ws != null)
							&& (this.md_apperr_ab_ws.getDeclaredLength() > 0))
						amds_ws.add(this.md_apperr_ab_ws);
				}
			} else {
				host_mmap_name = new StringBuilder(String.valueOf(host_trxnam))
						.append("R").toString();

				dw_bodys0_host = loadBackMessageDefinition(host_mmap_name,
						this.rootBodySubNode, new StringBuilder(
								String.valueOf(this.rootHeaderNode)).append(
								this.appOccurs).toString(), noccurs, 0, false,
						null);

				MessageDefinition[] md_bodys0_host = dw_bodys0_host
						.getMessageDefinitions();
				if ((md_bodys0_host != null) && (md_bodys0_host.length > 0)) {
					host_mmap_name = new StringBuilder(
							String.valueOf(host_trxnam)).append("O")
							.toString();

					dw_body1_host = loadBackMessageDefinition(host_mmap_name,
							this.rootBodyNode, null, 0, 0, true, null);

					MessageDefinition[] md_body1_host = dw_body1_host
							.getMessageDefinitions();
					amds_host.add(md_body1_host[0]);

					for (MessageDefinition md_body0 : md_bodys0_host)
						amds_host.add(md_body0);
				} else {
					host_mmap_name = new StringBuilder(
							String.valueOf(host_trxnam)).append("O")
							.toString();

					dw_bodys1_host = loadBackMessageDefinition(host_mmap_name,
							this.rootBodyNode, new StringBuilder(
									String.valueOf(this.rootHeaderNode))
									.append(this.appOccurs).toString(),
							noccurs, 0, false, null);

					MessageDefinition[] md_bodys1_host = dw_bodys1_host
							.getMessageDefinitions();
					for (MessageDefinition md_body1 : md_bodys1_host) {
						amds_host.add(md_body1);
					}
				}
				if (isFiltered_) {
					host_mmap_name = new StringBuilder(
							String.valueOf(host_trxnam)).append("R")
							.toString();
					service_mmap_name = new StringBuilder(
							String.valueOf(service_trxnam)).append("R")
							.toString();
					DefinitionWrapper dw_bodys0_ws = loadFrontMessageDefinition(
							service_mmap_name, host_mmap_name,
							this.rootBodySubNode, new StringBuilder(
									String.valueOf(this.rootHeaderNode)).append(
									this.appOccurs).toString(),
							dw_bodys0_host.getModifiedOccurs(), 0, false);

					MessageDefinition[] md_bodys0_ws = dw_bodys0_ws
							.getMessageDefinitions();
					if ((md_bodys0_ws != null) && (md_bodys0_ws.length > 0)) {
						host_mmap_name = new StringBuilder(
								String.valueOf(host_trxnam)).append("O")
								.toString();
						service_mmap_name = new StringBuilder(
								String.valueOf(service_trxnam)).append("O")
								.toString();

						DefinitionWrapper dw_body1_ws = loadFrontMessageDefinition(
								service_mmap_name, host_mmap_name,
								this.rootBodyNode, null, 0, 0, false);

						MessageDefinition[] md_body1_ws = dw_body1_ws
								.getMessageDefinitions();
						amds_ws.add(md_body1_ws[0]);

						for (MessageDefinition md_body0 : md_bodys0_ws)
							amds_ws.add(md_body0);
					} else {
						host_mmap_name = new StringBuilder(
								String.valueOf(host_trxnam)).append("O")
								.toString();
						service_mmap_name = new StringBuilder(
								String.valueOf(service_trxnam)).append("O")
								.toString();
						DefinitionWrapper dw_bodys1_ws = loadFrontMessageDefinition(
								service_mmap_name, host_mmap_name,
								this.rootBodyNode,
								new StringBuilder(String.valueOf(this.rootHeaderNode))
										.append(this.appOccurs).toString(),
								dw_bodys1_host.getModifiedOccurs(), 0, false);

						MessageDefinition[] md_bodys1_ws = dw_bodys1_ws
								.getMessageDefinitions();
						for (MessageDefinition md_body1 : md_bodys1_ws) {
							amds_ws.add(md_body1);
						}
					}

				}

			}

			// The input code page is always "UTF-8" here, not the local code page.
			fd_input = new FormatDefinition(host_mmap_name, "HashMap",
					amds_host, null, null, null, "UTF-8");

			// Dot codes with etp "view" or "page" again get the combined normal body plus generic
			// error output, named "<trx>E".
			if ((etp != null)
					&& (rtncode.startsWith("."))
					&& ((etp.equalsIgnoreCase("view")) || (etp
							.equalsIgnoreCase("page")))) {
				ArrayList<MessageDefinition> amds_host_err = new ArrayList<MessageDefinition>();
				amds_host_err.add(this.md_root);
				amds_host_err.add(this.md_sibs_host);

				ArrayList<MessageDefinition> amds_ws_err = null;
				if ((isFiltered_) && (fhead)) {
					amds_ws_err = new ArrayList<MessageDefinition>();
					amds_ws_err.add(this.md_root);
					amds_ws_err.add(this.md_sibs_ws_out);
				} else if (isFiltered_) {
					amds_ws_err = new ArrayList<MessageDefinition>();
					amds_ws_err.add(this.md_root);
					amds_ws_err.add(this.md_sibs_host);
				}

				host_mmap_name = new StringBuilder(String.valueOf(host_trxnam))
						.append("R").toString();

				dw_bodys0_host = loadBackMessageDefinition(host_mmap_name,
						this.rootBodySubNode, new StringBuilder(
								String.valueOf(this.rootHeaderNode)).append(
								this.appOccurs).toString(), noccurs, 0, false,
						null);

				MessageDefinition[] md_bodys0_host = dw_bodys0_host
						.getMessageDefinitions();
				if ((md_bodys0_host != null) && (md_bodys0_host.length > 0)) {
					host_mmap_name = new StringBuilder(
							String.valueOf(host_trxnam)).append("O")
							.toString();

					dw_body1_host = loadBackMessageDefinition(host_mmap_name,
							this.rootBodyNode, null, 0, 0, true, null);

					MessageDefinition[] md_body1_host = dw_body1_host
							.getMessageDefinitions();
					amds_host_err.add(md_body1_host[0]);

					for (MessageDefinition md_body0 : md_bodys0_host)
						amds_host_err.add(md_body0);
				} else {
					host_mmap_name = new StringBuilder(
							String.valueOf(host_trxnam)).append("O")
							.toString();

					dw_bodys1_host = loadBackMessageDefinition(host_mmap_name,
							this.rootBodyNode, new StringBuilder(
									String.valueOf(this.rootHeaderNode))
									.append(this.appOccurs).toString(),
							noccurs, 0, false, null);

					MessageDefinition[] md_bodys1_host = dw_bodys1_host
							.getMessageDefinitions();
					for (MessageDefinition md_body1 : md_bodys1_host) {
						amds_host_err.add(md_body1);
					}
				}
				if (isFiltered_) {
					host_mmap_name = new StringBuilder(
							String.valueOf(host_trxnam)).append("R")
							.toString();
					service_mmap_name = new StringBuilder(
							String.valueOf(service_trxnam)).append("R")
							.toString();
					DefinitionWrapper dw_bodys0_ws = loadFrontMessageDefinition(
							service_mmap_name, host_mmap_name,
							this.rootBodySubNode, new StringBuilder(
									String.valueOf(this.rootHeaderNode)).append(
									this.appOccurs).toString(),
							dw_bodys0_host.getModifiedOccurs(), 0, false);

					MessageDefinition[] md_bodys0_ws = dw_bodys0_ws
							.getMessageDefinitions();
					if ((md_bodys0_ws != null) && (md_bodys0_ws.length > 0)) {
						host_mmap_name = new StringBuilder(
								String.valueOf(host_trxnam)).append("O")
								.toString();
						service_mmap_name = new StringBuilder(
								String.valueOf(service_trxnam)).append("O")
								.toString();

						DefinitionWrapper dw_body1_ws = loadFrontMessageDefinition(
								service_mmap_name, host_mmap_name,
								this.rootBodyNode, null, 0, 0, false);

						MessageDefinition[] md_body1_ws = dw_body1_ws
								.getMessageDefinitions();
						amds_ws_err.add(md_body1_ws[0]);

						for (MessageDefinition md_body0 : md_bodys0_ws)
							amds_ws_err.add(md_body0);
					} else {
						host_mmap_name = new StringBuilder(
								String.valueOf(host_trxnam)).append("O")
								.toString();
						service_mmap_name = new StringBuilder(
								String.valueOf(service_trxnam)).append("O")
								.toString();
						DefinitionWrapper dw_bodys1_ws = loadFrontMessageDefinition(
								service_mmap_name, host_mmap_name,
								this.rootBodyNode,
								new StringBuilder(String.valueOf(this.rootHeaderNode))
										.append(this.appOccurs).toString(),
								dw_bodys1_host.getModifiedOccurs(), 0, false);

						MessageDefinition[] md_bodys1_ws = dw_bodys1_ws
								.getMessageDefinitions();
						for (MessageDefinition md_body1 : md_bodys1_ws) {
							amds_ws_err.add(md_body1);
						}
					}

				}

				host_mmap_name = new StringBuilder(String.valueOf(host_trxnam))
						.append("E").toString();
				if ((this.md_apperr_ab_host != null)
						&& (this.md_apperr_ab_host.getDeclaredLength() > 0))
					amds_host_err.add(this.md_apperr_ab_host);
				if ((isFiltered_)
						&& (this.md_apperr_ab_ws != null)
						&& (this.md_apperr_ab_ws.getDeclaredLength() > 0))
					amds_ws_err.add(this.md_apperr_ab_ws);
				// A null ccsid defaults to "UTF-8" for the output.
				fd_output = new FormatDefinition(host_mmap_name, type,
						amds_ws_err == null ? amds_host_err : amds_ws_err,
						null, null, null, ccsid != null ? ccsid : "UTF-8");
			} else {
				fd_output = new FormatDefinition(host_mmap_name, type,
						amds_ws == null ? amds_host : amds_ws, null, null,
						null, ccsid != null ? ccsid : "UTF-8");
			}

			// Per-name response map first, then cfg_map/map_response.xml, then null.
			String map_path = new StringBuilder("cfg_map/map_").append(
					host_mmap_name).append(".xml").toString();

			TransformDefinition transform_def = null;
			try {
				transform_def = this.oloader
						.getTransformDefinition(map_path);
			} catch (Exception ex) {
			}
			if (transform_def == null) {
				map_path = "cfg_map/map_response.xml";
				try {
					transform_def = this.oloader
							.getTransformDefinition(map_path);
				} catch (Exception ex) {
				}
			}
			// Extra view or page definitions and buffers are added only for dataset or recordset
			// output, as in the byte variant.
			Buffer extras = null;
			if ((etp != null)
					&& (etp.equalsIgnoreCase("view"))
					&& ((fd_output.getType().equalsIgnoreCase("dataset")) || (fd_output
							.getType().equalsIgnoreCase("recordset")))) {
				fd_output.addMessageDefinition(getViewDefinition());
				extras = addViewBuffer(oe);
			} else if ((etp != null)
					&& (etp.equalsIgnoreCase("page"))
					&& ((fd_output.getType().equalsIgnoreCase("dataset")) || (fd_output
							.getType().equalsIgnoreCase("recordset")))) {
				fd_output.addMessageDefinition(getPageDefinition());
				extras = addPageBuffer(oe);
			}
			// The cache is refreshed only when the execution is rebuilt.
			oe = new OperationsExecution(host_mmap_name, fd_input, fd_output,
					this.oloader.getParser(fd_input, hmap), transform_def,
					extras, false, false);

			this.lastResponseOE = oe;
			this.lastResponseKey = responseKey;
		}

		// More records is true only for a "Y" value in any case; header values are returned as
		// read, with the substituted return code when the status was missing.
		return new TransformationResponseWrapper(this.oloader.getBytes(oe,
				alias), type, (morerec != null)
				&& (morerec.equalsIgnoreCase("Y")), respcd, user,
				numberRecords, maxAllowedPerRequest, searchkey, softlock, searchmethod,
				hostref, rtncode, error, noccurs, fd_input, fd_output);
	}


}
