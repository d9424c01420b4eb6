package com.braledex.fenghuang.sms.textmagic;

/**
 * Value class to encapsulate the elements of an TextMagic request in order to
 * send an SMS message.
 *
 */
public class RequestObjectTextMagic {

    /**
     * Host name or IP handed to the HTTP client; the convenience senders in SendSMSTextMagic pass
     * a host name here, not a numeric address.
     */
    private String remoteIp;
    private int remotePort;
    private boolean remoteSSL;
    private String remoteURI;
    private String apiUser;
    private String apiKey;
    /**
     * Both timeouts are in milliseconds; the convenience senders use 5000 (5 s) to connect and
     * 30000 (30 s) to wait for the response.
     */
    private int timeout_connect;
    private int timeout_response;
    /**
     * Held unencoded; the sender URL-encodes it as UTF-8 when it builds the form body.
     */
    private String text;
    /**
     * Must not be null, because the sender iterates it directly; null or empty entries inside it
     * are skipped when the body is built.
     */
    private String[] phones;
    /**
     * sender and ref are optional: null or empty leaves the from and referenceId fields out of the
     * request.
     */
    private String sender;
    private String ref;

    /**
     * Constructor to create new instance of RequestObjectTextMagic.
     * @param remoteIp Remote IP of TextMagic server
     * @param remotePort Remote port of TextMagic server
     * @param remoteSSL Whether to use SSL for connecting to TextMagic
     * @param remoteURI Remote URI of TextMagic messaging resource
     * @param apiUser TextMagic API User
     * @param apiKey TextMagic API Key
     * @param timeout_connect Connection timeout
     * @param timeout_response Response timeout
     * @param text Message to send
     * @param phones Array of phones to send the message to
     * @param sender Optional alpha or numeric string as sender ID
     * @param ref Optional reference
     */
    public RequestObjectTextMagic(
    String remoteIp,
    int remotePort,
    boolean remoteSSL,
    String remoteURI,
    String apiUser,
    String apiKey,
    int timeout_connect,
    int timeout_response,
    String text,
    String[] phones,
    String sender,
    String ref
     ) {
        // No argument is checked here; every value is stored exactly as given.
        this.remoteIp = remoteIp;
        this.remotePort = remotePort;
        this.remoteSSL = remoteSSL;
        this.remoteURI = remoteURI;
        this.apiUser = apiUser;
        this.apiKey = apiKey;
        this.timeout_connect = timeout_connect;
        this.timeout_response = timeout_response;
        this.text = text;
        // The array is kept by reference, so later changes by the caller show through getPhones().
        this.phones = phones;
        this.sender = sender;
        this.ref = ref;
    }//CTOR

    /**
     * Returns the remote IP of TextMagic server.
     * @return The remote IP of TextMagic server
     */
    public String getRemoteIP() {
        return remoteIp;
    }//getRemoteIP

    /**
     * Returns the remote port of TextMagic server.
     * @return The remote port of TextMagic server
     */
    public int getRemotePort() {
        return remotePort;
    }//getRemotePort

    /**
     * Returns whether or not SSL is used for connecting to TextMagic.
     * @return Whether or not SSL is used for connecting to TextMagic
     */
    public boolean isRemoteSSL() {
        return remoteSSL;
    }//isRemoteSSL

    /**
     * Returns the remote uri of TextMagic messaging resource.
     * @return The remote uri of TextMagic messaging resource
     */
    public String getRemoteURI() {
        return remoteURI;
    }//getRemoteURI

    /**
     * Returns the TextMagic API User to use for sending message.
     * @return The TextMagic API User to use for sending message
     */
    public String getApiUser() {
        return apiUser;
    }//getApiUser

    /**
     * Returns the TextMagic API Key to use for sending message.
     * @return The TextMagic API Key to use for sending message
     */
    public String getApiKey() {
        return apiKey;
    }//getApiKey

    /**
     * Returns timeout for connecting to TextMagic.
     * @return Timeout for connecting to TextMagic in milliseconds
     */
    public int getTimeoutConnect() {
        return timeout_connect;
    }//getTimeoutConnect

    /**
     * Returns timeout for receiving a response from TextMagic.
     * @return Timeout for receiving a response from TextMagic in milliseconds
     */
    public int getTimeoutResponse() {
        return timeout_response;
    }//getTimeoutResponse

    /**
     * Returns the message to send.
     * @return The message to send
     */
    public String getText() {
        return text;
    }//getText

    /**
     * Returns the phones to send the message to.
     * @return The phones to send the message to
     */
    public String[] getPhones() {
        // Returns the stored array itself, not a copy; changes to it alter what is sent.
        return phones;
    }//getPhones

    /**
     * Returns an optional alphanumeric string as sender ID.
     * @return An optional alpha or numeric string as sender ID
     */
    public String getSender() {
        return sender;
    }//getSender

    /**
     * Returns an optional reference.
     * @return An optional reference 
     */
    public String getReference() {
        return ref;
    }//getReference

}//RequestObjectTextMagic
