/*
 * Orders ARParam objects by key using case-sensitive String comparison; a null key on either side
 * throws.
 */
package com.sytevel.core.http;

import java.util.Comparator;

public class ARParamComparator implements Comparator<ARParam> {
    
    @Override
    public int compare(ARParam first, ARParam second) {
        return first.key.compareTo(second.key);
    }
}
