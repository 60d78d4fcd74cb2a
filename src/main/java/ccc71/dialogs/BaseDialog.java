/*
 * Adds nothing to AppCompatActivity; subclasses inherit its behaviour unchanged.
 */
package ccc71.dialogs;

import android.support.v7.app.AppCompatActivity;

public class BaseDialog extends AppCompatActivity {

}
