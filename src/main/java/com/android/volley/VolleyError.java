package com.android.volley;

/**
 * Exception style class encapsulating Volley errors
 */
@SuppressWarnings("serial")
public class VolleyError extends Exception {
	
    public final NetworkResponse networkResponse;
    /**
     * Duration kept with the error; setNetworkTimeMs(long) is its only writer in this class.
     */
    private long networkTimeMs;

    public VolleyError() {
        networkResponse = null;
    }

    public VolleyError(NetworkResponse response) {
        networkResponse = response;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }

    void setNetworkTimeMs(long duration) {
        networkTimeMs = duration;
    }
    
}
