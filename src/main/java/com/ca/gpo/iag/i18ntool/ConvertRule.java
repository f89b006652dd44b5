package com.ca.gpo.iag.i18ntool;

/**
 * rule converting one token to another
 */
class ConvertRule {
    //token to read
    private String from;
    //token to write
    private String to;

    /**
     * Both tokens are kept exactly as given; null is not checked.
     */
    public ConvertRule(String f, String t) {
        from = f;
        to = t;
    }

    public String getFromString() {
        return from;
    }

    public String getToString() {
        return to;
    }

}
