package com.zallador.is.util;

/** Tells the server's own packages from the packages installed on it. */
public class ISCorePackagesHelper
{
	/** The server's built-in packages carry the prefix "Wm" (as in the handle infix "WmMessagingAlias"). */
	private static final String CORE_PREFIX = "Wm"; //$NON-NLS-1$

	public static boolean isCorePackage(String pkg)
	{
		return pkg.startsWith(CORE_PREFIX);
	}
}
