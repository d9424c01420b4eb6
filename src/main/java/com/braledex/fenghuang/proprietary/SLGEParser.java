/*
 * Turns a raw fixed-length host reply into converted output in two ways: getResponseWrapper
 * returns converted bytes with header metadata and an error text, and getResponse returns field
 * values as a map. Both read the reply header through the base class's header layout and settle on
 * a transaction name. They then pick a body layout family from the status code by suffix "I", "E",
 * "R" or "O", building a host layout list and, when filtering is on, a parallel front list. These
 * become the input and output FormatDefinitions, a transform map is found by name with fallbacks,
 * and an OperationsExecution runs them. getResponseWrapper also keeps its last execution in
 * inherited fields and reuses it when the cache key matches.
 */
package com.braledex.fenghuang.proprietary;

import com.braledex.crossroads.phoenix.core.Buffer;
import com.braledex.crossroads.phoenix.core.OperationsExecution;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.TransformDefinition;
import com.braledex.crossroads.phoenix.parser.FixedLengthParser;
import com.braledex.fenghuang.core.DefinitionWrapper;
import com.braledex.fenghuang.core.TransformationResponseWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The layouts, node paths, flags, loader and cache fields used below are not declared in this
 * class, so they all come from SLMBASEParser.
 */
public class SLGEParser extends SLMBASEParser {

	/**
	 * The constructor only forwards its configuration to the base constructor, which sets up the
	 * state that both response methods read.
	 */
	public SLGEParser(String path, String dftAppCode, boolean forbidalias,
			String rootNode, String headerNode, String bodyNode,
			String bodySubNode, String dspSrc, String dspDst,
			String dspStatus, String appOccurs, String appTrcd, String appMore,
			String appKey, String appUser, String appMethod,
			String appSoftkey, String appResponse, String appReference,
			String hostReference, String localCp, String customCode)
			throws Exception {
		super(path, dftAppCode, forbidalias, rootNode, headerNode, bodyNode, bodySubNode,
				dspSrc, dspDst, dspStatus, appOccurs, appTrcd, appMore, appKey, appUser, appMethod, appSoftkey,
				appResponse, hostReference, localCp, customCode);
	}



	
	/**
	 * Parses a reply and returns it converted to the requested type. The output also carries the
	 * more-records flag, response code, user, record count, search key, soft key, search method,
	 * error text, occurrence count and both format definitions. fhead picks which header goes into
	 * the filtered output. etp set to "view" or "page" adds the matching extra definition and
	 * buffer.
	 */
	public TransformationResponseWrapper getResponseWrapper( byte[] data,
			boolean fhead, String host_transaction_name, String service_transaction_name,String output_transaction_name,String type,String etp,boolean alias)
			throws Exception {
		
    	FormatDefinition fd_input = null;
    	FormatDefinition fd_output = null;

		// This first parser uses only the shared header layout, so the header fields can be read
		// before any body layout is known.
		FixedLengthParser parser = new FixedLengthParser(data, fd_sibs_out);
		
		// The status code is trimmed, so a code padded with blanks still matches the prefix tests
		// below. An all-blank status becomes empty and takes the "I" layout path.
		String rtncode = parser.getValue(rootHeaderNode + dspStatus).trim();
		
		// These header values go into the result unchanged. Only morerec is interpreted, as true
		// when it equals "Y" in any case.
		String morerec = parser.getValue(rootHeaderNode + appMore);
		String numberRecords = parser.getValue(rootHeaderNode + appOccurs);
		String searchkey = parser.getValue(rootHeaderNode + appKey);
		String softlock = parser.getValue(rootHeaderNode + appSoftkey);
		String respcd = parser.getValue(rootHeaderNode + appResponse);
		String user = parser.getValue(rootHeaderNode + appUser);
		String searchmethod = parser.getValue(rootHeaderNode + appMethod);


		
		// The error text stays empty unless the status matches one of the branches below. Each
		// filled text puts the code, indicator, description and field after the markers "[!C!]",
		// "[!I!]", "[!D!]" and "[!F!]".
		String error = "";			

		if ( rtncode.startsWith(".DSP0003") ) {
			 error = "[!C!]" + "DSP0003" + "[!I!]" + "[!D!]" + "Transaction timeout no reply from host." + "[!F!]";
		}else if ( rtncode.startsWith(".DSP0002") ) {
			 // substring(1) drops the leading dot, so ".DSP0002" yields the code "DSP0002".
			 error = "[!C!]" + rtncode.substring(1) + "[!I!]" + "[!D!]" + "Routing not found." + "[!F!]";
		}else if ( rtncode.startsWith(".DSP") ) {
			 error = "[!C!]" + rtncode.substring(1) + "[!I!]" + "[!D!]" + "Unexpected error." + "[!F!]";
		}else if ( !rtncode.startsWith("/AA") ) {
			try {
				// Reassigning parser means the transaction-code fields below are read through the
				// error layout when this branch ran. Any failure to read the error fields is
				// swallowed, and the error text then stays empty.
				parser = new FixedLengthParser(data, fd_sibs_out_ab_err);
				String er = parser.getValue(rootBodyNode + "/ERRCDE").trim();
				String es = parser.getValue(rootBodyNode + "/ERRIND").trim();
				String ed = parser.getValue(rootBodyNode + "/ERRDES").trim();
				String ef = parser.getValue(rootBodyNode + "/ERRFLD").trim();		
				error = "[!C!]"+er+"[!I!]"+es+"[!D!]"+ed+"[!F!]"+ef;
			}catch(Exception e) {}
		}
		
        String host_mmap_name = null;
        String service_mmap_name = null;
        String host_trxnam = null;
        String service_trxnam = null;        

        String output_mmap_name = null;
        String output_trxnam = null;
        

        
        
        
        // A caller-supplied host name wins. Otherwise the name is read from the header, either as
        // one field or as several fields joined.
        if ( host_transaction_name!=null && host_transaction_name.length()>0) {
        	host_trxnam = host_transaction_name;
        }else {
        	if ( multipleTrcd) {
        		// With several code fields, each value is trimmed and joined with no separator, so
        		// the parts "AB" and "12" give "AB12".
        		StringBuilder sb = new StringBuilder(64);
        		for ( int nn=0; nn<appTrcds.length;nn++) {
        			String val = parser.getValue(rootHeaderNode + appTrcds[nn]);
        			sb.append(val.trim());
        		}
        		host_trxnam = sb.toString();
        	}else {
        		host_trxnam = parser.getValue(rootHeaderNode + appTrcd).trim();
        	}        	
        }
        
        // The service name defaults to the host name. The front layouts are then loaded under the
        // same base name as the host ones.
        if (service_transaction_name!=null && service_transaction_name.trim().length()!=0 ) {
        	service_trxnam = service_transaction_name;
        }else {
        	service_trxnam = host_trxnam;
        }
        
        output_trxnam = output_transaction_name;

        // Starts at 1, so a missing or unparsable count such as "abc" leaves one occurrence.
        int noccurs = 1;
        String soccurs = parser.getValue(rootHeaderNode + appOccurs);
        if ( soccurs!=null) {
	        try {
	        	// A padded count such as " 5" is trimmed first. Zero or negative counts are forced
	        	// to 1 below.
	        	noccurs = Integer.parseInt(soccurs.trim());
	        }catch(Exception e) {}
        }
        if ( noccurs<=0)
        	noccurs = 1;
        
        // Cache key built by plain concatenation of the return code, transaction, occurrences and
        // the arguments the layout depends on, e.g. "/AAABC13|true|null|XML|null|false".
        String responseKey = rtncode+host_trxnam+Integer.toString(noccurs)+"|"+fhead+"|"+output_transaction_name+"|"+type+"|"+etp+"|"+alias;
        
        OperationsExecution oe = null;      
        
        
        // Reuse applies only when no service name is passed, because the key does not hold the
        // service name. A different service name could select a different front layout.
        if (isUseLastCache && (service_transaction_name==null || service_transaction_name.trim().length()==0) && responseKey.equals(lastResponseKey) ) {
        	
        	
    		// The cached execution is cloned and then given a parser over the current bytes. The
    		// layouts are reused without rebuilding, but each call still reads its own data.
    		oe = lastResponseOE.clone();
    		fd_input = oe.getInputFormatDefinition();
    		fd_output = oe.getOutputFormatDefinition();
    		oe.setParser(oloader.getParser(oe.getInputFormatDefinition(), data));
    				
        	
        	
        	
        	
        }else {       
        	        	
	        
	        // Every host layout list starts with the root definition and the host header, and body
	        // definitions are appended after them in the order they must be read.
	        ArrayList<MessageDefinition> amds_host = new ArrayList<>();
	        amds_host.add(md_root);
	        amds_host.add(md_sibs_host);    
	        
	        // The front list exists only when filtering is on. With fhead it carries the front
	        // header instead of the host header, and when filtering is off it stays null and the
	        // host list serves as output.
	        ArrayList<MessageDefinition> amds_ws= null;
	        if ( isFiltered && fhead) {
	        	amds_ws = new ArrayList<>();
	        	amds_ws.add(md_root);
		        amds_ws.add(md_sibs_ws_out);
		        
	        }else if ( isFiltered) {
	        	amds_ws = new ArrayList<>();
	        	amds_ws.add(md_root);
	        	amds_ws.add(md_sibs_host);
	        }
	        
	        
	        // msglen is the byte count after the host header. For a 300-byte reply with a 100-byte
	        // header it is 200, and sample then holds those 200 bytes for the layout loaders. When
	        // the reply is no longer than the header, sample stays null.
	        int msglen = data.length - md_sibs_host.getDeclaredLength();
	        byte[] sample = null;
	        if ( msglen>0) {
	        	sample = new byte[msglen];
	        	System.arraycopy(data, md_sibs_host.getDeclaredLength(), sample, 0, sample.length);
	        }
	        
	        
	        DefinitionWrapper dw_bodys_host = null;
	        DefinitionWrapper dw_bodys0_host = null;
	        DefinitionWrapper dw_body1_host = null;
	        DefinitionWrapper dw_bodys1_host = null;
	        DefinitionWrapper dw_output = null;


			// Three layout families depend on the status: empty or ".DSP" loads the "I" body, any
			// other dot code loads the "E" error definitions, and anything else loads the "R"/"O"
			// bodies.
			if ( rtncode.length()==0 || rtncode.startsWith(".DSP")) {
						
				host_mmap_name = host_trxnam + "I";
				service_mmap_name = service_trxnam + "I";					
				// The occurs path and noccurs let the loader repeat the body. getModifiedOccurs
				// then passes the count it settled on to the front loader, so both lists repeat
				// the same number of times.
				dw_bodys_host = loadBackMessageDefinition(host_mmap_name, rootBodyNode, rootHeaderNode + appOccurs,noccurs,msglen,true,sample);
				MessageDefinition[] md_bodys_host = dw_bodys_host.getMessageDefinitions(); 				
				for(MessageDefinition md_body: md_bodys_host) {
					amds_host.add(md_body);
				}			
				

				
				if ( isFiltered) {
					DefinitionWrapper dw_bodys_ws = loadFrontMessageDefinition(service_mmap_name, host_mmap_name, rootBodyNode, rootHeaderNode + appOccurs, dw_bodys_host.getModifiedOccurs(),msglen,true);
					MessageDefinition[] md_bodys_ws = dw_bodys_ws.getMessageDefinitions(); 				
					for(MessageDefinition md_body: md_bodys_ws) {
						amds_ws.add(md_body);
					}					
				}
							
				
			}else if ( rtncode.startsWith(".")) {
				host_mmap_name = host_trxnam + "E";

				
				
				String errcd = null;
				MessageDefinition md_err_ax_host = null;
				MessageDefinition md_err_ax_ws = null;
				
				// The per-code error map is tried only when it is not empty. The key is the two
				// characters after the dot, lowercased, so ".AB123" looks up "ab". A status
				// shorter than three characters makes substring throw, the exception is caught,
				// and the generic error layout is used.
				if(md_apperr_ax_host.size()>0) {
					try {
						errcd = rtncode.substring(1,3);
						errcd = errcd.toLowerCase();
						md_err_ax_host = md_apperr_ax_host.get(errcd);
						md_err_ax_ws = md_apperr_ax_ws.get(errcd);
						
					}catch(Exception e) {}
				}
				// The generic error definition is used when no per-code definition is found or its
				// declared length is zero. Each generic definition is added only if it exists and
				// has a positive length.
				if ( md_err_ax_host==null || md_err_ax_host.getDeclaredLength()<=0) {					
					if (md_apperr_ab_host!=null && md_apperr_ab_host.getDeclaredLength()>0) {
						amds_host.add(md_apperr_ab_host);
					}
					
					if ( isFiltered ) {
						if (md_apperr_ab_ws!=null && md_apperr_ab_ws.getDeclaredLength()>0) {
							amds_ws.add(md_apperr_ab_ws);
						}
					}
				}else {
					
					amds_host.add(md_err_ax_host);
					
					if ( isFiltered ) {
						if ( md_err_ax_ws!=null && md_err_ax_ws.getDeclaredLength()>0) {
							amds_ws.add(md_err_ax_ws);
						}
					}
				}
				
				
				
			}else {
			
				// The "R" body is tried first under the sub-node path without a sample. An empty
				// result means the reply has no repeated part and the whole body is read through
				// the "O" layout.
				host_mmap_name = host_trxnam + "R";					
				dw_bodys0_host = loadBackMessageDefinition(host_mmap_name, rootBodySubNode, rootHeaderNode + appOccurs,noccurs,msglen,false,null);
				MessageDefinition[] md_bodys0_host = dw_bodys0_host.getMessageDefinitions();
				
				

				if ( md_bodys0_host==null || md_bodys0_host.length<=0) {
					host_mmap_name = host_trxnam + "O";				
					dw_bodys1_host = loadBackMessageDefinition(host_mmap_name, rootBodyNode, rootHeaderNode + appOccurs,noccurs,msglen,true,sample);
					MessageDefinition[] md_bodys1_host = dw_bodys1_host.getMessageDefinitions();
					
					for(MessageDefinition md_body: md_bodys1_host) {
						amds_host.add(md_body);
					}
				}else {	
					
					// When "R" definitions exist, "O" is loaded once with no occurs path and only
					// its first definition is added. It is placed before the "R" definitions
					// because that is the order in which the bytes are read.
					host_mmap_name = host_trxnam + "O";				
					dw_body1_host = loadBackMessageDefinition(host_mmap_name, rootBodyNode, null,0,0,true,null);
					MessageDefinition[] md_body1_host = dw_body1_host.getMessageDefinitions();
					
					amds_host.add(md_body1_host[0]);
					
					
					for(MessageDefinition md_body0: md_bodys0_host) {
						amds_host.add(md_body0);
					}
				}
				
				
			
				
				
				if ( isFiltered) {
					// The names are set back to "R" here because the host block above always left
					// host_mmap_name at "O". Every path through this block ends with host_mmap_name at
					// the "O" name, which then names fd_input and drives the map lookup.
					host_mmap_name = host_trxnam + "R";					
					service_mmap_name = service_trxnam + "R";					
					DefinitionWrapper dw_bodys0_ws = loadFrontMessageDefinition(service_mmap_name, host_mmap_name, rootBodySubNode, rootHeaderNode + appOccurs, dw_bodys0_host.getModifiedOccurs(),msglen,false);
					MessageDefinition[] md_bodys0_ws = dw_bodys0_ws.getMessageDefinitions();
					
					if ( md_bodys0_ws==null || md_bodys0_ws.length<=0) {
						host_mmap_name = host_trxnam + "O";			
						service_mmap_name = service_trxnam + "O";				
						DefinitionWrapper dw_bodys1_ws = loadFrontMessageDefinition(service_mmap_name, host_mmap_name, rootBodyNode, rootHeaderNode + appOccurs, dw_bodys1_host.getModifiedOccurs(),msglen,false);
						MessageDefinition[] md_bodys1_ws = dw_bodys1_ws.getMessageDefinitions();
						
						for(MessageDefinition md_body: md_bodys1_ws) {
							amds_ws.add(md_body);
						}
					}else {	
						
						host_mmap_name = host_trxnam + "O";				
						service_mmap_name = service_trxnam + "O";	
						DefinitionWrapper dw_body1_ws = loadFrontMessageDefinition(service_mmap_name, host_mmap_name, rootBodyNode, null,0,0,false);
						MessageDefinition[] md_body1_ws = dw_body1_ws.getMessageDefinitions();
						
						amds_ws.add(md_body1_ws[0]);
						
						for(MessageDefinition md_body0: md_bodys0_ws) {
							amds_ws.add(md_body0);
						}
					}
					

				}
			}
			// The input layout is always "Fixed" in the local code page and takes the current
			// host_mmap_name, which is the last suffix chosen above.
			fd_input = new FormatDefinition(host_mmap_name, "Fixed",amds_host,null,null,null,localCp);


			// A named output transaction replaces the reply-derived output with its own "O"
			// layout. The map lookup below then tries that name first.
			if ( output_transaction_name!=null && output_transaction_name.trim().length() > 0) {
				ArrayList<MessageDefinition> amds_output = new ArrayList<>();
				output_mmap_name = output_trxnam + "O";
			
				dw_output = loadBackMessageDefinition(output_mmap_name, null, null,0,0,false,null);
				MessageDefinition[] md_outputs = dw_output.getMessageDefinitions();
			
				for(MessageDefinition md_output: md_outputs) {
					amds_output.add(md_output);
				}
				fd_output = new FormatDefinition(output_mmap_name, type,amds_output,null,null,null,"UTF-8");
			
							
			}else if (  etp !=null && rtncode.startsWith(".") && ( etp.equalsIgnoreCase("view") || etp.equalsIgnoreCase("page")) ) {
				
				// For view or page requests on a dot status, a separate output list is built. It
				// holds the normal "R"/"O" body layouts followed by the generic error definition,
				// so the output can carry both the body fields and the error fields.
				ArrayList<MessageDefinition> amds_host_err = new ArrayList<>();
				amds_host_err.add(md_root);		        
				amds_host_err.add(md_sibs_host);


				ArrayList<MessageDefinition> amds_ws_err= null;
		        if ( isFiltered && fhead) {
		        	amds_ws_err = new ArrayList<>();
		        	amds_ws_err.add(md_root);			        
		        	amds_ws_err.add(md_sibs_ws_out);		        	
		        }else if ( isFiltered) {
		        	amds_ws_err = new ArrayList<>();
		        	amds_ws_err.add(md_root);
		        	amds_ws_err.add(md_sibs_host);
		        }
	        
		        
		        // This rebuild repeats the non-error branch above, but appends to the new lists so
		        // that amds_host, which holds the error layout, stays the input.
		        host_mmap_name = host_trxnam + "R";	
		        
				dw_bodys0_host = loadBackMessageDefinition(host_mmap_name, rootBodySubNode, rootHeaderNode + appOccurs,noccurs,msglen,false,null);
				MessageDefinition[] md_bodys0_host = dw_bodys0_host.getMessageDefinitions();
				
				

				if ( md_bodys0_host==null || md_bodys0_host.length<=0) {
					host_mmap_name = host_trxnam + "O";				
					dw_bodys1_host = loadBackMessageDefinition(host_mmap_name, rootBodyNode, rootHeaderNode + appOccurs,noccurs,msglen,true,sample);
					MessageDefinition[] md_bodys1_host = dw_bodys1_host.getMessageDefinitions();
					
					for(MessageDefinition md_body: md_bodys1_host) {
						amds_host_err.add(md_body);
					}
				}else {	
					
					host_mmap_name = host_trxnam + "O";				
					dw_body1_host = loadBackMessageDefinition(host_mmap_name, rootBodyNode, null,0,0,true,null);
					MessageDefinition[] md_body1_host = dw_body1_host.getMessageDefinitions();
					
					amds_host_err.add(md_body1_host[0]);
					
					
					for(MessageDefinition md_body0: md_bodys0_host) {
						amds_host_err.add(md_body0);
					}
				}
				
			
				
				
				if ( isFiltered) {
					host_mmap_name = host_trxnam + "R";					
					service_mmap_name = service_trxnam + "R";					
					DefinitionWrapper dw_bodys0_ws = loadFrontMessageDefinition(service_mmap_name, host_mmap_name, rootBodySubNode, rootHeaderNode + appOccurs, dw_bodys0_host.getModifiedOccurs(),msglen,false);
					MessageDefinition[] md_bodys0_ws = dw_bodys0_ws.getMessageDefinitions();
					
					if ( md_bodys0_ws==null || md_bodys0_ws.length<=0) {
						host_mmap_name = host_trxnam + "O";			
						service_mmap_name = service_trxnam + "O";				
						DefinitionWrapper dw_bodys1_ws = loadFrontMessageDefinition(service_mmap_name, host_mmap_name, rootBodyNode, rootHeaderNode + appOccurs, dw_bodys1_host.getModifiedOccurs(),msglen,false);
						MessageDefinition[] md_bodys1_ws = dw_bodys1_ws.getMessageDefinitions();
						
						for(MessageDefinition md_body: md_bodys1_ws) {
							amds_ws_err.add(md_body);
						}
					}else {	
						
						host_mmap_name = host_trxnam + "O";				
						service_mmap_name = service_trxnam + "O";	
						DefinitionWrapper dw_body1_ws = loadFrontMessageDefinition(service_mmap_name, host_mmap_name, rootBodyNode, null,0,0,false);
						MessageDefinition[] md_body1_ws = dw_body1_ws.getMessageDefinitions();
						
						amds_ws_err.add(md_body1_ws[0]);
						
						for(MessageDefinition md_body0: md_bodys0_ws) {
							amds_ws_err.add(md_body0);
						}
					}
					

				}
			        
					
			
				// The output format is named with the "E" suffix, while fd_input keeps the name
				// chosen in the error branch.
				host_mmap_name = host_trxnam + "E";
				
				if (md_apperr_ab_host!=null && md_apperr_ab_host.getDeclaredLength()>0) {
					amds_host_err.add(md_apperr_ab_host);
				}
				
				if ( isFiltered ) {
					if (md_apperr_ab_ws!=null && md_apperr_ab_ws.getDeclaredLength()>0) {
						amds_ws_err.add(md_apperr_ab_ws);
					}
				}
				fd_output = new FormatDefinition(host_mmap_name, type,( amds_ws_err==null ? amds_host_err : amds_ws_err),null,null,null,"UTF-8");
			}else {
				// The output takes the front list when filtering built one and otherwise reuses
				// the host list, converted to the requested type in UTF-8.
				fd_output = new FormatDefinition(host_mmap_name, type, ( amds_ws==null ? amds_host : amds_ws),null,null,null,"UTF-8");
			}
			
			

			TransformDefinition transform_def = null;
			
			// The transform map is searched in order: the output-transaction map, then the map for
			// host_mmap_name, then the shared response map. Load failures are swallowed, so
			// transform_def can still be null after all three.
			String map_path = null;
			if ( output_mmap_name!=null ) {
				map_path = "cfg_map/map_"+output_mmap_name+".xml";
				try {
					transform_def = oloader.getTransformDefinition(map_path);
				}catch(Exception e) {}			
			}		
			if ( transform_def == null ) {
				map_path = "cfg_map/map_"+host_mmap_name+".xml";
				try {
					transform_def = oloader.getTransformDefinition(map_path);
				}catch(Exception e) {}			
			}
			
			if ( transform_def == null ) {
				map_path = "cfg_map/map_response.xml";
				try {
					transform_def = oloader.getTransformDefinition(map_path);
				}catch(Exception e) {}			
			}


			
			// Extra view or page data is attached only when no output transaction was named and
			// the output type is "dataset" or "recordset", compared case-insensitively.
			Buffer extras = null;
			if ( output_mmap_name==null ) {
				if ( etp !=null && etp.equalsIgnoreCase("view") && (
						fd_output.getType().equalsIgnoreCase("dataset") || fd_output.getType().equalsIgnoreCase("recordset") ) ){
					fd_output.addMessageDefinition(getViewDefinition());
					extras = addViewBuffer(oe);
				}else if ( etp !=null && etp.equalsIgnoreCase("page") && (
						fd_output.getType().equalsIgnoreCase("dataset") || fd_output.getType().equalsIgnoreCase("recordset") ) ){
					
					fd_output.addMessageDefinition(getPageDefinition());	
					extras = addPageBuffer(oe);
				}
			}
			
			// The execution joins the input and output layouts, a parser bound to this reply, the
			// transform and any extras.
			oe = new OperationsExecution(host_mmap_name, 
						fd_input, fd_output, 
						oloader.getParser(fd_input, data), transform_def, extras,
						false, false);
					
        	
        	// Storing the execution and its key lets a later call with the same key and no service
        	// name skip the layout building.
        	lastResponseOE = oe;
        	lastResponseKey = responseKey;
        	
        }
        
        // The converted bytes come from the loader, on a cache hit or a miss alike. The two null
        // arguments and the empty string are passed as is.
        return new TransformationResponseWrapper(oloader.getBytes(oe,alias),
				type, morerec.equalsIgnoreCase("Y"), respcd,
				user, numberRecords, "", searchkey,
				softlock, searchmethod, null, null,
				error, noccurs,fd_input,fd_output);

	}
	
	
	
	
	/**
	 * Builds layouts as getResponseWrapper does but keeps the output "Fixed", has no error text,
	 * extras or caching, and returns field values. With sort, the map follows the output layout's
	 * field order.
	 */
	public HashMap<String,String> getResponse( byte[] data,
			boolean fhead, String host_transaction_name, String service_transaction_name,String output_transaction_name,boolean sort,boolean alias)
			throws Exception {
		

    	FormatDefinition fd_input = null;
    	FormatDefinition fd_output = null;

		// Unlike getResponseWrapper, the reply is never parsed again with the error layout, so the
		// transaction-code fields are always read through the header layout.
		FixedLengthParser parser = new FixedLengthParser(data, fd_sibs_out);
		
		String rtncode = parser.getValue(rootHeaderNode + dspStatus).trim();

		
        String host_mmap_name = null;
        String service_mmap_name = null;
        String host_trxnam = null;
        String service_trxnam = null;        

        String output_mmap_name = null;
        String output_trxnam = null;
        

        
        
        
        if ( host_transaction_name!=null && host_transaction_name.length()>0) {
        	host_trxnam = host_transaction_name;
        }else {
        	if ( multipleTrcd) {
        		StringBuilder sb = new StringBuilder(64);
        		for ( int nn=0; nn<appTrcds.length;nn++) {
        			String val = parser.getValue(rootHeaderNode + appTrcds[nn]);
        			sb.append(val.trim());
        		}
        		host_trxnam = sb.toString();
        	}else {
        		host_trxnam = parser.getValue(rootHeaderNode + appTrcd).trim();
        	}        	
        }
        
        if (service_transaction_name!=null && service_transaction_name.trim().length()!=0 ) {
        	service_trxnam = service_transaction_name;
        }else {
        	service_trxnam = host_trxnam;
        }
        
        output_trxnam = output_transaction_name;

        int noccurs = 1;
        String soccurs = parser.getValue(rootHeaderNode + appOccurs);
        if ( soccurs!=null) {
	        try {
	        	noccurs = Integer.parseInt(soccurs.trim());
	        }catch(Exception e) {}
        }
        if ( noccurs<=0)
        	noccurs = 1;
        
        
        
        
        // The layout building below matches the non-cached branch of getResponseWrapper, including
        // the occurrence count taken from the header and the trimmed sample after the host header.
        ArrayList<MessageDefinition> amds_host = new ArrayList<>();
        amds_host.add(md_root);
        amds_host.add(md_sibs_host);    
        
        ArrayList<MessageDefinition> amds_ws= null;
        if ( isFiltered && fhead) {
        	amds_ws = new ArrayList<>();
        	amds_ws.add(md_root);
	        amds_ws.add(md_sibs_ws_out);
	        
        }else if ( isFiltered) {
        	amds_ws = new ArrayList<>();
        	amds_ws.add(md_root);
        	amds_ws.add(md_sibs_host);
        }

        
        int msglen = data.length - md_sibs_host.getDeclaredLength();
        byte[] sample = null;
        if ( msglen>0) {
        	sample = new byte[msglen];
        	System.arraycopy(data, md_sibs_host.getDeclaredLength(), sample, 0, sample.length);
        }
        
        
        
        
        
        DefinitionWrapper dw_bodys_host = null;
        DefinitionWrapper dw_bodys0_host = null;
        DefinitionWrapper dw_body1_host = null;
        DefinitionWrapper dw_bodys1_host = null;
        DefinitionWrapper dw_output = null;


		// Same status split as in getResponseWrapper, but with no view/page error branch, so a dot
		// status only ever yields the "E" definitions here.
		if ( rtncode.length()==0 || rtncode.startsWith(".DSP")) {
					
			host_mmap_name = host_trxnam + "I";
			service_mmap_name = service_trxnam + "I";					
			dw_bodys_host = loadBackMessageDefinition(host_mmap_name, rootBodyNode, rootHeaderNode + appOccurs,noccurs,msglen,true,sample);
			MessageDefinition[] md_bodys_host = dw_bodys_host.getMessageDefinitions(); 				
			for(MessageDefinition md_body: md_bodys_host) {
				amds_host.add(md_body);
			}			
			

			
			if ( isFiltered) {
				DefinitionWrapper dw_bodys_ws = loadFrontMessageDefinition(service_mmap_name, host_mmap_name, rootBodyNode, rootHeaderNode + appOccurs, dw_bodys_host.getModifiedOccurs(),msglen,true);
				MessageDefinition[] md_bodys_ws = dw_bodys_ws.getMessageDefinitions(); 				
				for(MessageDefinition md_body: md_bodys_ws) {
					amds_ws.add(md_body);
				}					
			}
						
			
		}else if ( rtncode.startsWith(".")) {
			host_mmap_name = host_trxnam + "E";

			
			
			String errcd = null;
			MessageDefinition md_err_ax_host = null;
			MessageDefinition md_err_ax_ws = null;
			
			if(md_apperr_ax_host.size()>0) {
				try {
					errcd = rtncode.substring(1,3);
					errcd = errcd.toLowerCase();
					md_err_ax_host = md_apperr_ax_host.get(errcd);
					md_err_ax_ws = md_apperr_ax_ws.get(errcd);
					
				}catch(Exception e) {}
			}
			if ( md_err_ax_host==null || md_err_ax_host.getDeclaredLength()<=0) {					
				if (md_apperr_ab_host!=null && md_apperr_ab_host.getDeclaredLength()>0) {
					amds_host.add(md_apperr_ab_host);
				}
				
				if ( isFiltered ) {
					if (md_apperr_ab_ws!=null && md_apperr_ab_ws.getDeclaredLength()>0) {
						amds_ws.add(md_apperr_ab_ws);
					}
				}
			}else {
				
				amds_host.add(md_err_ax_host);
				
				if ( isFiltered ) {
					if ( md_err_ax_ws!=null && md_err_ax_ws.getDeclaredLength()>0) {
						amds_ws.add(md_err_ax_ws);
					}
				}
			}
			
			
			
		}else {
		
			host_mmap_name = host_trxnam + "R";					
			dw_bodys0_host = loadBackMessageDefinition(host_mmap_name, rootBodySubNode, rootHeaderNode + appOccurs,noccurs,msglen,false,null);
			MessageDefinition[] md_bodys0_host = dw_bodys0_host.getMessageDefinitions();
			
			

			if ( md_bodys0_host==null || md_bodys0_host.length<=0) {
				host_mmap_name = host_trxnam + "O";				
				dw_bodys1_host = loadBackMessageDefinition(host_mmap_name, rootBodyNode, rootHeaderNode + appOccurs,noccurs,msglen,true,sample);
				MessageDefinition[] md_bodys1_host = dw_bodys1_host.getMessageDefinitions();
				
				for(MessageDefinition md_body: md_bodys1_host) {
					amds_host.add(md_body);
				}
			}else {	
				
				host_mmap_name = host_trxnam + "O";				
				dw_body1_host = loadBackMessageDefinition(host_mmap_name, rootBodyNode, null,0,0,true,null);
				MessageDefinition[] md_body1_host = dw_body1_host.getMessageDefinitions();
				
				amds_host.add(md_body1_host[0]);
				
				
				for(MessageDefinition md_body0: md_bodys0_host) {
					amds_host.add(md_body0);
				}
			}
			
			
		
			
			
			if ( isFiltered) {
				host_mmap_name = host_trxnam + "R";					
				service_mmap_name = service_trxnam + "R";					
				DefinitionWrapper dw_bodys0_ws = loadFrontMessageDefinition(service_mmap_name, host_mmap_name, rootBodySubNode, rootHeaderNode + appOccurs, dw_bodys0_host.getModifiedOccurs(),msglen,false);
				MessageDefinition[] md_bodys0_ws = dw_bodys0_ws.getMessageDefinitions();
				
				if ( md_bodys0_ws==null || md_bodys0_ws.length<=0) {
					host_mmap_name = host_trxnam + "O";			
					service_mmap_name = service_trxnam + "O";				
					DefinitionWrapper dw_bodys1_ws = loadFrontMessageDefinition(service_mmap_name, host_mmap_name, rootBodyNode, rootHeaderNode + appOccurs, dw_bodys1_host.getModifiedOccurs(),msglen,false);
					MessageDefinition[] md_bodys1_ws = dw_bodys1_ws.getMessageDefinitions();
					
					for(MessageDefinition md_body: md_bodys1_ws) {
						amds_ws.add(md_body);
					}
				}else {	
					
					host_mmap_name = host_trxnam + "O";				
					service_mmap_name = service_trxnam + "O";	
					DefinitionWrapper dw_body1_ws = loadFrontMessageDefinition(service_mmap_name, host_mmap_name, rootBodyNode, null,0,0,false);
					MessageDefinition[] md_body1_ws = dw_body1_ws.getMessageDefinitions();
					
					amds_ws.add(md_body1_ws[0]);
					
					for(MessageDefinition md_body0: md_bodys0_ws) {
						amds_ws.add(md_body0);
					}
				}
				

			}
		}
		fd_input = new FormatDefinition(host_mmap_name, "Fixed",amds_host,null,null,null,localCp);


		// Both output branches use "Fixed" in UTF-8, so the values map is built from fixed-length
		// output definitions and not from the caller's type.
		if ( output_transaction_name!=null && output_transaction_name.trim().length() > 0) {
			ArrayList<MessageDefinition> amds_output = new ArrayList<>();
			output_mmap_name = output_trxnam + "O";
		
			dw_output = loadBackMessageDefinition(output_mmap_name, null, null,0,0,false,null);
			MessageDefinition[] md_outputs = dw_output.getMessageDefinitions();
		
			for(MessageDefinition md_output: md_outputs) {
				amds_output.add(md_output);
			}
			
			fd_output = new FormatDefinition(output_mmap_name, "Fixed",amds_output,null,null,null,"UTF-8");
						
		}else {
			
			fd_output = new FormatDefinition(host_mmap_name, "Fixed", ( amds_ws==null ? amds_host : amds_ws),null,null,null,"UTF-8");
		}
		
		

		// Same three-step map fallback as in getResponseWrapper. A missing map leaves
		// transform_def null.
		TransformDefinition transform_def = null;
		
		String map_path = null;
		if ( output_mmap_name!=null ) {
			map_path = "cfg_map/map_"+output_mmap_name+".xml";
			try {
				transform_def = oloader.getTransformDefinition(map_path);
			}catch(Exception e) {}			
		}		
		if ( transform_def == null ) {
			map_path = "cfg_map/map_"+host_mmap_name+".xml";
			try {
				transform_def = oloader.getTransformDefinition(map_path);
			}catch(Exception e) {}			
		}
		
		if ( transform_def == null ) {
			map_path = "cfg_map/map_response.xml";
			try {
				transform_def = oloader.getTransformDefinition(map_path);
			}catch(Exception e) {}			
		}


		// No extras are passed, so view or page definitions never appear in this map.
		OperationsExecution oe = new OperationsExecution(host_mmap_name, 
					fd_input, fd_output, 
					oloader.getParser(fd_input, data), transform_def, null,
					false, false);
		
		
		// alias is passed to the loader, and the loader determines how keys are formed.
		HashMap<String,String> hmapval =  oloader.getValues(oe,alias);		
		// The sorted map follows the output layout: message by message, field by field. A key is
		// "messageId/fieldId", or just the field id when the message id is empty.
		if ( sort ) {
			LinkedHashMap<String,String> hmapsort = new LinkedHashMap<>();
			ArrayList<MessageDefinition> amdx = fd_output.getMessageDefinitions();
			for (MessageDefinition m : amdx) {
				ArrayList<FieldDefinition> afds = m.getFields();
				for (FieldDefinition f : afds) {
					String key = m.getId().length()==0 ? 
								f.getId() : m.getId() + "/" + f.getId();
					String val =  hmapval.get(key);
					if ( val != null) {
						hmapsort.put(key, val);
					}else {
						// Fields with no value still get a null entry, so the sorted map lists
						// every output field. The unsorted map holds only what the loader
						// returned.
						hmapsort.put(key, null);
					}
				}
			}
			return hmapsort;
		}else
			return hmapval ;
		
	}

}
