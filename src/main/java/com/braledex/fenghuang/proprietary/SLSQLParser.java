/*
 * Turns JDBC query results and update counts into serialized responses, laid out either by XML
 * mapping files or by the result's column metadata. Mapping files named "mmap_<name>.xml" are
 * looked up under the configuration root: first in the be and fe subfolders when both exist, then
 * in the common cfg_mmap folder. getResponse with a ResultSet or an update count gathers values
 * into a map keyed by "sql/..." paths and wraps it with the field list in an SQLResultWrapper. The
 * four-argument getResponse then picks the okay, created or error writer. That writer builds
 * message definitions and has the OperationsLoader serialize the map in the requested format.
 */
package com.braledex.fenghuang.proprietary;

import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.OccurrenceDefinition;
import com.braledex.crossroads.phoenix.definitions.TargetDefinition;
import com.braledex.crossroads.phoenix.loader.OperationsLoader;
import com.braledex.fenghuang.core.DefinitionWrapper;
import com.braledex.fenghuang.core.SQLResultWrapper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SLSQLParser {
	
	/**
	 * Configuration root; after the constructor it always ends with "/", so it can be prefixed
	 * directly to the relative mapping paths when checking whether files exist.
	 */
	private String path = null;
	private OperationsLoader oloader = null;
	
	public boolean isUseLastCache = true;
	
	/**
	 * True only when both cfg_mmap/be/ and cfg_mmap/fe/ exist at construction time; it alone
	 * decides whether loadBackAppObject searches those subfolders.
	 */
	private boolean isFiltered = false;
	
	public static final String CFG_MAP = "cfg_map/";
	public static final String CFG_MMAP = "cfg_mmap/";
	public static final String CFG_MMAP_FE = CFG_MMAP + "fe/";
	public static final String CFG_MMAP_BE = CFG_MMAP + "be/";
    
    /**
     * Every value-map key lives under this root; record values are stored as
     * "sql/record/<column>_@<row>", and the header entries use the paths below.
     */
    public static final String PATH_ROOT = "sql";   
    
    public static final String PATH_TYPE = PATH_ROOT + "/type";
    
    public static final String PATH_RECORD = PATH_ROOT + "/record";
    public static final String PATH_OCCURS = PATH_ROOT + "/count";
    
    public static final String PATH_COMPLETED = PATH_ROOT + "/completed";
    public static final String PATH_ERROR = PATH_ROOT + "/error";
    public static final String PATH_STATEMENT = PATH_ROOT + "/statement";
	
	public SLSQLParser(String path) throws Exception {
        this.path = path.endsWith("/") ? path : path + "/";
		this.oloader = new OperationsLoader(path, false);
		this.isFiltered = FileTools.isDirectoryExists(this.path + CFG_MMAP_BE) && FileTools.isDirectoryExists(this.path + CFG_MMAP_FE);
	}

    public final void setUseLastCache(boolean isUseLastCache) {
		this.isUseLastCache = isUseLastCache;
    }

    public final boolean isUseLastCache() {
        return this.isUseLastCache;
    }
    
    private final ArrayList<FieldDefinition> loadBackAppObject(OperationsLoader oloader, String file) throws Exception {		
		boolean found = false;
		String path_ = null;
    
		//Find BE document, then FE document
		if(this.isFiltered) {
			path_ = CFG_MMAP_BE + file.substring(0, 2) + "/mmap_" + file + ".xml";
			found = FileTools.isFileExists(this.path + path_);
			
			if(!found) {
				path_ = CFG_MMAP_BE + "mmap_" + file + ".xml";
				found = FileTools.isFileExists(this.path + path_);
			}
			
			if(!found) {
				path_ = CFG_MMAP_FE + file.substring(0, 2) + "/mmap_" + file + ".xml";
				found = FileTools.isFileExists(this.path + path_);
			}
		
			if(!found) {
				path_ = CFG_MMAP_FE + "mmap_" + file + ".xml";
				found = FileTools.isFileExists(this.path + path_);
			}			
		}
		
		if(found) return oloader.getMessageLoader().getFields( path_ );
		else return loadCommonAppObject(oloader, file);
	}
	
	/**
	 * Same two-step lookup (two-character subfolder, then the folder itself) directly under
	 * cfg_mmap/; returns null when neither file exists, which callers treat as having no mapping.
	 */
	private final ArrayList<FieldDefinition> loadCommonAppObject(OperationsLoader oloader, String file) throws Exception {	
		boolean found = false;
		String path_ = CFG_MMAP + file.substring(0, 2) + "/mmap_" + file + ".xml";
		found = FileTools.isFileExists(this.path + path_);
		
		if(!found) {
			path_ = CFG_MMAP + "mmap_" + file + ".xml";
			found = FileTools.isFileExists(this.path + path_);
		}
		
		if(found) return oloader.getMessageLoader().getFields( path_ );
		else return null;
    }

    /**
     * Expands a field list into occurs + 1 message definitions, one per row index 0..occurs, each
     * field cloned with the id suffix "_@<i>" so that it matches the keys getResponse writes. For
     * example, occurs 2 yields three definitions with ids like "AMT_@0", "AMT_@1" and "AMT_@2".
     * With occurs 0 or below, one definition keeps the original ids and has no occurrence
     * definition, matching the single-row case where getResponse strips the suffixes.
     */
    private final DefinitionWrapper loadMessageDefinition(ArrayList<FieldDefinition> afds, String occurNode, int occurs) throws Exception {
		MessageDefinition[] md = null;
		OccurrenceDefinition od = null;
			
		if( occurs > 0 ) {
			md = new MessageDefinition[occurs + 1];
			od = new OccurrenceDefinition(occurNode, occurs, null);
			
			for( int i = 0; i <= occurs; i++ ) {
				ArrayList<FieldDefinition> afds_occur = new ArrayList<FieldDefinition>();
				
				for( FieldDefinition fd : afds ) {
					String occur_id = fd.getId() + "_@" + Integer.toString( i );
					afds_occur.add( fd.clone(occur_id) );
				}
				md[i] = new MessageDefinition(occurNode, od, afds_occur, null);
			}
		}
		else md = new MessageDefinition[]{new MessageDefinition(occurNode, od, afds, null)};
		return new DefinitionWrapper(md, occurs, occurs);
	}
	
	/**
	 * When no mapping file exists, the wrapper carries null message definitions, so callers must
	 * handle that case before using them.
	 */
	public final DefinitionWrapper loadBackMessageDefinition(String name, String occurNode, int occurs) throws Exception {
		ArrayList<FieldDefinition> afds = loadBackAppObject(this.oloader, name);
		if(afds == null) return new DefinitionWrapper(null, occurs, occurs);
		else return loadMessageDefinition(afds, occurNode, occurs);
	}
	
	/**
	 * Builds one field per column, using 1-based JDBC indices. Numeric SQL types become type 11
	 * with the column's precision and scale and code 10020; every other type becomes type 21 with
	 * scale 0 and code 101. getResponse relies on this split, because it treats field types 11 to
	 * 20 as numeric.
	 */
	public final ArrayList<FieldDefinition> loadMetadata(String name, ResultSetMetaData rsmd) throws Exception {
		ArrayList<FieldDefinition> afds = new ArrayList<FieldDefinition>();
		FieldDefinition fd = null;		
		int n = rsmd.getColumnCount();
		
		for( int i = 1; i <= n; i++ ) {
			fd = null;
			String fname = rsmd.getColumnName( i );
			int ftype = rsmd.getColumnType( i );
			
			int mask = -1;
			
			// Fixed log/request/response date, time and timestamp column names, matched
			// case-insensitively, get mask lengths 8, 6 or 3; other columns keep -1 and get no
			// format.
			if( 		fname.equalsIgnoreCase("DATE_LOGD")
					||	fname.equalsIgnoreCase("DATE_REQS")
					||	fname.equalsIgnoreCase("DATE_RESP")
			) mask  = 8;
			else if( 	fname.equalsIgnoreCase("TIME_LOGD")	
					||	fname.equalsIgnoreCase("TIME_REQS")
					||	fname.equalsIgnoreCase("TIME_RESP")
			) mask  = 6;
			else if( 	fname.equalsIgnoreCase("TIMS_LOGD")	
					||	fname.equalsIgnoreCase("TIMS_REQS")
					||	fname.equalsIgnoreCase("TIMS_RESP")
			) mask  = 3;
			
			if( 
					ftype == Types.INTEGER
				||	ftype == Types.BIGINT
					
				|| 	ftype == Types.TINYINT
				|| 	ftype == Types.SMALLINT
				
				||	ftype == Types.DOUBLE
				||	ftype == Types.DECIMAL
				||	ftype == Types.NUMERIC
				
				||	ftype == Types.FLOAT
			) fd = new FieldDefinition(name, fname, null, null, null, 11, rsmd.getPrecision(i), rsmd.getScale(i), null, mask > 0 ? "mask://" + "################################################################################################################################".substring( 0, mask - 1 ) + "0" : null, 10020, null, (byte) 0, null, null, null, null, false, null);
			else fd = new FieldDefinition(name, fname, null, null, null, 21, rsmd.getPrecision(i), 0, null, null, 101, null, (byte) 0, null, null, null, null, false, null);
			
			afds.add( fd );
		}
		
		return afds;
	}
		
	/**
	 * Same field rules, but read from rows with COLUMN_NAME, DATA_TYPE, COLUMN_SIZE and
	 * DECIMAL_DIGITS columns, the shape DatabaseMetaData.getColumns returns. It advances the given
	 * ResultSet to its end.
	 */
	public final ArrayList<FieldDefinition> loadMetadata(String name, ResultSet rs) throws Exception {
		ArrayList<FieldDefinition> afds = new ArrayList<FieldDefinition>();
		FieldDefinition fd = null;		
		String fname = null;
		int ftype = Types.NULL;
		
		while(rs.next()) {
			fd = null;
			fname = rs.getString("COLUMN_NAME");
			ftype = rs.getInt("DATA_TYPE");
			
			// getInt returns 0 for SQL NULL, so a column without DECIMAL_DIGITS ends up with scale
			// 0.
			int precision = rs.getInt("COLUMN_SIZE");			
			int scale = rs.getInt("DECIMAL_DIGITS");
			int mask = -1;
			
			if( 		fname.equalsIgnoreCase("DATE_LOGD")
					||	fname.equalsIgnoreCase("DATE_REQS")
					||	fname.equalsIgnoreCase("DATE_RESP")
			) mask  = 8;
			else if( 	fname.equalsIgnoreCase("TIME_LOGD")	
					||	fname.equalsIgnoreCase("TIME_REQS")
					||	fname.equalsIgnoreCase("TIME_RESP")
			) mask  = 6;
			else if( 	fname.equalsIgnoreCase("TIMS_LOGD")	
					||	fname.equalsIgnoreCase("TIMS_REQS")
					||	fname.equalsIgnoreCase("TIMS_RESP")
			) mask  = 3;
			
			if( 
					ftype == Types.INTEGER
				||	ftype == Types.BIGINT
					
				|| 	ftype == Types.TINYINT
				|| 	ftype == Types.SMALLINT
				
				||	ftype == Types.DOUBLE
				||	ftype == Types.DECIMAL
				||	ftype == Types.NUMERIC
				
				||	ftype == Types.FLOAT
			) fd = new FieldDefinition(name, fname, null, null, null, 11, precision, scale, null, mask > 0 ? "mask://" + "################################################################################################################################".substring( 0, mask - 1 ) + "0" : null, 10020, null, (byte) 0, null, null, null, null, false, null);
			else fd = new FieldDefinition(name, fname, null, null, null, 21, precision, 0, null, null, 101, null, (byte) 0, null, null, null, null, false, null);
			
			afds.add( fd );
		}
		
		return afds;
	}
	
	/**
	 * Uses the mapping "<name>O" as the layout, falling back to the result's own metadata on the
	 * first row. occurs starts at -1 and ends as the zero-based index of the last row. For
	 * example, three rows leave 2 and write count "3"; no rows leave -1, count "0", a null field
	 * list and isContainRows false.
	 */
	public final SQLResultWrapper getResponse(String type, ResultSet rs, String name) throws Exception {
		ResultSetMetaData rsmd = rs.getMetaData();
		int i = 0;
		boolean isContainRows = false;
		ArrayList<FieldDefinition> afds = null;
		
		try {
			// Any lookup failure, such as an empty name making "O" too short for the two-character
			// subfolder, leaves afds null so the metadata fallback applies.
			afds = loadBackAppObject(this.oloader, name + "O");
		}
		catch(Exception ex) {}
		
		HashMap<String, Integer> hfields = new HashMap<String, Integer>();
		HashMap<String, MappedDefinition> hvalues = new HashMap<String, MappedDefinition>();
		String id = null;
		FieldDefinition fd = null;
		int x = 0;
		int n = rsmd.getColumnCount();
		int occurs = -1;
		String val = null;
		String id_ = null;
		int ftype = Types.NULL;
		Integer idx = null;
		MappedDefinition mapped = null;
		
		while(rs.next()) {
			//reset once only
			if(occurs < 0) {
				isContainRows = true;
				
				if(afds == null) afds = loadMetadata(name, rsmd);
				
				hfields = new HashMap<String, Integer>();				
				for(i = 0; i < afds.size(); i++) hfields.put( afds.get(i).getId(), i );				
			}
				
			occurs++;
			
			// getInt, getLong, getDouble, getFloat and getShort return 0 for SQL NULL, so those
			// columns yield "0" rather than null. DECIMAL and NUMERIC keep null through the
			// explicit check and are written with toPlainString, so no exponent notation appears.
			for( i = 1; i <= n; i++ ) {
				id = rsmd.getColumnName( i );
				val = null;
				
				ftype = rsmd.getColumnType( i );
				
				if(ftype == Types.INTEGER) {
					val = Integer.toString( rs.getInt( i ) );
                }
                else if(ftype == Types.BIGINT) {
					val = Long.toString( rs.getLong( i ) );
				}
                else if(ftype == Types.DECIMAL || ftype == Types.NUMERIC) {
                    BigDecimal decimal = rs.getBigDecimal( i );
                    val = decimal == null ? null : decimal.toPlainString();
				}
                else if(ftype == Types.DOUBLE || ftype == Types.FLOAT) {
					val = Double.toString( rs.getDouble( i ) );
                }
                else if(ftype == Types.REAL) {
					val = Float.toString( rs.getFloat( i ) );
                }
				else if(ftype == Types.NVARCHAR || ftype == Types.NCHAR) {
					val = rs.getNString( i );
                }
                else if(ftype == Types.BLOB) {
                    val = StringTools.unpackHex( rs.getBytes( i ) );
                }
                else if(ftype == Types.SMALLINT || ftype == Types.TINYINT) {
                    val = Short.toString( rs.getShort( i ) );
                }
                else {
                    val = rs.getString( i );
				}
				
				// For example, column AMT on the second row gets the key "sql/record/AMT_@1".
				id_ = PATH_RECORD + "/" + id + "_@" + Integer.toString( occurs );
				fd = null;
				
				idx = hfields.get(id);				
				// Columns with no matching field in the layout are read but never stored.
				if(idx != null) {
					fd = afds.get(idx);

					// For numeric fields with no decimals, the value is cut at the last '.'. For
					// example, "12.0" from getDouble becomes "12". Because x must be above 0, a
					// value starting with "." is left whole.
					if(fd.getType() >= 11 && fd.getType() < 21 && val != null) {
						x = val.lastIndexOf( "." );
						if(fd.getDecimal() == 0 && x > 0) {
							val = val.substring( 0, x );
						}
					}
					
					mapped = new MappedDefinition(id_, new TargetDefinition(id_, fd.getFormat(), fd.getJustify(), fd.getMathOperation(), fd.getEncoding(), null, false, false), val, null);
					hvalues.put( id_, mapped );
				}
			}
		}
		
		// Type and count are always added, even for an empty result; count is occurs + 1, the
		// number of rows read.
		hvalues.put( PATH_TYPE, new MappedDefinition(PATH_TYPE, new TargetDefinition(PATH_TYPE, null, -1, null, null, null, false, false), type, null) );
		hvalues.put( PATH_OCCURS, new MappedDefinition(PATH_OCCURS, new TargetDefinition(PATH_OCCURS, null, 10020, null, null, null, false, false), Integer.toString( occurs + 1 ), null) );
		
		//Single row: drop the occurrence suffix from the ids
		if(afds != null && occurs == 0) {
			HashMap<String, MappedDefinition> hvalues_ = new HashMap<String, MappedDefinition>();
			Iterator<String> ikeys = hvalues.keySet().iterator();
			String k = null;
			MappedDefinition md = null;
			
			while( ikeys.hasNext() ) {
				k = ikeys.next();
				md = hvalues.get(k);
				
				id = md.getId();			
				x = id.lastIndexOf( "_@" );
				
				if( x >= 0 ) {
					id = id.substring( 0, x );
					hvalues_.put( id, new MappedDefinition(id, md.getTargetDefinition(), md.getValue(), null) );
				}
				else hvalues_.put( id, md );
			}
			
			// The renamed entries are collected in a second map and copied back, since keys cannot
			// be replaced while iterating over the original key set.
			hvalues.clear();
			hvalues.putAll( hvalues_ );
			hvalues_.clear();
			hvalues_ = null;
		}

		// The leading flag is true here and false in the update-count overload.
		return new SQLResultWrapper(true, hvalues, afds, occurs, isContainRows);
	}
	
	/**
	 * Describes a statement that returns no rows: type, completed (the update count rc) and count
	 * "0". The mapping lookup is still attempted, with failures swallowed as in the query variant.
	 */
	public final SQLResultWrapper getResponse(String type, int rc, String name) throws Exception {
		boolean isContainRows = false;
		ArrayList<FieldDefinition> afds = null;
		
		try {
			afds = loadBackAppObject(this.oloader, name + "O");
		}
		catch(Exception ex) {}
		
		HashMap<String, MappedDefinition> hvalues = new HashMap<String, MappedDefinition>();
		
		hvalues.put( PATH_TYPE, new MappedDefinition(PATH_TYPE, new TargetDefinition(PATH_TYPE, null, -1, null, null, null, false, false), type, null) );
		hvalues.put( PATH_COMPLETED, new MappedDefinition(PATH_COMPLETED, new TargetDefinition(PATH_COMPLETED, null, 10020, null, null, null, false, false), Integer.toString( rc ), null) );
		hvalues.put( PATH_OCCURS, new MappedDefinition(PATH_OCCURS, new TargetDefinition(PATH_OCCURS, null, 10020, null, null, null, false, false), Integer.toString( 0 ), null) );

		return new SQLResultWrapper(false, hvalues, afds, 0, isContainRows);
	}
	
	public byte[] getResponse(SQLResultWrapper sql, String type, boolean alias, boolean showstacktrace) throws Exception {
		if(!sql.isError()) {
			if(sql.isQuery()) return getResponseOkay(sql, type, alias);
			else return getResponseCreated(sql, type);	
		}
		else return getResponseError(sql, type, showstacktrace);
	}
	
	/**
	 * Rebuilds the record definitions from the stored fields and occurs so that their ids line up
	 * with the value keys. It prepends a header message under "sql" holding type (text, length 20)
	 * and count (numeric, length 6). Record definitions are added only when occurs is 0 or more,
	 * so an empty result serializes the header alone.
	 */
	private byte[] getResponseOkay(SQLResultWrapper sql, String type, boolean alias) throws Exception {
		HashMap<String, MappedDefinition> hvalues = sql.getMappedDefinition();
		
		DefinitionWrapper dw = loadMessageDefinition(sql.getFields(), PATH_RECORD, sql.getOccurs());
		MessageDefinition[] mds = dw.getMessageDefinitions();
		
		ArrayList<FieldDefinition> afds_ = new ArrayList<FieldDefinition>();
		FieldDefinition fd_type = new FieldDefinition(PATH_ROOT, "type", null, null, null, 21, 20, 0, null, null, 101, null, (byte) 0, null, null, null, null, false, null);
		afds_.add(fd_type);
		// Type and count are written again with fresh targets; count is recomputed as occurs + 1,
		// the same value getResponse stored.
		hvalues.put(PATH_TYPE, new MappedDefinition(PATH_TYPE, new TargetDefinition(PATH_TYPE, null, -1, null, null, null, false, false), sql.getMappedDefinition().get(PATH_TYPE).getValue(), null));
		
		FieldDefinition fd = new FieldDefinition(PATH_ROOT, "count", null, null, null, 11, 6, 0, null, null, 10020, null, (byte) 0, null, null, null, null, false, null);
		afds_.add(fd);
		hvalues.put(PATH_OCCURS, new MappedDefinition(PATH_OCCURS, new TargetDefinition(PATH_OCCURS, null, 10020, null, null, null, false, false), Integer.toString( sql.getOccurs() + 1 ), null));
		
		ArrayList<MessageDefinition> amds = new ArrayList<MessageDefinition>();
		amds.add(new MessageDefinition(PATH_ROOT, null, afds_, null));
		
		if(sql.getOccurs() >= 0) {
			for(MessageDefinition md : mds) amds.add( md );
		}
		
		// Only "CSV" and "TXT", in any case, get a comma separator, double-quote quoting and CRLF
		// line ends; other types pass nulls. Output is always UTF-8 and alias is passed through.
		FormatDefinition fd_output = new FormatDefinition(PATH_RECORD, type, amds, type.equalsIgnoreCase("CSV") || type.equalsIgnoreCase("TXT") ? "," : null, type.equalsIgnoreCase("CSV") || type.equalsIgnoreCase("TXT") ? "\"" : null, type.equalsIgnoreCase("CSV") || type.equalsIgnoreCase("TXT") ? "\r\n" : null, "UTF-8");
		return this.oloader.getBytesUnmapped(hvalues, fd_output, fd_output.getType(), alias);
	}
	
	/**
	 * Serializes just the header: type and completed, both copied from the wrapper's map, with
	 * alias always false.
	 */
	private byte[] getResponseCreated(SQLResultWrapper sql, String type) throws Exception {
		HashMap<String, MappedDefinition> hvalues = new HashMap<String, MappedDefinition>();
		
		ArrayList<FieldDefinition> afds_ = new ArrayList<FieldDefinition>();
		FieldDefinition fd_type = new FieldDefinition(PATH_ROOT, "type", null, null, null, 21, 20, 0, null, null, 101, null, (byte) 0, null, null, null, null, false, null);
		afds_.add(fd_type);
		hvalues.put(PATH_TYPE, new MappedDefinition(PATH_TYPE, new TargetDefinition(PATH_TYPE, null, -1, null, null, null, false, false), sql.getMappedDefinition().get(PATH_TYPE).getValue(), null));
		
		FieldDefinition fd_completed = new FieldDefinition(PATH_ROOT, "completed", null, null, null, 11, 6, 0, null, null, 10020, null, (byte) 0, null, null, null, null, false, null);
		afds_.add(fd_completed);
		hvalues.put(PATH_COMPLETED, new MappedDefinition(PATH_COMPLETED, new TargetDefinition(PATH_COMPLETED, null, 10020, null, null, null, false, false), sql.getMappedDefinition().get(PATH_COMPLETED).getValue(), null));
		
		ArrayList<MessageDefinition> amds = new ArrayList<MessageDefinition>();
		amds.add(new MessageDefinition(PATH_ROOT, null, afds_, null));
		
		FormatDefinition fd_output = new FormatDefinition(PATH_RECORD, type, amds, type.equalsIgnoreCase("CSV") || type.equalsIgnoreCase("TXT") ? "," : null, type.equalsIgnoreCase("CSV") || type.equalsIgnoreCase("TXT") ? "\"" : null, type.equalsIgnoreCase("CSV") || type.equalsIgnoreCase("TXT") ? "\r\n" : null, "UTF-8");
		return this.oloader.getBytesUnmapped(hvalues, fd_output, fd_output.getType(), false);
	}
	
	/**
	 * Forces the type to "error" and writes the error message, using "" for null. It adds the
	 * statement, also with "" for null, only when showstacktrace is set; alias is always false.
	 */
	private byte[] getResponseError(SQLResultWrapper sql, String type, boolean showstacktrace) throws Exception {
		HashMap<String, MappedDefinition> hvalues = new HashMap<String, MappedDefinition>();
		
		ArrayList<FieldDefinition> afds_ = new ArrayList<FieldDefinition>();
		FieldDefinition fd_type = new FieldDefinition(PATH_ROOT, "type", null, null, null, 21, 20, 0, null, null, 101, null, (byte) 0, null, null, null, null, false, null);
		afds_.add(fd_type);
		hvalues.put(PATH_TYPE, new MappedDefinition(PATH_TYPE, new TargetDefinition(PATH_TYPE, null, -1, null, null, null, false, false), "error", null));
		
		FieldDefinition fd_error = new FieldDefinition(PATH_ROOT, "error", null, null, null, 21, 6, 0, null, null, 101, null, (byte) 0, null, null, null, null, false, null);
		afds_.add(fd_error);
		hvalues.put(PATH_ERROR, new MappedDefinition(PATH_ERROR, new TargetDefinition(PATH_ERROR, null, 101, null, null, null, false, false), sql.getErrorMessage() == null ? "" : sql.getErrorMessage(), null));
		
		if(showstacktrace) {
			FieldDefinition fd_stmt = new FieldDefinition(PATH_ROOT, "statement", null, null, null, 21, 6, 0, null, null, 101, null, (byte) 0, null, null, null, null, false, null);
			afds_.add(fd_stmt);	
			hvalues.put(PATH_STATEMENT, new MappedDefinition(PATH_STATEMENT, new TargetDefinition(PATH_STATEMENT, null, 101, null, null, null, false, false), sql.getStatement() == null ? "" : sql.getStatement(), null));
		}
		
		ArrayList<MessageDefinition> amds = new ArrayList<MessageDefinition>();
		amds.add(new MessageDefinition(PATH_ROOT, null, afds_, null));
		
		FormatDefinition fd_output = new FormatDefinition(PATH_RECORD, type, amds, type.equalsIgnoreCase("CSV") || type.equalsIgnoreCase("TXT") ? "," : null, type.equalsIgnoreCase("CSV") || type.equalsIgnoreCase("TXT") ? "\"" : null, type.equalsIgnoreCase("CSV") || type.equalsIgnoreCase("TXT") ? "\r\n" : null, "UTF-8");
		return this.oloader.getBytesUnmapped(hvalues, fd_output, fd_output.getType(), false);
	}
	
}
