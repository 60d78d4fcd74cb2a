/*
 * Shell callback that, when executed, disables the given package component through
 * PackageTools.disablePackage, using the context it was built with.
 */
package ccc71.cpu;

import android.content.Context;

final class PackageTools$2 extends ShellCallback {
	final Context context;
	final String packageName;
	final String componentName;

	PackageTools$2(Context context, String packageName, String componentName) {
		super();
		this.context = context;
		this.packageName = packageName;
		this.componentName = componentName;
	}

	@Override
	public final void execute() {
		PackageTools.disablePackage(context, packageName, componentName);
	}
}
