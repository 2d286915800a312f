// Stand-in for IronSource's logger under its shrunk name; only its tag type a_2 is used.
package c.g.c.u0;

public class c_2 {
    public enum a_2 { API }
}
