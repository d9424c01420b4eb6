package com.braledex.fenghuang.sms.textmagic;

import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.parser.JSONParser;
import com.braledex.crossroads.phoenix.sockets.HTTPClient;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class to send sms messages via TextMagic using http sending mechanism.
 *
 */
public class SendSMSTextMagic {

    /**
     * Used both as the host to connect to and as the host passed with each request.
     */
    private static final String REMOTEIP = "rest.textmagic.com";
    private static final int REMOTEPORT = 443;
    private static final boolean REMOTESSL = true;
    private static final String REMOTEURI = "/api/v2/messages";

    /**
     * Used only by the convenience senders; callers needing other credentials build a
     * RequestObjectTextMagic themselves.
     */
    private static final String APIUSER = "YOUR_API_USER";
    private static final String APIKEY = "YOUR_API_KEY";

    /**
     * Static method to send a text message to a single phone.
     * @param phone Phone to send text message to
     * @param message Message to send
     * @return Response from TextMagic
     * @throws Exception any error encountered
     */
    public static final ResponseObjectTextMagic sendTextMessage(
    String phone,
    /**
     * Phone to send text message to.
     */
                                                               String message/**
     * Message to send.
     */
     ) throws Exception {
        // Single-phone and sender-less variants all funnel into the array-and-sender overload; a
        // null sender means no from field is sent.
        return sendTextMessage(new String[]{phone}, null, message);
    }//sendTextMessage

    /**
     * Static method to send a text message to an array of phones.
     * @param phone Phones to send text to
     * @param message Message to send
     * @return Response from TextMagic
     * @throws Exception any error encountered.
     */
    public static final ResponseObjectTextMagic sendTextMessage(String[] phone, String message) throws Exception {
        return sendTextMessage(phone, null, message);
    }//sendTextMessage

    /**
     * Static method to send a text message from a sender to a single phone.
     * @param sender Sender ID
     * @param phone Phone to send text message to
     * @param message Message to send
     * @return Response from TextMagic
     * @throws Exception any error encountered
     */
    public static final ResponseObjectTextMagic sendTextMessage(String sender, String phone, String message) throws Exception {
        return sendTextMessage(new String[]{phone}, sender, message);
    }//sendTextMessage

    /**
     * Static method to send a text message from a sender to an array of phones.
     * @param phone Phones to send text to
     * @param sender Sender ID
     * @param message Message to send
     * @return Response from TextMagic
     * @throws Exception any error encountered
     */
    public static final ResponseObjectTextMagic sendTextMessage(String[] phone, String sender, String message) throws Exception {
        // Fixed 5000 ms connect and 30000 ms response timeouts, and no reference is attached.
        return sendTextMessage(
                new RequestObjectTextMagic(
                        REMOTEIP,
                        REMOTEPORT,
                        REMOTESSL,
                        REMOTEURI,
                        APIUSER,
                        APIKEY,
                        5000,
                        30000,
                        message,
                        phone,
                        sender,
                        null));
    }//sendTextMessage

    /**
     * Static method to send a request by a RequestObjectTextMagic.
     * @param reqs RequestObjectTextMagic representing request to send to Gateway
     * @return Response as a ResponseObjectTextMagic
     * @throws Exception any error encountered
     */
    public static final ResponseObjectTextMagic sendTextMessage(RequestObjectTextMagic reqs) throws Exception {

        // Submit message
        ResponseObjectTextMagic ro = null;
        HTTPClient http = null;
        // Query parameters stay empty; all data travels in the form body.
        HashMap<String, String> hparm = new HashMap<String, String>();
        HashMap<String, String> hhead = new HashMap<String, String>();
        String text = null;
        try {
            // If encoding throws, the raw text is sent as is.
            text = URLEncoder.encode(reqs.getText(), "UTF-8");
        }//try
        catch (Exception ex) {
            text = reqs.getText();
        }//catch
        ArrayList<String> aphones = new ArrayList<String>();
        // A null array throws NullPointerException here. Null and empty entries are dropped, so
        // {"a", "", null, "b"} gives "&phones=a,b".
        for (String phone : reqs.getPhones()) {
            if (phone != null && phone.length() > 0)
                aphones.add(phone);
        }//for
        try {
            http = new HTTPClient(reqs.getRemoteIP(),
                    reqs.getRemotePort(),
                    reqs.isRemoteSSL(),
                    reqs.getTimeoutConnect(),
                    reqs.getTimeoutResponse());
            StringBuilder sb = new StringBuilder();
            sb.append("text=" + text);

            StringBuilder sbphone = new StringBuilder();
            sbphone.append("&phones=");
            for (String phone: aphones) {
                sbphone.append(URLEncoder.encode(phone, "UTF-8") + ",");
            }//for
            // Drop the trailing separator
            String strphone = sbphone.toString();
            // "&phones=a,b," becomes "&phones=a,b". With no usable phone this cuts the "=" instead
            // and leaves "&phones".
            strphone = strphone.substring(0, strphone.length()-1);
            sb.append(strphone);
            if (reqs.getReference() != null && reqs.getReference().length() > 0)
                sb.append("&referenceId=" + URLEncoder.encode(reqs.getReference(), "UTF-8"));
            if (reqs.getSender() != null && reqs.getSender().length() > 0)
                sb.append("&from=" + URLEncoder.encode(reqs.getSender(), "UTF-8"));
            // Content-Length must match these bytes, so it is taken from bdata rather than from
            // the string length.
            byte[] bdata = StringTools.toByteArray(sb.toString());
            // Credentials go in the X-TM-Username and X-TM-Key headers, never in the body.
            hhead.put("X-TM-Username", reqs.getApiUser());
            hhead.put("X-TM-Key", reqs.getApiKey());
            hhead.put("Content-Type", "application/x-www-form-urlencoded");
            hhead.put("Content-Length", Integer.toString(bdata.length));
            ro = sendTextMessage(http,
                    reqs.getRemoteIP(),
                    reqs.getRemoteURI(),
                    hparm,
                    hhead,
                    bdata,
                    reqs.getReference());
        }//try
        catch (Exception ex) {
            // Rethrown unchanged; the finally block still closes the connection.
            throw ex;
        }//catch
        finally {
            // Close errors are swallowed so they cannot hide the result or an earlier exception.
            if (http != null)
                try { http.close(); } catch (Exception ex2) {}
        }//finally

        // Return
        return ro;
    }//sendTextMessage

    private static final ResponseObjectTextMagic sendTextMessage(
    HTTPClient http,
    /**
     * HTTP connection.
     */
                                                  String remoteIp,
    /**
     * IP of messaging gateway.
     */
                                                                                                          String uri,
    /**
     * URI on remote messaging gateway.
     */
                                                  HashMap<String,String> hparm,
    /**
     * HTTP parameters to send.
     */
                                                  HashMap<String,String> hhead,
    /**
     * HTTP headers to send.
     */
                                                  byte[] bdata,
    /**
     * Data to send with request.
     */
                                                  String ref/**
     * Reference.
     */
     ) throws Exception {
        // Submit message
        HTTPMessage resp = http.writeAndRead(remoteIp, uri, hparm, hhead, "POST", bdata, true, true);
        // Stays null, and is returned as null, when no response came back.
        ResponseObjectTextMagic ro = null;
        if (resp != null) {
            byte[] bresp = resp.getData();
            BufferedReader br = null;
            InputStreamReader isr = null;
            ByteArrayInputStream bais = null;
            try {
                bais = new ByteArrayInputStream(resp.getHeader());
                isr = new InputStreamReader(bais);
                br = new BufferedReader(isr);
                String resphead = br.readLine();
                // Split on spaces, "HTTP/1.1 201 Created" gives "201" at index 1 and "Created" at
                // index 2; a reason of several words keeps only its first word at index 2, and a
                // status line with no reason gives a null text.
                String[] respheads = StringTools.tokenize(resphead, " ");
                String resptext = respheads.length > 2 ? respheads[2] : null;
                try {
                    if (bresp != null) {
                        JSONParser json = new JSONParser(bresp);
                        // Any missing key or malformed body throws here and is swallowed, leaving
                        // ro null for the fallback below.
                        ro = new ResponseObjectTextMagic(respheads[1], resptext, json.getRootElement().getChild("id").getValue(), json.getRootElement().getChild("href").getValue(),
                                json.getRootElement().getChild("type").getValue(), json.getRootElement().getChild("sessionId").getValue(),
                                json.getRootElement().getChild("bulkId").getValue(), json.getRootElement().getChild("messageId").getValue(),
                                json.getRootElement().getChild("scheduleId").getValue());
                    }//if
                }//try
                catch (Exception exignore) {}
                // The fallback keeps the status code and text even when the body is empty or
                // unreadable.
                if (ro == null)
                    ro = new ResponseObjectTextMagic(respheads[1], resptext, null, null, null, null, null, null, null);
            }//try
            catch (Exception ex) {
                throw ex;
            }//catch
            finally {
                // Readers are closed outermost first, and each close error is ignored.
                if (br != null)
                    try { br.close(); } catch (Exception ex2) {} br = null;
                if (isr != null)
                    try { isr.close(); } catch (Exception ex2) {} isr = null;
                if (bais != null)
                    try { bais.close(); } catch (Exception ex2) {} bais = null;
            }//finally
        }//if

        // Return
        return ro;
    }//sendTextMessage
}//SendSMSTextMagic
