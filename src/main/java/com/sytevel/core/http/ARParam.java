/*
 * Holds one request parameter, either a plain key/value attribute or a file reference, and
 * URL-encodes its value for debug output. ARParams creates these, and Session reads their key,
 * value, fileName and mimeType when it builds query strings, form bodies and multipart parts.
 */
package com.sytevel.core.http;

import java.io.InputStream;
import java.net.URLEncoder;

public class ARParam {
    
    // public constants
    public final static int PARAM_TYPE_ATTRIBUTE = 0;
    public final static int PARAM_TYPE_FILE = 1;
    
    // public properties
    public String key = "";
    public String value;
    public int paramType = PARAM_TYPE_ATTRIBUTE;
    public String fileName;
    public String mimeType;
    public InputStream stream;
    public Boolean isOauth = false;
    
    // for debugging
    public String toString() {
        String returnValue = "";
        try {
            // Only attributes produce text: file parameters return an empty string, and a null
            // value prints as key=NULL.
            if (paramType == PARAM_TYPE_ATTRIBUTE && value != null)
               returnValue = String.format("%s=%s", key, encodedValue());
            else if (paramType == PARAM_TYPE_ATTRIBUTE && value == null)
                returnValue = String.format("%s=%s", key, "NULL");
        } catch (Exception e) {
            
        }
        return returnValue;
    }
    
    /**
     * Encodes value as UTF-8 form data, so "a b" becomes "a+b"; a null value or an encoding error
     * is caught and gives an empty string.
     */
    public String encodedValue() {
        String encodedString = "";
        try {
            encodedString = URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodedString;
    }
}
