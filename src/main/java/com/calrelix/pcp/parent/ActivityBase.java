package com.calrelix.pcp.parent;

import android.app.Activity;

/**
 * Base of the older version's screens.
 */
public class ActivityBase extends Activity {
}
