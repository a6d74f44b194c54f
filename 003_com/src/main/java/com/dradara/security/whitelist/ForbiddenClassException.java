package com.dradara.security.whitelist;

import java.util.List;

/**
 * Thrown when a plugin JAR references one or more forbidden classes/packages.
 */
public final class ForbiddenClassException extends RuntimeException {

	private final String pluginName;
	private final String className;
	private final List<String> forbiddenClasses;

	public ForbiddenClassException(
			String pluginName,
			String className,
			List<String> forbidden
	) {
		// The super call must come first, so the message is built from the arguments rather than
		// the fields.
		super(buildMessage(pluginName, className, forbidden));
		this.pluginName       = pluginName;
		this.className        = className;
		// This takes an immutable snapshot and throws NullPointerException for a null list or a
		// null element.
		this.forbiddenClasses = List.copyOf(forbidden);
	}

	/** Returns the name of the plugin that is being rejected. */
	private String getPluginName() { return pluginName; }

	/** Returns the name of the class that caused the rejection. */
	private String getClassName() { return className; }

	/** Returns the list of forbidden classes referenced by the plugin. */
	private List<String> getForbiddenClasses() { return forbiddenClasses; }

	private static String buildMessage(
			String pluginName, String className, List<String> forbidden
	) {
		return "Plugin '" + pluginName + "' is rejected: class " + className
				+ " references forbidden classes: "
				+ String.join(", ", forbidden);
	}
}
