// Stand-in for Volley's Request under its shrunk name: a real Volley request whose parse, error and
// delivery steps are handed on to the shrunk types.
package c.a.b;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

public abstract class m<T> extends Request<T> {
    public m(int method, String url, final o.a_2 errorListener) {
        super(method, url, errorListener == null ? null : new Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                errorListener.a(error instanceof t ? (t) error : new t(error));
            }
        });
    }

    protected abstract o<T> parseNetworkResponse(k response);

    @Override
    protected final Response<T> parseNetworkResponse(NetworkResponse response) {
        return parseNetworkResponse(new k(response)).a;
    }
}
