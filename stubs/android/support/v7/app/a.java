package android.support.v7.app;

/**
 * Stand-in for the minified support ActionBar that c.g() returns: a(boolean) hands on to the real
 * ActionBar's setDisplayHomeAsUpEnabled.
 */
public class a {
    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}
