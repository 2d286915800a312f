// Stand-in for Volley's BasicNetwork under its shrunk name.
package c.a.b.v;

import com.android.volley.toolbox.BasicNetwork;

public class b_2 extends BasicNetwork {
    public b_2(g_2 stack) {
        super(stack);
    }
}
