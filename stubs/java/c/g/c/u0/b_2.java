// Stand-in for IronSource's error type under its shrunk name: a() = code, b() = message.
package c.g.c.u0;

public class b_2 {
    private final int code;
    private final String message;

    public b_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int a() {
        return code;
    }

    public String b() {
        return message;
    }
}
