/*
 * Collects the parameters for one request, keeping plain attributes and file uploads in separate
 * lists, along with a timeout and an OAuth flag. Session.POST sends a multipart body whenever the
 * files list is non-empty, and GET turns the attributes into query parameters. Lookup and removal
 * work on attributes only.
 */
package com.sytevel.core.http;

import java.io.File;
import java.util.ArrayList;

public class ARParams {
    
    public final static String MIME_TYPE_DEFAULT = "application/octet-stream";
    public final static String MIME_TYPE_IMAGE_GIF = "image/gif";
    public final static String MIME_TYPE_IMAGE_ICON = "image/vnd.microsoft.icon";
    public final static String MIME_TYPE_IMAGE_JPEG = "image/jpeg";
    public final static String MIME_TYPE_IMAGE_PJPEG = "image/pjpeg";
    public final static String MIME_TYPE_IMAGE_PNG = "image/png";
    public final static String MIME_TYPE_IMAGE_SVG = "image/svg+xml";
    public final static String MIME_TYPE_IMAGE_TIFF = "image/tiff";
    public final static String MIME_TYPE_VIDEO_MP4 = "video/mp4";
    public final static String MIME_TYPE_VIDEO_MPEG = "video/mpeg";
    public final static String MIME_TYPE_VIDEO_QUICKTIME = "video/quicktime";
    public final static String MIME_TYPE_VIDEO_WEBM = "video/webm";
    public final static String MIME_TYPE_VIDEO_OGG = "video/ogg";
    public final static String MIME_TYPE_VIDEO_FLV = "video/x-flv";
    public final static String MIME_TYPE_VIDEO_MATROSKA = "video/x-matroska";
    public final static String MIME_TYPE_VIDEO_WMV = "video/x-ms-wmv";
    
    

    
    /**
     * Kept in insertion order; duplicate keys are allowed, and every entry is sent.
     */
    public ArrayList<ARParam> attributes = new ArrayList<ARParam>();
    public ArrayList<ARParam> files = new ArrayList<>();
    
    public Integer timeout = 30000;
    /**
     * Only Session's GET path reads this flag; the POST paths sign every request.
     */
    public boolean useOAuth = true;

    // add a param to the attributes array
    public void add(String key, String value) {
    	
    	ARParam item = new ARParam();
    	item.paramType = ARParam.PARAM_TYPE_ATTRIBUTE;
    	item.key = key;
    	item.value = value;
    	attributes.add(item);
    }
    
    public void add(String key, String value, Boolean isOauth) {
    	
    	ARParam item = new ARParam();
    	item.paramType = ARParam.PARAM_TYPE_ATTRIBUTE;
    	item.key = key;
    	item.value = value;
    	item.isOauth = isOauth;
    	attributes.add(item);
    }

    
    /**
     * The full path is stored in value so that Session can open the file when it sends the
     * request, while fileName keeps only the last path segment, so "/sdcard/a/photo.jpg" gives
     * "photo.jpg"; mimeType is set to the generic octet-stream default, and the file's existence
     * is not checked here.
     */
    public void addFile(String key, String filename) {
        File f = new File(filename);
        ARParam item = new ARParam();
        item.paramType = ARParam.PARAM_TYPE_FILE;
        item.key = key;
        item.value = filename;
        item.fileName = f.getName();
        item.mimeType = MIME_TYPE_DEFAULT;
        files.add(item);
    }
    
    /**
     * Returns the first attribute whose key equals name exactly, or null when none matches; file
     * parameters are not searched.
     */
    public ARParam getByName(String name){
    	for (ARParam item:this.attributes) {
    		if (item.key.equals(name)){
    			return item;
    		}
    	}
		return null;
    }
    
    /**
     * ARParam does not override equals, so this removes only that exact instance and returns false
     * if it is not among the attributes.
     */
    public boolean removeParam(ARParam param){
       return this.attributes.remove(param);
    }
    
    
    // for debugging
    public String toString() {
        // Puts "&" before every attribute after the first, so a=1 and b="x y" give "a=1&b=x+y";
        // file parameters add nothing.
        String returnValue = "";
        String delimiter = "";
        for (ARParam item:this.attributes) {
            returnValue += delimiter + item.toString();
            if (delimiter.length() == 0)
                delimiter = "&";
        }
        return returnValue;
    }
 
    public void setUseOAuth(boolean useAuth) {
    	this.useOAuth = useAuth;
    }
    
}
