// Stand-in for Volley's Response under its shrunk name, with its listener interfaces.
package c.a.b;

import com.android.volley.Cache;
import com.android.volley.Response;

public class o<T> {
    /** The real Volley response. */
    final Response<T> a;

    private o(Response<T> response) {
        a = response;
    }

    /** Response.success */
    public static <T> o<T> c(T result, Cache.Entry cacheEntry) {
        return new o<>(Response.success(result, cacheEntry));
    }

    /** Response.error */
    public static <T> o<T> a(t error) {
        return new o<>(Response.<T>error(error));
    }

    /** Response.Listener */
    public interface b_2<T> {
        void a(T response);
    }

    /** Response.ErrorListener */
    public interface a_2 {
        void a(t error);
    }
}
