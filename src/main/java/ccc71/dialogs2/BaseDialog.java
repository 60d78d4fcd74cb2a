/*
 * An AppCompatActivity subclass that adds nothing of its own.
 */
package ccc71.dialogs2;

import android.support.v7.app.AppCompatActivity;

public class BaseDialog extends AppCompatActivity {
}
