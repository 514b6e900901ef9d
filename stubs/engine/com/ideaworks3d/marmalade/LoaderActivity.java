/*
 * Stand-in for the Marmalade engine's LoaderActivity, which is not available here. It only lets
 * the app's activity build and run as a plain Android activity; it loads no engine.
 */
package com.ideaworks3d.marmalade;

import android.app.Activity;

public class LoaderActivity extends Activity {
}
