/*
 * Stand-in for the support library's AppCompatActivity, which no registry here serves.
 * MainActivity uses only Activity and FragmentActivity members through it.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Empty body, so unlike the real AppCompatActivity there is no getSupportActionBar.
 */
public class AppCompatActivity extends FragmentActivity {
}
