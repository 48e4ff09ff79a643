/*
 * Performs one HTTP request through Session, as POST when the method equals "POST" in any case and
 * as GET otherwise. It gives the body text to the Response object to parse and posts a
 * NetworkJobEvent with response.success and the job type on the default EventBus. It then
 * completes or fails the job based on that same flag.
 */
package com.sytevel.core.jobs;

import com.sytevel.core.http.ARParams;
import com.sytevel.core.http.Session;
import com.sytevel.core.jobqueue.Job;
import com.sytevel.core.webservice.responses.Response;
import com.sytevel.models.NetworkJobEvent;

import de.greenrobot.event.EventBus;

public class NetworkJob extends Job {
    private String method;
    private ARParams params;
    private Response response;
    private String uri;

    public NetworkJob(String method, String uri, ARParams params, Response response) {
        super("NetworkJob");
        this.method = method;
        this.uri = uri;
        this.params = params;
        this.response = response;
    }

    @Override
    public void run() {
        okhttp3.Response r;
        // Any other method string, "PUT" for example, falls through to GET.
        if (this.method.equalsIgnoreCase("POST")) {
            r = Session.POST(this.uri, this.params);
        } else {
            r = Session.GET(this.uri, this.params);
        }
        // Failures in reading or parsing the body, including a null r, are only printed. The event
        // is still posted, with whatever success value the Response holds.
        try {
            this.response.processResponse(r.body().string());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The event is posted before completed() or failed(), so subscribers get the result before
        // the queue is notified.
        EventBus.getDefault().post(new NetworkJobEvent(this.response.success, getType()));
        if (this.response.success) {
            completed();
        } else {
            failed();
        }
    }

    public String getMethod() {
        return this.method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUri() {
        return this.uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public ARParams getParams() {
        return this.params;
    }

    public void setParams(ARParams params) {
        this.params = params;
    }

    public Response getResponse() {
        return this.response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }
}
