/*
 * Sends job records to the server under the named init-script operation; a failure is answered by
 * a TaskResult carrying code and message.
 */
package seltato;

import java.util.ArrayList;
import java.util.List;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Asks the server to carry out the commands of an initialisation script, one job per command.
 */
public class InitScriptRequest extends SecPKIRequest {

    private static final long serialVersionUID = 1L;

    private ArrayList<JobStatusRecord> jobs;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.ControlSecAppServer.reqRunInitScript";
    }

    @Override
    public SecPKIResponse getErrorResponse(int code, String msg) {
        return new TaskResult(code, msg);
    }

    public List<JobStatusRecord> getJobs() {
        return jobs;
    }

    public void setJobs(List<JobStatusRecord> jobs) {
        // The list is copied, so later changes to the caller's list do not reach the request; null
        // stays null.
        this.jobs = null == jobs ? null : new ArrayList<JobStatusRecord>(jobs);
    }
}
