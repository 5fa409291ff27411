/*
 * A plain holder whose three public string fields are set and read directly; it has no logic.
 */
package com.obrotro.data.identity;

/**
 * The recipient's identity document, recorded on delivery; the field names are the JSON keys sent
 * with the scan.
 */
public class Identity {
    public String identification_document;
    public String identification_validity;
    public String identification_number;
}
