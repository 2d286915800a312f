// Stand-in for Volley's VolleyError under its shrunk name: b is the network response, or null.
package c.a.b;

import com.android.volley.VolleyError;

public class t extends VolleyError {
    public final k b;

    public t(Throwable cause) {
        super(cause);
        VolleyError volleyError = cause instanceof VolleyError ? (VolleyError) cause : null;
        b = volleyError != null && volleyError.networkResponse != null ? new k(volleyError.networkResponse) : null;
    }
}
