package com.braledex.fenghuang.proprietary;

import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.core.Buffer;
import com.braledex.crossroads.phoenix.core.OperationsExecution;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.OccurrenceDefinition;
import com.braledex.crossroads.phoenix.definitions.OperationsDefinition;
import com.braledex.crossroads.phoenix.loader.MessageLoader;
import com.braledex.crossroads.phoenix.loader.OperationsLoader;
import com.braledex.fenghuang.core.DefinitionWrapper;
import com.braledex.fenghuang.core.ProprietaryInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Base parser that resolves SIBS header, body and error layouts from cfg_map/cfg_mmap files under
 * a configured path. Per-folder overrides apply when both cfg_mmap/be/ and cfg_mmap/fe/ exist.
 */
public abstract class AbstractMBASEParser implements ProprietaryInterface {

    protected String path; // path

    protected String dftAppCode; // default applicatiom code in head/appcode

    protected String localCp; // local code page

    protected OperationsLoader oloader; // operations loader

    protected FormatDefinition fd_sibs_in; // sibs format definition input for back-end

    protected FormatDefinition fd_sibs_out; // sibs format definition output for back-end

    protected FormatDefinition fd_sibs_out_ab_err; // sibs format definition error output for back-end
    protected HashMap<String, FormatDefinition> fd_sibs_out_ax_err;

    protected MessageDefinition md_root; // message definition for sibs

    protected MessageDefinition md_sibs_ws_in; // message definition for sibs input from front-end (web-service)

    protected MessageDefinition md_sibs_ws_out; // message definition for sibs output to front-end (web-service)

    protected MessageDefinition md_sibs_ws_ctl_out; // message definition for sibs control flag output to front-end (web-service)

    protected MessageDefinition md_sibs_host; // message definition for sibs header of input/output of back-end

    protected MessageDefinition md_apperr_ab_ws; // message definition for application error of output to front-end (web-service)

    protected HashMap<String, MessageDefinition> md_apperr_ax_ws; // message definition for application other error of output to front-end (web-service)

    protected MessageDefinition md_apperr_ab_host; // message definition for application error of output of back-end

    protected HashMap<String, MessageDefinition> md_apperr_ax_host; // message definition for application other error of output of back-end

    protected String rootNode; // sibs root node

    protected String rootHeaderNode; // sibs root header node

    protected String rootBodyNode; // sibs root body node

    protected String rootBodySubNode; // sibs root body sub node

    protected String dspSrc; // dsp source

    protected String dspDst; // dsp destination

    protected String dspStatus; // dsp status

    protected String appOccurs; // application

    protected String appTrcd; // application transaction code

    protected String[] appTrcds; // application transaction code supported multiple trcd

    protected String appMore; // application

    protected String appKey; // application

    protected String appUser; // application

    protected String appMethod; // application

    protected String appSoftkey; // application

    protected String appResponse; // application

    protected String appReference; // application

    protected String hostReference; // application

    protected boolean multipleTrcd = false;  // set when appTrcd lists several codes

    protected String customCode; // custom code

    protected String lastRequestKey;

    protected OperationsExecution lastRequestOE;

    protected String lastResponseKey;

    protected OperationsExecution lastResponseOE;

    protected boolean isUseLastCache = true; // isUseLastCache = true, usually set it to true

    protected boolean isFiltered = false; // true when both "cfg_mmap/be/" and "cfg_mmap/fe/" folders exist

    protected int headers_ax_count = 0; // header optional update count

    private HashMap<String, Boolean> hmLoadBackAppObject = new HashMap<String, Boolean>(); // cache loaded back application object

    private HashMap<String, String> hmLoadBackAppObject_ = new HashMap<String, String>(); // cache loaded back application object

    private HashMap<String, Boolean> hmLoadCommonAppObject = new HashMap<String, Boolean>(); // cache loaded common application object

    private HashMap<String, String> hmLoadCommonAppObject_= new HashMap<String, String>(); // cache loaded common application object

    private HashMap<String, Boolean> hmLoadBackObject = new HashMap<String, Boolean>(); // cache loaded back object

    private HashMap<String, String> hmLoadBackObject_ = new HashMap<String, String>(); // cache loaded back object

    private HashMap<String, Boolean> hmLoadFrontAppObject = new HashMap<String, Boolean>(); // cache loaded front application object

    private HashMap<String, String> hmLoadFrontAppObject_ = new HashMap<String, String>(); // cache loaded front application object

    private HashMap<String, Boolean> hmLoadFrontObject = new HashMap<String, Boolean>(); // cache loaded front object

    private HashMap<String, String> hmLoadFrontObject_ = new HashMap<String, String>(); // cache loaded front object

    private boolean forbidalias = false; // forbid alias

    private String headerNode; // sibs header name

    private String bodyNode; // sibs body name

    private String bodySubNode; // sibs body sub name

    public static final String CFG_MAP = "cfg_map/";

    public static final String CFG_MMAP = "cfg_mmap/";

    public static final String CFG_MMAP_FE = "cfg_mmap/fe/";

    public static final String CFG_MMAP_BE = "cfg_mmap/be/";

    public static final String MAX_ALLOWED_PER_REQUEST = "/__maxallowedperrequest";

    /**
     * Abstract MBASE Parser Constructor
     *
     * @param outputType
     * @param path
     * @param dftAppCode
     * @param forbidalias
     * @param rootNode
     * @param headerNode
     * @param bodyNode
     * @param bodySubNode
     * @param dspSrc
     * @param dspDst
     * @param dspStatus
     * @param appOccurs
     * @param appTrcd
     * @param appMore
     * @param appKey
     * @param appUser
     * @param appMethod
     * @param appSoftkey
     * @param appResponse
     * @param appReference
     * @param hostReference
     * @param localCp
     * @param customCode
     * @throws Exception
     */
    protected AbstractMBASEParser(String outputType,
            String path,
            String dftAppCode,
            boolean forbidalias,
            String rootNode,
            String headerNode,
            String bodyNode,
            String bodySubNode,
            String dspSrc,
            String dspDst,
            String dspStatus,
            String appOccurs,
            String appTrcd,
            String appMore,
            String appKey,
            String appUser,
            String appMethod,
            String appSoftkey,
            String appResponse,
            String appReference,
            String hostReference,
            String localCp,
            String customCode) throws Exception {

        // A trailing slash is guaranteed so CFG_* constants can be appended directly.
        this.path = path.endsWith("/") ? path : path + "/";

        this.oloader = new OperationsLoader(path, forbidalias); // operations loader

        this.forbidalias = forbidalias;

        // These keep the caller's raw values, possibly null or empty, because the defaults below
        // are applied only to the local parameters.
        this.headerNode = headerNode;

        this.bodyNode = bodyNode;

        this.bodySubNode = bodySubNode;

        // A blank application code becomes null, which makes the loaders skip the
        // per-application-code folders.
        this.dftAppCode = (dftAppCode != null && dftAppCode.trim().length() == 0) ? null : dftAppCode;

        // The defaulted names are combined into the full paths below; a null rootNode becomes
        // "SIBS/APP" and similar.
        rootNode = (rootNode == null || rootNode.length() == 0) ? "SIBS" : rootNode;

        headerNode = (headerNode == null || headerNode.length() == 0) ? "APP" : headerNode;

        bodyNode = (bodyNode == null || bodyNode.length() == 0) ? "BDY" : bodyNode;

        bodySubNode = (bodySubNode == null || bodySubNode.length() == 0) ? "SUBBDY" : bodySubNode;

        this.rootHeaderNode = rootNode + "/" + headerNode; //SIBS/APP

        this.rootBodyNode = rootNode + "/" + bodyNode; //SIBS/BDY

        this.rootBodySubNode = rootNode + "/" + bodyNode + "/" + bodySubNode; //SIBS/BDY/SUBBDY

        this.rootNode = rootNode;

        // Each node name gets a leading slash so it can be appended to rootHeaderNode. Empty or
        // null falls back to the fixed default.
        if (dspSrc != null && dspSrc.length() > 0) {
            dspSrc = dspSrc.startsWith("/") ? dspSrc : "/" + dspSrc;
            this.dspSrc = dspSrc;
        } else {
            this.dspSrc = "/I13SID";
        }

        if (dspDst != null && dspDst.length() > 0) {
            dspDst = dspDst.startsWith("/") ? dspDst : "/" + dspDst;
            this.dspDst = dspDst;
        } else {
            this.dspDst = "/I13DID";
        }

        if (dspStatus != null && dspStatus.length() > 0) {
            dspStatus = dspStatus.startsWith("/") ? dspStatus : "/" + dspStatus;
            this.dspStatus = dspStatus;
        } else {
            this.dspStatus = "/I13MSTA";
        }

        if (appOccurs != null && appOccurs.length() > 0) {
            appOccurs = appOccurs.startsWith("/") ? appOccurs : "/" + appOccurs;
            this.appOccurs = appOccurs;
        } else {
            this.appOccurs = "/HDNREC";
        }

        // A comma-separated value enables multiple transaction codes. Each code gets a leading
        // slash and is kept in appTrcds, and appTrcd is left null.
        if (appTrcd != null && appTrcd.length() > 0) {
            if (appTrcd.indexOf(",") >= 0) {
                ArrayList<String> aTrcds = StringTools.parseDelimiter(appTrcd, ",", null);
                this.appTrcds = new String[aTrcds.size()];
                int nn = 0;
                for (String sTrcd : aTrcds) {
                    sTrcd = sTrcd.startsWith("/") ? sTrcd : "/" + sTrcd;
                    this.appTrcds[nn++] = sTrcd;
                }
                this.multipleTrcd = true;
                this.appTrcd = null;
            } else {
                appTrcd = appTrcd.startsWith("/") ? appTrcd : "/" + appTrcd;
                this.appTrcd = appTrcd;
            }
        } else {
            this.appTrcd = "/HDTXCD";
        }

        if (appMore != null && appMore.length() > 0) {
            appMore = appMore.startsWith("/") ? appMore : "/" + appMore;
            this.appMore = appMore;
        } else {
            this.appMore = "/HDMREC";
        }

        if (appKey != null && appKey.length() > 0) {
            appKey = appKey.startsWith("/") ? appKey : "/" + appKey;
            this.appKey = appKey;
        } else {
            this.appKey = "/HDSKEY";
        }

        if (appResponse != null && appResponse.length() > 0) {
            appResponse = appResponse.startsWith("/") ? appResponse : "/" + appResponse;
            this.appResponse = appResponse;
        } else {
            this.appResponse = "/HDRIND";
        }


        if (appReference != null && appReference.length() > 0) {
            appReference = appReference.startsWith("/") ? appReference : "/" + appReference;
            this.appReference = appReference;
        } else {
            this.appReference = "/I13RRNO";
        }

        if (appUser != null && appUser.length() > 0) {
            appUser = appUser.startsWith("/") ? appUser : "/" + appUser;
            this.appUser = appUser;
        } else {
            this.appUser = "/HDUSER";
        }

        if (appMethod != null && appMethod.length() > 0) {
            appMethod = appMethod.startsWith("/") ? appMethod : "/" + appMethod;
            this.appMethod = appMethod;
        } else {
            this.appMethod = "/HDSMTD";
        }

        if (appSoftkey != null && appSoftkey.length() > 0) {
            appSoftkey = appSoftkey.startsWith("/") ? appSoftkey : "/" + appSoftkey;
            this.appSoftkey = appSoftkey;
        } else {
            this.appSoftkey = "/HDSLKY";
        }

        if (hostReference != null && hostReference.length() > 0) {
            hostReference = hostReference.startsWith("/") ? hostReference : "/" + hostReference;
            this.hostReference = hostReference;
        } else {
            this.hostReference = "/I13RRNO";
        }

        // Cp037 is the Java name for an EBCDIC code page. It is used when no local code page is
        // given.
        if (localCp != null && localCp.length() > 0) {
            this.localCp = localCp;
        } else {
            this.localCp = "Cp037";
        }

        // Stored as "" rather than null; getCustomCode turns blank back into null.
        if (customCode != null && customCode.length() > 0) {
            this.customCode = customCode;
        } else {
            this.customCode = "";
        }

        // Front-end definitions and the be/fe folder searches are used only when both folders
        // exist.
        isFiltered = FileTools.isDirectoryExists(this.path + CFG_MMAP_BE) && FileTools.isDirectoryExists(this.path + CFG_MMAP_FE);

        md_root = new MessageDefinition(rootNode, null, new ArrayList<FieldDefinition>(), null); // main root definition

        //prepare definition for SIBS
        md_sibs_host = loadBackHeaderDefinition(oloader, rootHeaderNode); // back-end header parse from mmap_dspheader.xml and mmap_appheader.xml

        ArrayList<MessageDefinition> amds_host = new ArrayList<MessageDefinition>();
        amds_host.add(md_sibs_host);

        md_apperr_ab_host = loadBackErrorDefinition(oloader, rootBodyNode); // back-end error body parse from mmap_apperror.xml

        ArrayList<MessageDefinition> amds_host_ab_err = new ArrayList<MessageDefinition>();
        amds_host_ab_err.add(md_sibs_host);
        amds_host_ab_err.add(md_apperr_ab_host);

        // other errorcd definition
        this.fd_sibs_out_ax_err = new HashMap<String, FormatDefinition>(); // error output format per error code

        md_apperr_ax_host = loadOtherBackErrorDefinition(oloader, rootBodyNode); // back-end other error body parse from mmap_apperror_<error_code>.xml file

        // Each error code gets its own output format: the shared host header followed by that
        // code's error body.
        Iterator<String> ikeys_md_apperr_ax_host = md_apperr_ax_host.keySet().iterator();
        while (ikeys_md_apperr_ax_host.hasNext()) {
            String errcd = ikeys_md_apperr_ax_host.next();
            MessageDefinition mdx_apperr_ax_host = md_apperr_ax_host.get(errcd);
            ArrayList<MessageDefinition> amds_host_ax_err = new ArrayList<MessageDefinition>();
            amds_host_ax_err.add(md_sibs_host);
            amds_host_ax_err.add(mdx_apperr_ax_host);

            FormatDefinition fdx_sibs_out_ax_err = new FormatDefinition(rootNode, outputType, amds_host_ax_err, null, null, null, this.localCp);

            fd_sibs_out_ax_err.put(errcd, fdx_sibs_out_ax_err);
        }

        // front-end definitions, only when filtered folders exist
        if (isFiltered) {
            md_sibs_ws_in = loadFrontHeaderDefinitionIn(oloader, rootHeaderNode); // front-end header parse from mmap_dspheaderI.xml and mmap_appheaderI.xml

            md_sibs_ws_out = loadFrontHeaderDefinitionOut(oloader, rootHeaderNode); // front-end header parse from mmap_dspheaderO.xml and mmap_appheaderO.xml

            md_apperr_ab_ws = loadFrontErrorDefinition(oloader, rootBodyNode); // front-end error body parse from mmap_apperror.xml

            md_apperr_ax_ws = loadOtherFrontErrorDefinition(oloader, rootBodyNode, md_apperr_ax_host); // front-end other error body parse from mmap_apperror_<error_code>.xml file
        }

        // back-end converter format definition ...

        this.fd_sibs_in = new FormatDefinition(rootNode, outputType, amds_host, null, null, null, this.localCp); // forward back-end

        this.fd_sibs_out = new FormatDefinition(rootNode, outputType, amds_host, null, null, null, this.localCp); // reverse back-end

        // The error output format appends the system-wide error body after the host header.
        this.fd_sibs_out_ab_err = new FormatDefinition(rootNode, outputType, amds_host_ab_err, null, null, null, this.localCp); // revert back-end with error definition out
    }

    public final void setUseLastCache(boolean isUseLastCache) {
        this.isUseLastCache = isUseLastCache;
    }

    public final boolean isUseLastCache() {
        return this.isUseLastCache;
    }

    /**
     * Only later reads of localCp see this value. Format definitions built in the constructor keep
     * the code page they were given.
     */
    public final void setLocalCodePage(String localCp) {
        this.localCp = localCp;
    }

    /**
     * Get SIBS Root node
     *
     * @return
     */
    @Override
    public final String getRootNode() {
        return this.rootNode;
    }

    /**
     * Get SIBS Root Header node
     *
     * @return
     */
    @Override
    public final String getRootHeaderNode() {
        return this.rootHeaderNode;
    }

    /**
     * Get SIBS Root Body node
     *
     * @return
     */
    @Override
    public final String getRootBodyNode() {
        return this.rootBodyNode;
    }

    /**
     * Get SIBS Root Body Sub node
     *
     * @return
     */
    @Override
    public final String getRootBodySubNode() {
        return this.rootBodySubNode;
    }

    /**
     * Get SIBS Source Transaction Node
     *
     * @return
     */
    @Override
    public final String getTransactionSourceNode() {
        return this.rootHeaderNode + this.dspSrc;
    }

    /**
     * Get SIBS Destination Transaction Node
     *
     * @return
     */
    @Override
    public final String getTransactionDestinationNode() {
        return this.rootHeaderNode + this.dspDst;
    }

    /**
     * Get SIBS Transaction Status Node
     *
     * @return
     */
    @Override
    public final String getTransactionStatusNode() {
        return this.rootHeaderNode + this.dspStatus;
    }

    /**
     * Get SIBS Transaction Code Node
     *
     * @return
     */
    @Override
    public final String getTransactionCodeNode() {
        return this.rootHeaderNode + (this.multipleTrcd ? this.appTrcds[0] : this.appTrcd);
    }

    /**
     * Get SIBS Transaction Code Default Node
     *
     * @return
     */
    @Override
    public final String getTransactionCodeDefaultNode() {
        return getTransactionCodeNode();
    }

    /**
     * Get SIBS Transaction Code Default Alternative Node
     *
     * @return
     */
    @Override
    public final String getTransactionCodeDefaultAlternativeNode() {
        return getTransactionCodeDefaultNode();
    }

    /**
     * Get SIBS Occurs Node
     *
     * @return
     */
    @Override
    public final String getOccursNode() {
        return this.rootHeaderNode + this.appOccurs;
    }

    /**
     * Get Merge Occurs Node
     *
     * @return
     */
    @Override
    public final String getMergeOccursNode() {
        // Returns null when no front output header was loaded.
        if (md_sibs_ws_out == null) {
            return null;
        }
        // The leading slash of appOccurs is stripped to get the field name, e.g. "/HDNREC" gives
        // "HDNREC". The field must exist in the front output header.
        return md_sibs_ws_out.getField(appOccurs.substring(appOccurs.indexOf("/") + 1)).getId();
    }

    /**
     * Get Merge Occurs Node Alias
     *
     * @return
     */
    @Override
    public final String getMergeOccursNodeAlias() {
        if (md_sibs_ws_out == null) {
            return null;
        }
        // The first alias of the occurs field in the front output header is used. That field must
        // have at least one alias.
        return md_sibs_ws_out.getField(appOccurs.substring(appOccurs.indexOf("/") + 1)).getAlias().get(0);
    }

    /**
     * Get SIBS More Record Node
     *
     * @return
     */
    public final String getMoreRecordNode() {
        return this.rootHeaderNode + this.appMore;
    }

    /**
     * Get SIBS Search Key Node
     *
     * @return
     */
    @Override
    public final String getSearchKey() {
        return this.rootHeaderNode + this.appKey;
    }

    /**
     * Get SIBS Softlock Key Node
     *
     * @return
     */
    public final String getSoftLockKey() {
        return this.rootHeaderNode + this.appSoftkey;
    }

    /**
     * Get SIBS Search Method Node
     *
     * @return
     */
    public final String getSearchMethod() {
        return this.rootHeaderNode + this.appMethod;
    }

    /**
     * Get SIBS Host Reference Node
     *
     * @return
     */
    public final String getHostReference() {
        return this.rootHeaderNode + this.hostReference;
    }

    /**
     * Get SIBS Default Application Code
     *
     * @return
     */
    public final String getDefaultApplicationCode() {
        return this.dftAppCode;
    }

    /**
     * Get SIBS Application User Node
     *
     * @return
     */
    public final String getApplicationUser() {
        return this.rootHeaderNode + this.appUser;
    }

    /**
     * Get Custom Code
     *
     * @return
     */
    public final String getCustomCode() {
        // Blank means no custom code.
        return this.customCode.trim().length() == 0 ? null : this.customCode;
    }

    /**
     * Load Back Error Format Definition (System-wide Error)
     *
     * @param oloader
     * @param node
     * @return
     * @throws Exception
     */
    protected final MessageDefinition loadBackErrorDefinition(OperationsLoader oloader, String node) throws Exception {
        ArrayList<FieldDefinition> afds = new ArrayList<FieldDefinition>();
        // A failed load yields an error body with no fields rather than an exception.
        try {
            afds.addAll(loadBackObject(oloader, "mmap_apperror.xml"));
        } catch (Exception ex) {
        }
        return new MessageDefinition(node, null, afds, null);
    }

    /**
     * Load Other Back Error Format Definition (Application Specific Error)
     *
     * @param oloader
     * @param node
     * @return
     * @throws Exception
     */
    protected final HashMap<String, MessageDefinition> loadOtherBackErrorDefinition(OperationsLoader oloader, String node) throws Exception {
        HashMap<String, MessageDefinition> hmds = new HashMap<String, MessageDefinition>();
        // Each error code comes from the two characters after the last underscore, lowercased:
        // "mmap_apperror_AB.xml" gives key "ab". A file that fails to load is left out of the map.
        // Two files that differ only in case map to one key, and the later one listed replaces the
        // earlier.
        File[] files = FileTools.listDirectory(this.path + CFG_MMAP_BE); // read mmap_apperror_XX.xml files
        for (File f : files) {
            String fname = f.getName();
            if (fname.startsWith("mmap_apperror_") && fname.endsWith(".xml")) {
                try {
                    int n = fname.lastIndexOf("_");
                    String errcd = fname.substring(n + 1, n + 3).toLowerCase();
                    ArrayList<FieldDefinition> afds = new ArrayList<FieldDefinition>();
                    afds.addAll(loadBackObject(oloader, fname));
                    MessageDefinition md = new MessageDefinition(errcd, null, afds, null);
                    hmds.put(errcd, md);
                } catch (Exception ex) {
                }
            }
        }
        return hmds;
    }

    /**
     * Load Front Error Format Definition (System-wide Error)
     *
     * @param oloader
     * @param node
     * @return
     * @throws Exception
     */
    protected final MessageDefinition loadFrontErrorDefinition(OperationsLoader oloader, String node) throws Exception {
        ArrayList<FieldDefinition> afds = new ArrayList<FieldDefinition>();
        try {
            afds.addAll(loadFrontObject(oloader, "mmap_apperror.xml"));
        } catch (Exception ex) {
        }
        return new MessageDefinition(node, null, afds, null);
    }

    /**
     * Load Other Front Error Format Definition (Application Specific Error)
     *
     * @param oloader
     * @param node
     * @param fehm
     * @return
     * @throws Exception
     */
    protected final HashMap<String, MessageDefinition> loadOtherFrontErrorDefinition(OperationsLoader oloader, String node, HashMap<String, MessageDefinition> fehm) throws Exception {
        HashMap<String, MessageDefinition> hmds = new HashMap<String, MessageDefinition>();
        // Front files are read the same way as in loadOtherBackErrorDefinition. Codes found only
        // in the back-end map are added afterwards, so a front file always takes precedence for
        // its code.
        File[] files = FileTools.listDirectory(this.path + CFG_MMAP_FE); // read mmap_apperror_XX.xml files
        for (File f : files) {
            String fname = f.getName();
            if (fname.startsWith("mmap_apperror_") && fname.endsWith(".xml")) {
                try {
                    int n = fname.lastIndexOf("_");
                    String errcd = fname.substring(n + 1, n + 3).toLowerCase();
                    ArrayList<FieldDefinition> afds = new ArrayList<FieldDefinition>();
                    afds.addAll(loadFrontObject(oloader, fname));
                    MessageDefinition md = new MessageDefinition(errcd, null, afds, null);
                    hmds.put(errcd, md);
                } catch (Exception ex) {
                }
            }
        }
        Iterator<String> ikeys = fehm.keySet().iterator();
        while (ikeys.hasNext()) {
            String fek = ikeys.next();
            if (!hmds.containsKey(fek)) {
                hmds.put(fek, fehm.get(fek));
            }
        }
        return hmds;
    }

    /**
     * Load Back Header Definition
     *
     * @param oloader
     * @param node
     * @return MessageDefinition (mmap_dspheader.xml <br>
     * mmap_appheader.xml or overwritable header)
     * @throws Exception
     */
    protected final MessageDefinition loadBackHeaderDefinition(OperationsLoader oloader, String node) throws Exception {
        ArrayList<FieldDefinition> afds = new ArrayList<FieldDefinition>();
        // Display header fields come first and application header fields follow. Either file
        // failing is skipped, so the header may hold only part of the fields, or none.
        try {
            afds.addAll(loadBackObject(oloader, "mmap_dspheader.xml"));
        } catch (Exception ex) {
        }
        try {
            afds.addAll(loadBackObject(oloader, "mmap_appheader.xml"));
        } catch (Exception ex) {
        }
        return new MessageDefinition(node, null, afds, null);
    }

    /**
     * Load Back Application Header Definition
     *
     * @param oloader
     * @param node
     * @return MessageDefinition (mmap_appheader.xml or overwritable header)
     * @throws Exception
     */
    protected final MessageDefinition loadBackHeaderDefinitionApp(OperationsLoader oloader, String node) throws Exception {
        ArrayList<FieldDefinition> afds = new ArrayList<FieldDefinition>();
        try {
            afds.addAll(loadBackObject(oloader, "mmap_appheader.xml"));
        } catch (Exception ex) {
        }
        return new MessageDefinition(node, null, afds, null);
    }

    /**
     * Load Front Input Header Definition
     *
     * @param oloader
     * @param node
     * @return MessageDefinition (mmap_dspheaderI.xml <br>
     * mmap_appheaderI.xml, falling back to mmap_dspheader.xml and mmap_appheader.xml)
     * @throws Exception
     */
    protected final MessageDefinition loadFrontHeaderDefinitionIn(OperationsLoader oloader, String node) throws Exception {
        ArrayList<FieldDefinition> afds = new ArrayList<FieldDefinition>();
        // The input-specific pair is used only if mmap_dspheaderI.xml loads. If just
        // mmap_appheaderI.xml fails, the header keeps the dsp fields alone with no fallback. If
        // the dsp file fails, both generic files are used instead.
        try {
            afds.addAll(loadFrontObject(oloader, "mmap_dspheaderI.xml"));
            try {
                afds.addAll(loadFrontObject(oloader, "mmap_appheaderI.xml"));
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
            try {
                afds.addAll(loadFrontObject(oloader, "mmap_dspheader.xml"));
            } catch (Exception exe) {
            }
            try {
                afds.addAll(loadFrontObject(oloader, "mmap_appheader.xml"));
            } catch (Exception exe) {
            }
        }
        return new MessageDefinition(node, null, afds, null);
    }

    /**
     * Load Front Output Header Definition
     *
     * @param oloader
     * @param node
     * @return MessageDefinition (mmap_dspheaderO.xml <br>
     * mmap_appheaderO.xml, falling back to mmap_dspheader.xml and mmap_appheader.xml)
     * @throws Exception
     */
    protected final MessageDefinition loadFrontHeaderDefinitionOut(OperationsLoader oloader, String node) throws Exception {
        ArrayList<FieldDefinition> afds = new ArrayList<FieldDefinition>();
        // Same rule as loadFrontHeaderDefinitionIn, with the output-specific "O" files.
        try {
            afds.addAll(loadFrontObject(oloader, "mmap_dspheaderO.xml"));
            try {
                afds.addAll(loadFrontObject(oloader, "mmap_appheaderO.xml"));
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
            try {
                afds.addAll(loadFrontObject(oloader, "mmap_dspheader.xml"));
            } catch (Exception exe) {
            }
            try {
                afds.addAll(loadFrontObject(oloader, "mmap_appheader.xml"));
            } catch (Exception exe) {
            }
        }
        return new MessageDefinition(node, null, afds, null);
    }

    /**
     * Load Back Object
     *
     * @param oloader
     * @param file
     * @return
     * @throws Exception
     */
    protected final ArrayList<FieldDefinition> loadBackObject(OperationsLoader oloader, String file) throws Exception {
        boolean found = false;
        String path_ = null;
        // The existence check result and resolved path are cached per file name. Only the first
        // outcome is stored. A cached hit skips the folder search, while a cached miss is searched
        // again without updating the cache.
        Boolean b = hmLoadBackObject.get(file);
        if (b != null) {
            found = b.booleanValue();
            path_ = hmLoadBackObject_.get(file);
        }

        // Back-end lookup prefers cfg_mmap/be/ and then cfg_mmap/fe/. When the folders are not
        // both present, it goes straight to the common cfg_mmap/ file.
        if (this.isFiltered) {
                if (!found) {
                    path_ = CFG_MMAP_BE + file;
                    found = FileTools.isFileExists(this.path + path_);
                }
                if (!found) {
                    path_ = CFG_MMAP_FE + file;
                    found = FileTools.isFileExists(this.path + path_);
                }
        }

        if (b == null) {
            hmLoadBackObject.put(file, found);
            hmLoadBackObject_.put(file, path_);
        }

        if (found) {
            return oloader.getMessageLoader().getFields(path_); // return specific back definition
        }

        return loadCommonObject(oloader, file); // return default definition
    }

    /**
     * Load Back Application Object - By Code
     *
     * @param oloader
     * @param file
     * @return
     * @throws Exception
     */
    protected final ArrayList<FieldDefinition> loadBackAppObject(OperationsLoader oloader, String file) throws Exception {
        boolean found = false;
        String path_ = null;
        Boolean b = hmLoadBackAppObject.get(file);
        if (b != null) {
            found = b.booleanValue();
            path_ = hmLoadBackAppObject_.get(file);
        }

        // Search order for a code such as "CI1234" with dftAppCode "DP": be/DP/mmap_CI1234.xml,
        // be/CI/mmap_CI1234.xml, be/mmap_CI1234.xml, fe/CI/mmap_CI1234.xml, fe/mmap_CI1234.xml,
        // then the common folders. The first hit wins. file must be at least two characters long,
        // because its first two characters name the subfolder.
        if (this.isFiltered) {
            if (!found && this.dftAppCode != null) {
                path_ = CFG_MMAP_BE + this.dftAppCode + "/" + "mmap_" + file + ".xml";
                found = FileTools.isFileExists(this.path + path_);
            }
            if (!found) {
                path_ = CFG_MMAP_BE + file.substring(0, 2) + "/" + "mmap_" + file + ".xml";
                found = FileTools.isFileExists(this.path + path_);
            }
            if (!found) {
                path_ = CFG_MMAP_BE + "mmap_" + file + ".xml";
                found = FileTools.isFileExists(this.path + path_);
            }
            if (!found) {
                path_ = CFG_MMAP_FE + file.substring(0, 2) + "/" + "mmap_" + file + ".xml";
                found = FileTools.isFileExists(this.path + path_);
            }
            if (!found) {
                path_ = CFG_MMAP_FE + "mmap_" + file + ".xml";

                found = FileTools.isFileExists(this.path + path_);
            }
        }

        if (b == null) {
            hmLoadBackAppObject.put(file, found);
            hmLoadBackAppObject_.put(file, path_);
        }

        if (found) {
            return oloader.getMessageLoader().getFields(path_); // return specific back definition
        }

        return loadCommonAppObject(oloader, file, file); // return default definition
    }

    /**
     * Load Front Application Object - By Code
     *
     * @param oloader
     * @param front_file
     * @param back_file
     * @return
     * @throws Exception
     */
    protected final ArrayList<FieldDefinition> loadFrontAppObject(OperationsLoader oloader, String front_file, String back_file) throws Exception {
        boolean found = false;
        String path_ = null;
        // The cache key is the front and back names joined, so a front name reused with a
        // different back name is resolved separately.
        Boolean b = hmLoadFrontAppObject.get(front_file + back_file);
        if (b != null) {
            found = b.booleanValue();
            path_ = hmLoadFrontAppObject_.get(front_file + back_file);
        }
        // Front-named files are tried before back-named ones, and front folders before back
        // folders. The dftAppCode folder comes first within each side, but only while dftAppCode
        // is non-null.
        if (this.isFiltered) {
            if (!found && this.dftAppCode != null) {
                path_ = CFG_MMAP_FE + this.dftAppCode + "/" + "mmap_" + front_file + ".xml";

                found = FileTools.isFileExists(this.path + path_);
            }
            if (!found) {
                path_ = CFG_MMAP_FE + back_file.substring(0, 2) + "/" + "mmap_" + front_file + ".xml";

                found = FileTools.isFileExists(this.path + path_);
            }
            if (!found) {
                path_ = CFG_MMAP_FE + "mmap_" + front_file + ".xml";

                found = FileTools.isFileExists(this.path + path_);
            }
            if (!found) {
                path_ = CFG_MMAP_FE + back_file.substring(0, 2) + "/" + "mmap_" + back_file + ".xml";

                found = FileTools.isFileExists(this.path + path_);
            }
            if (!found) {
                path_ = CFG_MMAP_FE + "mmap_" + back_file + ".xml";
                found = FileTools.isFileExists(this.path + path_);
            }
            if (!found) {
                if (this.dftAppCode != null) {
                    path_ = CFG_MMAP_BE + this.dftAppCode + "/" + "mmap_" + back_file + ".xml";

                    found = FileTools.isFileExists(this.path + path_);
                }
            }
            if (!found) {
                path_ = CFG_MMAP_BE + back_file.substring(0, 2) + "/" + "mmap_" + back_file + ".xml";

                found = FileTools.isFileExists(this.path + path_);
            }
            if (!found) {
                path_ = CFG_MMAP_BE + "mmap_" + back_file + ".xml";

                found = FileTools.isFileExists(this.path + path_);
            }
        }

        if (b == null) {
            hmLoadFrontAppObject.put(front_file + back_file, found);
            hmLoadFrontAppObject_.put(front_file + back_file, path_);
        }

        if (found) {
            return oloader.getMessageLoader().getFields(path_); // return specific definition
        }

        return loadCommonAppObject(oloader, front_file, back_file); // return default definition
    }

    /**
     * Load Front Object
     *
     * @param oloader
     * @param file
     * @return
     * @throws Exception
     */
    protected final ArrayList<FieldDefinition> loadFrontObject(OperationsLoader oloader, String file) throws Exception {
        boolean found = false;
        String path_ = null;
        Boolean b = hmLoadFrontObject.get(file);
        if (b != null) {
            b = b.booleanValue();
            path_ = hmLoadFrontObject_.get(file);
        }
        // Front-end lookup prefers cfg_mmap/fe/ and then cfg_mmap/be/, falling back to the common
        // folder.
        if (this.isFiltered) {
            if (!found) {
                path_ = CFG_MMAP_FE + file;
                found = FileTools.isFileExists(this.path + path_);
            }

            if (!found) {
                path_ = CFG_MMAP_BE + file;
                found = FileTools.isFileExists(this.path + path_);
            }

        }

        if (b == null) {
            hmLoadFrontObject.put(file, found);
            hmLoadFrontObject_.put(file, path_);
        }

        if (found) {
            return oloader.getMessageLoader().getFields(path_); // return specific definition
        }

        return loadCommonObject(oloader, file); // return default definition
    }

    /**
     * Load Common Application Object - By Code
     *
     * @param oloader
     * @param front_file
     * @param back_file
     * @return
     * @throws Exception
     */
    protected final ArrayList<FieldDefinition> loadCommonAppObject(OperationsLoader oloader, String front_file, String back_file) throws Exception {
        boolean found = false;
        String path_ = null;
        Boolean b = hmLoadCommonAppObject.get(front_file + back_file);
        if (b != null) {
            found = b.booleanValue();
            path_ = hmLoadCommonAppObject_.get(front_file + back_file);
        }

        // Common lookup tries cfg_mmap/<first two chars>/ before cfg_mmap/ itself, for the front
        // name first and then the back name. Both names need at least two characters.
        if (!found) {
            path_ = CFG_MMAP + front_file.substring(0, 2) + "/" + "mmap_" + front_file + ".xml";

            found = FileTools.isFileExists(this.path + path_);
        }
        if (!found) {
            path_ = CFG_MMAP + "mmap_" + front_file + ".xml";

            found = FileTools.isFileExists(this.path + path_);
        }
        if (!found) {
            path_ = CFG_MMAP + back_file.substring(0, 2) + "/" + "mmap_" + back_file + ".xml";

            found = FileTools.isFileExists(this.path + path_);
        }
        if (!found) {
            path_ = CFG_MMAP + "mmap_" + back_file + ".xml";

            found = FileTools.isFileExists(this.path + path_);
        }

        if (b == null) {
            hmLoadCommonAppObject.put(front_file + back_file, found);
            hmLoadCommonAppObject_.put(front_file + back_file, path_);
        }

        if (found) {
            return oloader.getMessageLoader().getFields(path_); // return common definition
        }

        // Callers treat null as "no layout". loadFrontMessageDefinition and
        // loadBackMessageDefinition then return a wrapper with no body definitions.
        // getApplicationMessageMap passes the null on.
        return null; // no definition found
    }

    /**
     * Load Common Object - By Code
     *
     * @param oloader
     * @param file
     * @return
     * @throws Exception
     */
    protected final ArrayList<FieldDefinition> loadCommonObject(OperationsLoader oloader, String file) throws Exception {
        // No existence check is made here. Callers wrap this in try/catch, so a failed load just
        // leaves their field list without these fields.
        return oloader.getMessageLoader().getFields(CFG_MMAP + file);
    }

    /**
     * Load Front Message Definition
     *
     * @param front_name
     * @param back_name
     * @param occurNode
     * @param occurElement
     * @param occurs
     * @param length
     * @param adjust
     * @return
     * @throws Exception
     */
    public final DefinitionWrapper loadFrontMessageDefinition(String front_name, String back_name, String occurNode, String occurElement, int occurs, int length, boolean adjust) throws Exception {
        // Front layout resolution may fall back to the back-end name and folders.
        ArrayList<FieldDefinition> afds = this.loadFrontAppObject(oloader, front_name, back_name);
        if (afds == null) {
            return new DefinitionWrapper(null, occurs, occurs);
        }
        return loadMessageDefinition(afds, occurNode, occurElement, occurs, length, adjust, null);
    }

    /**
     * Load Back Message Definition
     *
     * @param name
     * @param occurNode
     * @param occurElement
     * @param occurs
     * @param length
     * @param adjust
     * @param data
     * @return
     * @throws Exception
     */
    public final DefinitionWrapper loadBackMessageDefinition(String name, String occurNode, String occurElement, int occurs, int length, boolean adjust, byte[] data) throws Exception {
        ArrayList<FieldDefinition> afds = this.loadBackAppObject(oloader, name);
        if (afds == null) {
            return new DefinitionWrapper(null, occurs, occurs);
        }
        return loadMessageDefinition(afds, occurNode, occurElement, occurs, length, adjust, data);
    }

    /**
     * Load Message Definition
     *
     * @param afds
     * @param occurNode
     * @param occurElement
     * @param occurs
     * @param length
     * @param adjust
     * @param data
     * @return
     * @throws Exception
     */
    private final DefinitionWrapper loadMessageDefinition(ArrayList<FieldDefinition> afds, String occurNode, String occurElement, int occurs, int length, boolean adjust, byte[] data) throws Exception {

        MessageDefinition[] md_bodys = new MessageDefinition[0];
        int occurs_ = occurs;
        // Re-derives the occurrence count from the received byte length when adjust is set and
        // more than one occurrence was asked for. Example: field lengths 10, 5 and 5 give total
        // 20; length 45 gives occ 2 and rmd 5. Since 5 is less than the first field's 10, a third
        // record is counted only if data from byte 40 onward holds a byte other than 0x40 or 0x20.
        // Length 52 gives rmd 12, which is at least 10, so occ becomes 3. afds must be non-empty
        // with a positive total length, or the division and afds.get(0) throw.
        if (adjust && occurs > 1 && length > 0) { // adjustable request
            int total = 0;
            for (FieldDefinition fd : afds) {
                total = total + fd.getLength();
            }
            int occ = length / total;
            int rmd = length % total;
            if (rmd > 0) {
                if (rmd >= afds.get(0).getLength()) { // first field only
                    occ++;
                } else {
                    // count the partial record only if its remaining bytes are not all blanks (EBCDIC or ASCII space)
                    if (data != null && data.length > 0) {
                        int pos = total * occ;
                        boolean hasData = false;
                        for (int i = pos; i < data.length; i++) {
                            if (data[i] != (byte) 0x40 && data[i] != (byte) 0x20) {
                                hasData = true;
                                break;
                            }
                        }
                        if (hasData) {
                            occ++;
                        }
                    } else if (data == null) { // default incremental
                        occ++;
                    }
                }
            }
            occurs_ = occ;
        } else if (adjust && length <= 0) { // empty response
            occurs_ = 0;
        }

        OccurrenceDefinition od = null;
        // Each occurrence gets cloned fields with ids suffixed "_@" plus the index, e.g. "AMT_@0",
        // "AMT_@1". This keeps repeated records apart. Counts of 0 or 1 share the original field
        // list and have no OccurrenceDefinition.
        if (occurs_ > 1) { // one body definition per occurrence
            md_bodys = new MessageDefinition[occurs_];
            od = new OccurrenceDefinition(occurNode, occurs_, occurElement);
            for (int i = 0; i < occurs_; i++) {
                ArrayList<FieldDefinition> afds_occur = new ArrayList<FieldDefinition>();
                for (FieldDefinition fd : afds) {
                    String occur_id = fd.getId() + "_@" + Integer.toString(i);
                    afds_occur.add(fd.clone(occur_id));
                }
                md_bodys[i] = new MessageDefinition(occurNode, od, afds_occur, null);
            }
        } else { // single body definition
            md_bodys = new MessageDefinition[]{new MessageDefinition(occurNode, od, afds, null)};
        }

        // Carries both the requested count and the count actually used, so callers can tell when
        // adjustment changed it.
        return new DefinitionWrapper(md_bodys, occurs, occurs_);
    }

    /**
     * Get Front Header Format Input Definition
     *
     * @return
     */
    public final MessageDefinition getFrontHeaderFormatInput() {
        // Falls back to the back-end header when no filtered front input header exists.
        if (md_sibs_ws_in != null) {
            return md_sibs_ws_in;
        }
        return getBackHeaderFormat();
    }

    /**
     * Get Front Header Format Output Definition
     *
     * @return
     */
    public final MessageDefinition getFrontHeaderFormatOutput() {
        // Falls back to the back-end header when no filtered front output header exists.
        if (md_sibs_ws_out != null) {
            return md_sibs_ws_out;
        }
        return getBackHeaderFormat();
    }

    /**
     * Get Back Header Format Definition
     *
     * @return
     */
    public final MessageDefinition getBackHeaderFormat() {
        return md_sibs_host;
    }

    /**
     * Get Front Error Format Definition
     *
     * @return
     */
    public final MessageDefinition getFrontErrorFormat() {
        // Falls back to the back-end error body when no front error definition exists.
        if (md_apperr_ab_ws != null) {
            return md_apperr_ab_ws;
        }
        return getBackErrorFormat();
    }

    public final HashMap<String, MessageDefinition> getOtherFrontErrorFormat() {
        // Falls back to the back-end per-code error map when front definitions were not loaded.
        if (md_apperr_ax_ws != null) {
            return md_apperr_ax_ws;
        }
        return getOtherBackErrorFormat();
    }

    /**
     * Get Back Error Format Definition
     *
     * @return
     */
    public final MessageDefinition getBackErrorFormat() {
        return md_apperr_ab_host;
    }

    public final HashMap<String, MessageDefinition> getOtherBackErrorFormat() {
        return md_apperr_ax_host;
    }

    /**
     * Get Operations Definition
     *
     * @param path
     * @return
     * @throws Exception
     */
    @Override
    public final OperationsDefinition getOperationsDefinition(String path) throws Exception {
        return oloader.getOperationsDefinition(path);
    }

    /**
     * Get View Definition: message.footer
     *
     * @return MessageDefinition
     */
    public final MessageDefinition getViewDefinition() {

        HashMap<String, MappedDefinition> hmapped = new HashMap<String, MappedDefinition>();
        // Field ids here match the last segment of the keys set by addViewBuffer.
        FieldDefinition mntLogKeyField = new FieldDefinition("", "MNTLOGKEY", null, null, null, 21, 100, 0, null, null, 0, null, (byte) 0, null, null, null, null, false, null);
        hmapped.put("message/footer/MNTLOGKEY", null);
        FieldDefinition sftLogKeyField = new FieldDefinition("", "SFTLOGKEY", null, null, null, 21, 100, 0, null, null, 0, null, (byte) 0, null, null, null, null, false, null);
        hmapped.put("message/footer/SFTLOGKEY", null);

        // root node
        ArrayList<FieldDefinition> afields = new ArrayList<FieldDefinition>();
        afields.add(mntLogKeyField);
        afields.add(sftLogKeyField);
        return new MessageDefinition("message/footer", null, afields, null);
    }

    /**
     * Add system buffer keys for view
     *
     *
     * @return
     */
    public final Buffer addViewBuffer(OperationsExecution oe) {
        // system buffer
        Buffer b = new Buffer("work");
        // Footer keys map to the full header paths of the search key and soft lock key nodes.
        b.setBuffer("message/footer/MNTLOGKEY", new MappedDefinition("MNTLOGKEY", null, null, getSearchKey()));
        b.setBuffer("message/footer/SFTLOGKEY", new MappedDefinition("SFTLOGKEY", null, null, getSoftLockKey()));

        return b;
    }

    /**
     * Add system buffer keys for page
     *
     *
     * @return
     */
    public final Buffer addPageBuffer(OperationsExecution oe) {
        // system buffer
        Buffer b = new Buffer("work");
        b.setBuffer("message/footer/CHKBOX", new MappedDefinition("CHKBOX", null, "", null));

        // The markup is stored with < and > written as character references.
        b.setBuffer("message/footer/VIEW", new MappedDefinition("VIEW", null, "&#x3c;img src=\"images/view.png\" border=\"0\" /&#x3e;", null));

        b.setBuffer("message/footer/DELETE", new MappedDefinition("DELETE", null, "&#x3c;img src=\"images/delete.png\" border=\"0\" /&#x3e;", null));

        b.setBuffer("message/footer/EDIT", new MappedDefinition("EDIT", null, "&#x3c;img src=\"images/edit.png\" border=\"0\" /&#x3e;", null));

        b.setBuffer("message/footer/SELECT", new MappedDefinition("SELECT", null, "&#x3c;img src=\"images/select.png\" border=\"0\" /&#x3e;", null));

        return b;
    }

    /**
     * Get Page Definition: message.footer
     *
     * @return MessageDefinition
     */
    public final MessageDefinition getPageDefinition() {

        HashMap<String, MappedDefinition> hmapped = new HashMap<String, MappedDefinition>();
        // Field ids here match the last segment of the keys set by addPageBuffer.
        FieldDefinition chkboxField = new FieldDefinition("", "CHKBOX", null, null, null, 21, 100, 0, null, null, 0, null, (byte) 0, null, null, null, null, false, null);
        hmapped.put("message/footer/CHKBOX", null);
        FieldDefinition viewField = new FieldDefinition("", "VIEW", null, null, null, 21, 100, 0, null, null, 0, null, (byte) 0, null, null, null, null, false, null);
        hmapped.put("message/footer/VIEW", null);
        FieldDefinition deleteField = new FieldDefinition("", "DELETE", null, null, null, 21, 100, 0, null, null, 0, null, (byte) 0, null, null, null, null, false, null);
        hmapped.put("message/footer/DELETE", null);
        FieldDefinition editField = new FieldDefinition("", "EDIT", null, null, null, 21, 100, 0, null, null, 0, null, (byte) 0, null, null, null, null, false, null);
        hmapped.put("message/footer/EDIT", null);
        FieldDefinition selectField = new FieldDefinition("", "SELECT", null, null, null, 21, 100, 0, null, null, 0, null, (byte) 0, null, null, null, null, false, null);
        hmapped.put("message/footer/SELECT", null);

        // root node
        ArrayList<FieldDefinition> afields = new ArrayList<FieldDefinition>();
        afields.add(chkboxField);
        afields.add(viewField);
        afields.add(deleteField);
        afields.add(editField);
        afields.add(selectField);
        return new MessageDefinition("message/footer", null, afields, null);
    }

    /**
     * Get Phoenix Path
     *
     * @return
     */
    @Override
    public final String getPhoenixPath() {
        return this.path;
    }

    /**
     * Get Operations Loader
     *
     * @return
     */
    @Override
    public final OperationsLoader getOperationsLoader() {
        return this.oloader;
    }

    /**
     * Get Message Loader
     *
     * @return
     */
    @Override
    public final MessageLoader getMessageLoader() {
        return this.oloader.getMessageLoader();
    }

    /**
     * Get Application Message Map
     *
     * @param name
     * @return
     * @throws Exception
     */
    @Override
    public final ArrayList<FieldDefinition> getApplicationMessageMap(String name) throws Exception {
        return loadBackAppObject(oloader, name);
    }

    /**
     * Get Header Definitions
     *
     * @return
     */
    @Override
    public final MessageDefinition getHeaderDefinitions() {
        return md_sibs_host;
    }

    @Override
    public final ProprietaryInterface clone() {

        // Returns null if building the new parser throws.
        ProprietaryInterface parser = null;
        try {
            parser = new SLMBASEParser(this.path, this.dftAppCode, this.forbidalias, this.rootNode, this.headerNode, this.bodyNode, this.bodySubNode, this.dspSrc, this.dspDst, this.dspStatus, this.appOccurs, this.multipleTrcd ? String.join(",", this.appTrcds) : this.appTrcd, this.appMore, this.appKey, this.appUser, this.appMethod, this.appSoftkey, this.appResponse, this.hostReference, this.localCp, this.customCode);
        } catch (Exception ex) {
        }
        return parser;
    }
}
