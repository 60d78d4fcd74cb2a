/*
 * Yes/no answer handler that reboots the device through AppUtils.rebootDevice with the application
 * context, only when the user confirms.
 */
package app.billing;

import ccc71.colorpicker.YesNoDialog;

final class FileOps$3$1
    implements YesNoDialog.Callback
{
  final FileOps$3 task;

  FileOps$3$1(FileOps$3 task) {
    this.task = task;
  }
  
  @Override
  public final void onResult(boolean confirmed)
  {
    if (confirmed) {
      AppUtils.rebootDevice(this.task.activity.getApplicationContext());
    }
  }
}
