/*
 * A process-wide singleton that holds the OAuth consumer and access credentials and the scheme,
 * host and endpoint prefix, and sends blocking HTTP requests through one OkHttp client. Static
 * setters configure the shared instance. GET, POST, getAuthHeader and getUrl delegate to private
 * methods that build a URL with buildURL, sign the request with an OAuth 1 consumer and execute it
 * synchronously on the calling thread. Credentials must be set before any signed call, and request
 * failures are printed and return null rather than throwing.
 */
package com.sytevel.core.http;

import android.net.Uri;

import java.io.File;
import java.util.concurrent.TimeUnit;

import oauth.signpost.OAuth;
import oauth.signpost.http.HttpParameters;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import se.akerfeldt.okhttp.signpost.OkHttpOAuthConsumer;

public class Session {
    // sync lock
    private final static String LOCK = "SESSION_LOCK";
    private static Session session = null;

    // Instance Vars
    private OkHttpClient client;
    private String consumerToken;
    private String consumerSecret;
    private String accessToken;
    private String accessSecret;
    private String scheme;
    private String host;
    private String apiEndPoint;


    private String userAgent;

    /**
     * Creates the instance lazily under LOCK so that concurrent first calls get the same Session;
     * every later call returns that object.
     */
    private static Session getSession() {
        synchronized (LOCK) {
            if (session == null) {
                session = new Session();
            }
        }
        return session;
    }

    /**
     * Both fields are written under LOCK so they change as a pair; the nested getSession calls
     * take the same monitor again, which Java allows because monitors are reentrant.
     */
    public static void setConsumerTokenAndSecret(String consumerToken, String consumerSecret) {
        synchronized (LOCK) {
            getSession().consumerToken = consumerToken;
            getSession().consumerSecret = consumerSecret;
        }
    }

    public static void setAccessTokenAndSecret(String token, String secret) {
        synchronized (LOCK) {
            getSession().accessToken = token;
            getSession().accessSecret = secret;
        }
    }

    public static void setHost(String host) {
        getSession().host = host;
    }

    public static void setScheme(String scheme) {
        getSession().scheme = scheme;
    }

    public static void setApiEndPoint(String apiEndPoint) {
        getSession().apiEndPoint = apiEndPoint;
    }

    public static void setUserAgent(String userAgent) {
        getSession().userAgent = userAgent;
    }

    public static Response GET(String apiMethod, ARParams params) {
        return getSession().get(apiMethod, params);
    }

    public static Response POST(String apiMethod, ARParams params) {
        // Any file parameter switches the request to multipart; otherwise the attributes are sent
        // as a URL-encoded form.
        if (params.files.size() > 0) {
            return getSession().postWithFiles(apiMethod, params);
        }else{
            return getSession().post(apiMethod, params);
        }
    }

    public static String getAuthHeader(String apiMethod, ARParams params) {
    	return getSession().getAuthorizationHeader(apiMethod, params);
    }
    
    public static String getUrl(String apiMethod, ARParams params) {
    	// Passes an empty endpoint so that apiEndPoint is left out of the URL, which matches the
    	// URL that getAuthHeader signs.
    	return getSession().buildURL(apiMethod, getSession().scheme, getSession().host, "", params);
    }
    
    // Private constructor, sets the defaults
    private Session() {
        // A read timeout of 300 seconds and a write timeout of 20 seconds; the connect timeout is
        // OkHttp's default.
        client = new OkHttpClient.Builder().readTimeout(300, TimeUnit.SECONDS).writeTimeout(20, TimeUnit.SECONDS).build();
        scheme = "https";
        host = "www.api-host.example";
        apiEndPoint = "/api/v1/";
        userAgent = "Trace Client App";
    }

    public String buildURL(String path, ARParams params) {
    	return buildURL(path, scheme, host, apiEndPoint, params);
    }
    
    /**
     * Any path containing the text "http", not only one that starts with a scheme, is parsed as a
     * full URL: its scheme, authority and path segments are copied, its own query is not copied,
     * and the scheme, host and apiEndpoint arguments are ignored. Otherwise the endpoint and the
     * path are split on "/" and appended one segment at a time, and appendPath percent-encodes
     * each segment.
     */
    public String buildURL(String path, String scheme, String host, String apiEndpoint, ARParams params) {
        Uri.Builder ub = new Uri.Builder();
        if (path.contains("http")){
        	Uri testuri = Uri.parse(path);
        	ub.scheme(testuri.getScheme());
        	ub.encodedAuthority(testuri.getEncodedAuthority());
        	for (String part:testuri.getPathSegments()) {
            	ub.appendPath(part);
            }
        	
        }else{
            ub.scheme(scheme);
            ub.encodedAuthority(host);
            for (String part:apiEndpoint.split("/")) {
                ub.appendPath(part);
            }
            for (String part:path.split("/")) {
            	ub.appendPath(part);
            }
        }
        // Only attributes become query parameters, added in list order; post and postWithFiles
        // pass null here so that their values go only into the body.
        if (params != null && params.attributes != null) {
            for (ARParam item:params.attributes) {
                ub.appendQueryParameter(item.key, item.value);
            }
        }
        return ub.build().toString();
    }
    
    private Response get(String path, ARParams params) {
    	
    	// Signing is the default when params is null, and buildURL then adds no query string.
    	boolean useOAuth = true;
    	if (params != null){
    		useOAuth = params.useOAuth;
    	}
    	
        String urlStr = buildURL(path, params);


        Request.Builder builder = new Request.Builder().url(urlStr).header("User-Agent", userAgent);
        
        Response response = null;
        
        Call call;
       
        
        Request request = builder.build();

        if (useOAuth) {
        	try {
        		OkHttpOAuthConsumer consumer = new OkHttpOAuthConsumer(consumerToken, consumerSecret);
				consumer.setTokenWithSecret(accessToken, accessSecret);
				// Signpost signs over the URL, query parameters included, and adds an
				// Authorization header; unwrap returns the signed OkHttp Request.
				request = (Request) consumer.sign(request).unwrap();
	            call = client.newCall(request);
        	}catch (Exception e){
        		e.printStackTrace();
        		return response;
        	}
        } else {
            try{
	        	call = client.newCall(request);
	        }catch (Exception e){
	        	e.printStackTrace();
	        	return response;
	        }
        }
        
        try {
            // execute blocks the calling thread until the response arrives, and the caller owns
            // the returned Response and must close it.
            response = call.execute();
            return response;
        }catch (Exception e){
            e.printStackTrace();

        }
        
        return response;
    }

    private Response post(String apiMethod, ARParams params) {
        Response response = null;
        // The URL is built without params so that the attributes travel only in the form body.
        String urlStr = buildURL(apiMethod, null);

        OkHttpOAuthConsumer consumer = new OkHttpOAuthConsumer(consumerToken, consumerSecret);
        consumer.setTokenWithSecret(accessToken, accessSecret);

        FormBody.Builder formBody = new FormBody.Builder();
        // The form fields are also given to the signer, percent-encoded, so that the signature
        // base string includes the body parameters, as OAuth 1 requires for URL-encoded forms.
        HttpParameters httpParameters = new HttpParameters();
        for (ARParam parameter : params.attributes) {
            formBody.add(parameter.key, parameter.value);
            httpParameters.put(parameter.key, OAuth.percentEncode(parameter.value));
        }

        consumer.setAdditionalParameters(httpParameters);

        Call call;

        Request request = new Request.Builder()
                .url(urlStr)
                .post(formBody.build())
                .header("User-Agent", userAgent)
                .build();

        try {
            Request signedRequest = (Request) consumer.sign(request).unwrap();
            call = client.newCall(signedRequest);
            response = call.execute();
            return response;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    private Response postWithFiles(String apiMethod, ARParams params) {
        Response response = null;
        String urlStr = buildURL(apiMethod, null);

        OkHttpOAuthConsumer consumer = new OkHttpOAuthConsumer(consumerToken, consumerSecret);
        consumer.setTokenWithSecret(accessToken, accessSecret);

        // Unlike post, the attributes are not passed to the signer, so the signature covers only
        // the URL and the OAuth parameters, because OAuth 1 leaves multipart bodies out of the
        // signature.
        MultipartBody.Builder formBody = new MultipartBody.Builder();
        formBody.setType(MultipartBody.FORM);
        for (ARParam parameter : params.attributes) {
            formBody.addFormDataPart(parameter.key, parameter.value);
        }

        for (ARParam parameter : params.files){
            // The Content-Disposition header is built by hand from key and fileName, and the file
            // body is read from the path stored in value when OkHttp writes the request.
            formBody.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + parameter.key + "\"; filename=\"" + parameter.fileName + "\""), RequestBody.create(MediaType.parse(parameter.mimeType), new File(parameter.value)));
        }


        Call call;

        Request request = new Request.Builder()
                .url(urlStr)
                .post(formBody.build())
                .header("User-Agent", userAgent)
                .build();

        try {
            Request signedRequest = (Request) consumer.sign(request).unwrap();
            call = client.newCall(signedRequest);
            response = call.execute();
            return response;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

   private String getAuthorizationHeader(String apiMethod, ARParams params) {
        // Signs a GET request that is never sent, for the same endpoint-less URL as getUrl, and
        // returns only its Authorization header so that a caller can attach it to a request it
        // sends itself. It returns an empty string on failure, or null if no such header was
        // added.
        String urlStr = buildURL(apiMethod, scheme, host, "", params);
        
        String oauthHeader = "";
        
        try {
	     OkHttpOAuthConsumer consumer = new OkHttpOAuthConsumer(consumerToken, consumerSecret);
	     consumer.setTokenWithSecret(accessToken, accessSecret);
	     Request.Builder builder = new Request.Builder();
	     builder.url(urlStr);
	     builder.header("User-Agent", userAgent);
	     Request request = builder.build();
	     Request signedRequest = (Request) consumer.sign(request).unwrap();
	     oauthHeader =  signedRequest.header("Authorization");
    
        } catch (Exception e) {
	     e.printStackTrace();
        }
	return oauthHeader;
    }

    public static boolean isAuthSet(){
        Session session = getSession();
        // Only the two tokens are checked; either secret may still be null.
        return ((session.accessToken != null) && (session.consumerToken != null));
    }
    
}
