// Stand-in for IronSource's banner layout under its shrunk name: a real View sized by its banner size,
// holding the banner listener that y's loads report to.
package c.g.c;

import android.app.Activity;
import android.widget.FrameLayout;

import c.g.c.w0.a_2;

public class z extends FrameLayout {
    a_2 listener;

    z(Activity activity, s size) {
        super(activity);
        float density = getResources().getDisplayMetrics().density;
        if (size.widthDp > 0) setMinimumWidth((int) (size.widthDp * density));
        setMinimumHeight((int) (size.heightDp * density));
    }

    public void setBannerListener(a_2 listener) {
        this.listener = listener;
    }
}
