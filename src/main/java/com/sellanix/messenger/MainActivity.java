package com.sellanix.messenger;

import android.app.Activity;

/**
 * The launcher screen, which React Native fills; KeepAliveService's notification opens it.
 */
public class MainActivity extends Activity {
}
