// Stand-in for IronSource's interstitial listener under its shrunk name: b() ready, a() load failed,
// i() opened, g() show succeeded, e() show failed, f() closed, onInterstitialAdClicked().
package c.g.c.w0;

import c.g.c.u0.b_2;

public interface k {
    void a(b_2 error);

    void b();

    void e(b_2 error);

    void f();

    void g();

    void i();

    void onInterstitialAdClicked();
}
