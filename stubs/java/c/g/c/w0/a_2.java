// Stand-in for IronSource's banner listener under its shrunk name: f() loaded, a() load failed,
// b()..e() the banner's click and screen events.
package c.g.c.w0;

import c.g.c.u0.b_2;

public interface a_2 {
    void a(b_2 error);

    void b();

    void c();

    void d();

    void e();

    void f();
}
