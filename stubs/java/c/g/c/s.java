// Stand-in for IronSource's banner size under its shrunk name: d banner, e large, f rectangle, g smart
// (full width), in dp.
package c.g.c;

public class s {
    public static final s d = new s(320, 50);
    public static final s e = new s(320, 90);
    public static final s f = new s(300, 250);
    public static final s g = new s(-1, 50);

    final int widthDp;
    final int heightDp;

    private s(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
