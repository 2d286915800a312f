// Stand-in for IronSource's log listener under its shrunk name: a(tag, message, level).
package c.g.c.u0;

public interface e_2 {
    void a(c_2.a_2 tag, String message, int level);
}
