// Stand-in for Volley's NetworkResponse under its shrunk name: a = status, b = data, c = headers.
package c.a.b;

import com.android.volley.NetworkResponse;

import java.util.Map;

public class k extends NetworkResponse {
    public final int a;
    public final byte[] b;
    public final Map<String, String> c;

    public k(NetworkResponse response) {
        super(response.statusCode, response.data, response.notModified, response.networkTimeMs, response.allHeaders);
        a = statusCode;
        b = data;
        c = headers;
    }
}
