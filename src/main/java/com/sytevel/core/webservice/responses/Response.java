/*
 * Base parser for the server's JSON envelope. processResponse reads the top-level success flag. If
 * it is true, the data member goes to processResponseDataObject or processResponseDataArray, which
 * subclasses override to read their own fields; if not, the error id is recorded. The typed
 * getters give subclasses a default value instead of an exception when a member is missing or of
 * the wrong kind. Parse failures are printed and leave fields as they were.
 */
package com.sytevel.core.webservice.responses;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Response {

    public static final String TAG = "ServerResponse";

    /**
     * Stays false unless a parsed envelope carries a success member that reads as true.
     */
    public boolean success = false;
    public boolean validJson = false;
    public String errorCode;

    public void processResponse(String strJson) {
        Gson gson;
        try {
            if(strJson != null) {
                gson = new Gson();
                // A string that is not a JSON object makes getAsJsonObject throw. The outer catch
                // prints it and validJson and success stay unchanged.
                JsonElement element = gson.fromJson(strJson, JsonElement.class);
                JsonObject root = element.getAsJsonObject();
                this.validJson = (root != null);
                if ((this.validJson) && (root != null)) {
                    if (root.has("success")) {
                        this.success = root.get("success").getAsBoolean();
                    }
                }

                if (this.success) {
                    if (root != null) {
                        // "data" may be either an object or an array
                        JsonObject responseData = null;
                        JsonArray responseDataArray = null;
                        // data is first read as an object; if that throws, it is read as an array,
                        // and the finally block dispatches whichever read succeeded. When data is
                        // missing, both reads throw, nothing is dispatched and the exception
                        // reaches the outer catch.
                        try {
                            responseData = root.get("data").getAsJsonObject();
                        } catch (Exception e) {
                            responseDataArray = root.get("data").getAsJsonArray();
                        } finally {
                            if (responseData != null) {
                                processResponseDataObject(responseData);
                            } else if (responseDataArray != null) {
                                processResponseDataArray(responseDataArray);
                            }
                        }
                    }
                } else if (root != null) {
                    // If data includes a child object 'error', then parse this error as the response.
                    if (root.has("error")) {
                        JsonObject errorElement = root.get("error").getAsJsonObject();
                        if (errorElement != null) {
                            // The error object's id string is kept in errorCode. A missing id
                            // throws and is printed, leaving errorCode null.
                            this.errorCode = errorElement.get("id").getAsString();

                            if (this.errorCode.equals("oauth_authentication_failed")) {
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by processResponse with the data member. Both hooks do nothing here, so a subclass
     * overrides the one matching the shape its reply uses.
     */
    public void processResponseDataObject(JsonObject jsonData) {
        // Empty Body
    }

    public void processResponseDataArray(JsonArray jsonData) {
        // Empty Body
    }

    /**
     * Returns defVal when name is missing, holds a non-primitive such as an object, array or JSON
     * null, or cannot convert. A string primitive is parsed, so {"n":"12"} gives 12, while
     * {"n":"abc"} prints a NumberFormatException and gives defVal. The other typed getters follow
     * the same pattern.
     */
    public int getInt(JsonObject json, String name, int defVal) {
        int retVal = defVal;
        if (json.has(name)) {
            JsonElement element = json.get(name);
            if (element.isJsonPrimitive()) {
                try {
                    retVal = element.getAsInt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return retVal;
    }

    public String getString(JsonObject json, String name, String defVal) {
        String retVal = defVal;
        if (json.has(name)) {
            JsonElement element = json.get(name);
            if (element.isJsonPrimitive()) {
                try {
                    retVal = element.getAsString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return retVal;
    }

    public double getDouble(JsonObject json, String name, double defVal) {
        double retVal = defVal;
        if (json.has(name)) {
            JsonElement element = json.get(name);
            if (element.isJsonPrimitive()) {
                try {
                    retVal = element.getAsDouble();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return retVal;
    }

    /**
     * A non-boolean primitive goes through Boolean.parseBoolean, so "yes" or 1 gives false rather
     * than defVal.
     */
    public boolean getBool(JsonObject json, String name, boolean defVal) {
        boolean retVal = defVal;
        if (json.has(name)) {
            JsonElement element = json.get(name);
            if (element.isJsonPrimitive()) {
                try {
                    retVal = element.getAsBoolean();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return retVal;
    }

    public long getLong(JsonObject json, String name, long defVal) {
        long retVal = defVal;
        if (json.has(name)) {
            JsonElement element = json.get(name);
            if (element.isJsonPrimitive()) {
                try {
                    retVal = element.getAsLong();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return retVal;
    }

    /**
     * Returns null rather than a default when name is missing or is not an object; getJsonArray
     * does the same for arrays.
     */
    public JsonObject getJsonObject(JsonObject json, String name) {
        JsonObject retVal = null;
        if (json.has(name)) {
            JsonElement element = json.get(name);
            if (element.isJsonObject()) {
                try {
                    retVal = element.getAsJsonObject();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return retVal;
    }

    public JsonArray getJsonArray(JsonObject json, String name) {
        JsonArray retVal = null;
        if (json.has(name)) {
            JsonElement element = json.get(name);
            if (element.isJsonArray()) {
                try {
                    retVal = element.getAsJsonArray();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return retVal;
    }

    /**
     * Created on first use and then cached on the instance. getDateTime reads text in the pattern
     * yyyy-MM-dd HH:mm:ss as UTC, and text it cannot parse prints a ParseException and returns
     * defDate.
     */
    SimpleDateFormat dateTimeFormat;
    public Date getDateTime(JsonObject json, String name, Date defDate) {
        Date retVal = defDate;
        if (dateTimeFormat == null) {
            dateTimeFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss", Locale.US);
            dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        if (json.has(name)) {
            JsonElement element = json.get(name);
            if (element.isJsonPrimitive()) {
                try {
                    String dateSource = element.getAsString();
                    retVal = dateTimeFormat.parse(dateSource);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return retVal;
    }

}
