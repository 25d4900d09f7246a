package com.android.volley;

/**
 * Exception style class encapsulating Volley errors
 */
@SuppressWarnings("serial")
public class VolleyError extends Exception {
	
    public final NetworkResponse networkResponse;
    /**
     * Duration kept with the error; a(long) is its only writer in this class.
     */
    private long e;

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

    void a(long duration) {
        e = duration;
    }
    
}
