/*
 * Runs HTTP requests on a five-thread pool and reports the results through HttpCallback objects.
 * Each of get, post, upload and getExternal takes a fresh id from a shared counter, stores the
 * callback under that id in a static map, queues a task and returns the id at once. Each task
 * checks the map before it starts and before each callback, and it removes its id when it ends, so
 * cancelRequest works by deleting the id. The reachability checks read the active network from the
 * Android ConnectivityManager.
 */
package com.sytevel.trace.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sytevel.core.http.ARParams;
import com.sytevel.core.http.Session;
import com.sytevel.core.util.ExLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AndroidHttp extends Http {
	
	/**
	 * Error code passed to onNetworkError when no HTTP status is available, for example when the
	 * call threw before a response existed.
	 */
	private static final short UNK_ERR_CODE = 418;
	private Context context;	
	private Executor		mExecutor;
	/**
	 * Static, so ids are unique across all instances; the first id handed out is 101 because
	 * addAndGet increments before it returns.
	 */
	private static AtomicLong idSeq = new AtomicLong(100);
	/**
	 * Shared by every instance and read from worker threads, hence a concurrent map; an id is
	 * present from the call until its task finishes or cancelRequest removes it.
	 */
	private static Map<Long, HttpCallback> runningRequests = new ConcurrentHashMap<Long, HttpCallback>();
	
	public AndroidHttp(Context ctx) {
		BlockingQueue<Runnable> decodeWorkQueue = new LinkedBlockingQueue<Runnable>();
		
		// Core and maximum size are both 5 on an unbounded queue, so at most five requests run at
		// once and the rest wait in order; because core timeout is allowed, idle threads end after
		// 60 seconds.
		ThreadPoolExecutor ex = new ThreadPoolExecutor( 5 , 5 , 60 ,TimeUnit.SECONDS , decodeWorkQueue );
		ex.allowCoreThreadTimeOut(true);
		this.mExecutor = ex;
		this.context = ctx;
	}
	
	
	@Override
	public long get(final String path, final HashMap<String, String> params, final HttpConfig conf, final HttpCallback cb) {
		// The callback is registered before the task is queued so that the task's first check
		// finds it, and a cancel made while the task waits in the queue makes it return without
		// doing anything.
		final long id = idSeq.addAndGet(1);
		runningRequests.put(id, cb);
		mExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				if (!runningRequests.containsKey(id)) return;
				// Session is configured through static setters, so each task applies all of its
				// own conf values right before issuing the call, holding the Session class lock.
				Response resp;
				synchronized (Session.class) {
					Session.setConsumerTokenAndSecret(conf.getConsumerToken(), conf.getConsumerSecret());
					Session.setAccessTokenAndSecret(conf.getAccessToken(), conf.getAccessSecret());
					Session.setApiEndPoint(conf.getApi());
					Session.setHost(conf.getHost());
					Session.setScheme(conf.getScheme());
					ARParams sessionParams = new ARParams();
					for (String s : params.keySet()) {
						sessionParams.add(s, params.get(s));
					}
					resp = Session.GET(path, sessionParams);
				}
				String strResp = null;
				try { 
					// If Session.GET returned null, this line throws and the catch reports
					// UNK_ERR_CODE; any status, error statuses included, goes to onSuccess when
					// the body can be read.
					strResp = resp.body().string();
					if (runningRequests.containsKey(id)) cb.onSuccess((short) resp.code(), strResp);
				} catch (Exception e) {
					e.printStackTrace();
					if (runningRequests.containsKey(id)) cb.onNetworkError(isReachable(), resp == null ? UNK_ERR_CODE : (short)resp.code());
				} finally {
					// Runs on success, failure and cancel alike, so the map keeps no ids of
					// finished tasks.
					runningRequests.remove(id);
				}				
			}
		});
		
		return id;
	}
	
	
	
	
	@Override
	public long post(final String path, final HashMap<String, String> params, final HttpConfig conf, final HttpCallback cb) {
		final long id = idSeq.addAndGet(1);
		runningRequests.put(id, cb);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (!runningRequests.containsKey(id)) return;
				Response resp;
				synchronized (Session.class) {
					Session.setConsumerTokenAndSecret(conf.getConsumerToken(), conf.getConsumerSecret());
					Session.setAccessTokenAndSecret(conf.getAccessToken(), conf.getAccessSecret());
					Session.setApiEndPoint(conf.getApi());
					Session.setHost(conf.getHost());
					Session.setScheme(conf.getScheme());
					ARParams sessionParams = new ARParams();
					for (String s : params.keySet()) {
						sessionParams.add(s, params.get(s));
					}
					// Same sequence as in get, issued as a POST.
					resp = Session.POST(path, sessionParams);
				}
				String strResp = null;
				try { 
					strResp = resp.body().string();
					if (runningRequests.containsKey(id)) cb.onSuccess((short) resp.code(), strResp);
				} catch (Exception e) {
					e.printStackTrace();
					if (runningRequests.containsKey(id)) cb.onNetworkError(isReachable(), resp == null ? UNK_ERR_CODE : (short)resp.code());
				} finally {
					runningRequests.remove(id);
				}
			}
		});
		
		return id;
	}
	
	@Override
	public long getExternal(final String url, final HttpCallback cb) {
		final long id = idSeq.addAndGet(1);
		runningRequests.put(id, cb);
		mExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				if (!runningRequests.containsKey(id)) return;
				// Builds its own OkHttpClient without Session, so no conf or lock is involved and
				// external URLs never wait on Session.class.
				OkHttpClient client = new OkHttpClient();
				try {
					Request req = new Request.Builder().url(url).build();
					Response resp = client.newCall(req).execute();
					// Unlike get and post, non-2xx statuses go to onNetworkError with the real
					// code, and the body is not read.
					if (resp.isSuccessful()) {
						String data = resp.body().string();
						if (runningRequests.containsKey(id)) cb.onSuccess((short) resp.code(), data);
					} else {
						if (runningRequests.containsKey(id)) cb.onNetworkError(isReachable(), (short) resp.code());
					}
				} catch (Exception e) {
					ExLog.logEx("Exception downloading file: " + url, e);
					if (runningRequests.containsKey(id)) cb.onNetworkError(isReachable(), UNK_ERR_CODE);
				} finally {
					runningRequests.remove(id);
				}
			}
		});
		return id;
	}
	
	@Override
	public long upload(final String path,
			final HashMap<String, String> params,
			final HashMap<String, String> files,
			final HttpConfig conf, 
			final HttpCallback cb) {
		final long id = idSeq.addAndGet(1);
		runningRequests.put(id, cb);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (!runningRequests.containsKey(id)) return;
				// Progress is counted in files, 0 of n here and n of n after the response, with no
				// steps in between; for 3 files the callback sees 0/3 and then 3/3.
				cb.onProgress(0, files.size());
				Response resp;
				synchronized (Session.class) {
					Session.setConsumerTokenAndSecret(conf.getConsumerToken(), conf.getConsumerSecret());
					Session.setAccessTokenAndSecret(conf.getAccessToken(), conf.getAccessSecret());
					Session.setApiEndPoint(conf.getApi());
					Session.setHost(conf.getHost());
					Session.setScheme(conf.getScheme());
					ARParams sessionParams = new ARParams();
					for (String s : params.keySet()) {
						sessionParams.add(s, params.get(s));
					}
					// Each map entry gives the part name as its key and the value that is passed
					// to addFile.
					for (Map.Entry<String,String> s : files.entrySet()) {
						sessionParams.addFile(s.getKey(), s.getValue());
					}
					resp = Session.POST(path, sessionParams);
				}
				String strResp = null;
				try { 
					strResp = resp.body().string();
					if (runningRequests.containsKey(id)) {
						cb.onProgress(files.size(), files.size());
						cb.onSuccess((short) resp.code(), strResp);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (runningRequests.containsKey(id)) cb.onNetworkError(isReachable(), resp == null ? UNK_ERR_CODE : (short)resp.code());
				} finally {
					runningRequests.remove(id);
				}
			}
		});
		return id;
	}

	@Override
	public boolean isReachable() {
		return isInetReachable(context);
	}
	
	/**
	 * Static so it can be used without an instance; any exception from the system service is
	 * logged and the method returns false.
	 */
	public static boolean isInetReachable(Context ctx) {
	    boolean haveConnectedWifi = false;

	    try {
		    ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo info = cm.getActiveNetworkInfo();
		    

		    if( info != null ) {
		    	// True for any connected network type; isReachableViaWifi adds the Wi-Fi type
		    	// check on top of this.
		    	haveConnectedWifi = info.isConnected();
		    }
		    
	    } catch(Exception ex) {
	    	ExLog.logEx( "Http.isReachable exception" , ex );
	    }

	    return haveConnectedWifi;
	}
	
	@Override
	public boolean isReachableViaWifi() {
		boolean haveConnectedWifi = false;
		// Unlike isInetReachable, this has no try block, so an exception from getSystemService or
		// getActiveNetworkInfo reaches the caller.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo info = cm.getActiveNetworkInfo();
	    if( info != null ) {
	    	haveConnectedWifi =  info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	    }
	    return haveConnectedWifi;
	}


	@Override
	public void cancelRequest(long token) {
		// Only drops the id from the map. The tasks consult it before starting and before each
		// callback, so a cancelled request does not call its callback afterwards.
		runningRequests.remove(token);
	}

}
