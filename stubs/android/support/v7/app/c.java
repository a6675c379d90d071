package android.support.v7.app;

/**
 * Stand-in for the minified support library's activity base, under the name the code uses: the real
 * appcompat-v7 AppCompatActivity, with g() for getSupportActionBar().
 */
public class c extends AppCompatActivity {
    public a g() {
        return new a(getSupportActionBar());
    }
}
