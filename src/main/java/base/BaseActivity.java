package base;

import android.app.Activity;

/*
 * Base activity of the app's screens
 */
public class BaseActivity extends Activity {
}
