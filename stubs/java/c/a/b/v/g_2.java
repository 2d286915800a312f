// Stand-in for Volley's HurlStack under its shrunk name.
package c.a.b.v;

import com.android.volley.toolbox.HurlStack;

public class g_2 extends HurlStack {
}
