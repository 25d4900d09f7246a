package com.android.volley;

/**
 * Exception style class encapsulating Volley errors
 */
@SuppressWarnings("serial")
public class t_2 extends Exception {
	
    public final k_2 networkResponse;
    /**
     * Duration kept with the error; a(long) is its only writer in this class.
     */
    private long e;

    public t_2() {
        networkResponse = null;
    }

    public t_2(k_2 response) {
        networkResponse = response;
    }

    public t_2(Throwable cause) {
        super(cause);
        networkResponse = null;
    }

    void a(long duration) {
        e = duration;
    }
    
}
