// Stand-in for Volley's HttpHeaderParser under its shrunk name.
package c.a.b.v;

import com.android.volley.Cache;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import c.a.b.k;

public class e_2 {
    /** The charset named by the Content-Type header, ISO-8859-1 when none is. */
    public static String d(Map<String, String> headers) {
        return HttpHeaderParser.parseCharset(headers);
    }

    /** The cache entry for a response. */
    public static Cache.Entry c(k response) {
        return HttpHeaderParser.parseCacheHeaders(response);
    }
}
