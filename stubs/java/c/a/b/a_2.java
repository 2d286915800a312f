// Stand-in for Volley's AuthFailureError under its shrunk name.
package c.a.b;

import com.android.volley.AuthFailureError;

public class a_2 extends AuthFailureError {
}
