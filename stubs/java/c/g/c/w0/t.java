// Stand-in for IronSource's rewarded video listener under its shrunk name: h(available), opened,
// n(placement) rewarded, closed, d() show failed, p(placement) clicked, j() started, c() ended.
package c.g.c.w0;

import c.g.c.u0.b_2;
import c.g.c.v0.l;

public interface t {
    void c();

    void d(b_2 error);

    void h(boolean available);

    void j();

    void n(l placement);

    void onRewardedVideoAdClosed();

    void onRewardedVideoAdOpened();

    void p(l placement);
}
