/*
 * Checked exception that carries a numeric code and an optional detail text alongside the message.
 */
package com.ca.gpo.iag.i18ntool;

public class I18ntoolException extends Exception
{
    private int code;
    private String detail;

    public I18ntoolException(int code, String message, String detailMessage)
    {
        super(message);
        this.code = code;
        this.detail = detailMessage;
    }

    public I18ntoolException(int code, String message)
    {
        super(message);
        this.code = code;
    }

    /**
     * This form sets code 0 and leaves the detail null.
     */
    public I18ntoolException(String message)
    {
        super(message);
        this.code = 0;
    }

    public String getDetailMessage()
    {
        return detail;
    }

    public int getCode()
    {
        return code;
    }
}
