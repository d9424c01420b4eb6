package com.braledex.fenghuang.sms.textmagic;

/**
 * Value class to encapsulate the elements of an TextMagic response.
 */
public class ResponseObjectTextMagic {

    /**
     * respcode and resptext come from the HTTP status line, e.g. "201" and "Created". They are set
     * even when the JSON body could not be read.
     */
    private String respcode;
    private String resptext;
    /**
     * The remaining seven fields are all null whenever the body was missing or any one of its keys
     * failed to parse.
     */
    private String id;
    private String href;
    private String type;
    private String sessionId;
    private String bulkId;
    private String messageId;
    private String scheduleId;

    /**
     * Constructor to create new instance of ResponseObjectTextMagic.
     * @param respcode Response code for www half
     * @param resptext Response text for www half
     * @param id Textmagic messaging ID
     * @param href Textmagic resource link
     * @param type Textmagic messaging type
     * @param sessionId Textmagic session ID
     * @param bulkId Textmagic bulk ID
     * @param messageId Textmagic message ID
     * @param scheduleId Textmagic schedule ID
     */
    public ResponseObjectTextMagic(
    String respcode,
    String resptext,
    String id,
    String href,
    String type,
    String sessionId,
    String bulkId,
    String messageId,
    String scheduleId
     ) {
        this.respcode = respcode;
        this.resptext = resptext;
        this.id = id;
        this.href = href;
        this.type = type;
        this.sessionId = sessionId;
        this.bulkId = bulkId;
        this.messageId = messageId;
        this.scheduleId = scheduleId;
    }//CTOR

    /**
     * Returns the (www half) Response code.
     * @return The (www half) Response code for the TextMagic request
     */
    public final String getResponseCode() {
        // A string, not an int; compare it as text or parse it first.
        return respcode;
    }//getResponseCode

    /**
     * Returns the (www half) Response text.
     * @return The (www half) Response text for the TextMagic request
     */
    public final String getResponseText() {
        return resptext;
    }//getResponseText

    /**
     * Returns the Textmagic ID.
     * @return The Textmagic ID
     */
    public final String getID() {
        return id;
    }//getID

    /**
     *  Returns the Textmagic resource link.
     * @return The Textmagic resource link
     */
    public final String getResourceLink() {
        return href;
    }//getResourceLink

    /**
     *  Returns the Textmagic type.
     * @return The Textmagic type
     */
    public final String getType() {
        return type;
    }//getType

    /**
     *  Returns the Textmagic session ID.
     * @return The Textmagic session ID
     */
    public final String getSessionID() {
        return sessionId;
    }//getSessionID

    /**
     *  Returns the Textmagic bulk ID.
     * @return The Textmagic bulk ID
     */
    public final String getBulkID() {
        return bulkId;
    }//getBulkID

    /**
     *  Returns the Textmagic message ID.
     * @return The Textmagic message ID
     */
    public final String getMessageID() {
        return messageId;
    }//getMessageID

    /**
     *  Returns the Textmagic schedule ID.
     * @return The Textmagic schedule ID
     */
    public final String getScheduleID() {
        return scheduleId;
    }//getScheduleID

}//ResponseObjectTextMagic
