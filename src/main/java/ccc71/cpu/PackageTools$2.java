package ccc71.cpu;

import android.content.Context;

/**
 * Deferred shell step that disables the given component of a package when it runs.
 */
final class PackageTools$2 extends ShellCallback {
	final Context context;
	final String packageName;
	final String componentName;

	PackageTools$2(Context context, String s, String s1) {
		super();
		this.context = context;
		packageName = s;
		componentName = s1;
	}

	@Override
	public final void execute() {
		PackageTools.disablePackage(context, packageName, componentName);
	}
}
