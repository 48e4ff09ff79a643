/*
 * Checks how Response.processResponse reads the JSON envelope. It reads the success flag, passes
 * data to processResponseDataObject or processResponseDataArray by its JSON type, and copies the
 * error id into errorCode. A top-level value that is not an object sets validJson to false.
 * Recording is a subclass that only keeps what each hook received.
 */
package com.sytevel.core.webservice.responses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

public class ResponseTest {

    /**
     * Keeps the data given to whichever hook runs; the other field stays null.
     */
    static class Recording extends Response {
        JsonObject object;
        JsonArray array;

        @Override
        public void processResponseDataObject(JsonObject data) {
            object = data;
        }

        @Override
        public void processResponseDataArray(JsonArray data) {
            array = data;
        }
    }

    @Test
    public void successEnvelopeHandsOnObjectOrArrayData() {
        Recording r = new Recording();
        r.processResponse("{\"success\":true,\"data\":{\"id\":7}}");
        assertTrue(r.success);
        assertEquals(7, r.object.get("id").getAsInt());

        // Array data goes only to the array hook, so object stays null.
        Recording a = new Recording();
        a.processResponse("{\"success\":true,\"data\":[1,2]}");
        assertEquals(2, a.array.size());
        assertNull(a.object);
    }

    @Test
    public void errorEnvelopeGivesTheErrorIdAndBadJsonIsNotValid() {
        Recording r = new Recording();
        r.processResponse("{\"success\":false,\"error\":{\"id\":\"invalid_password\"}}");
        assertFalse(r.success);
        assertEquals("invalid_password", r.errorCode);

        Recording bad = new Recording();
        // A top-level array is not an envelope, so both validJson and success are false.
        bad.processResponse("[1]");
        assertFalse(bad.validJson);
        assertFalse(bad.success);
    }
}
