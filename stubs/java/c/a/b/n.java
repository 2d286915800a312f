// Stand-in for Volley's RequestQueue under its shrunk name: hands every request on to the real Volley.
package c.a.b;

import com.android.volley.RequestQueue;

import c.a.b.v.b_2;
import c.a.b.v.d_2;

public class n extends RequestQueue {
    public n(d_2 cache, b_2 network) {
        super(cache, network);
    }

    /** Starts the dispatchers. */
    public void d() {
        start();
    }

    /** Adds a request to the queue. */
    public <T> m<T> a(m<T> request) {
        add(request);
        return request;
    }
}
