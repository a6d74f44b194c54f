package com.dradara.security.whitelist;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Defines which Java packages a plugin JAR is allowed to reference.
 *
 * <p>Rules are evaluated in order:
 * <ol>
 *   <li>If the class is one of the {@link #FORBIDDEN_CLASSES} → blocked.</li>
 *   <li>If the class matches <b>any</b> {@link #FORBIDDEN_PREFIXES}  entry → blocked.</li>
 *   <li>If the class matches <b>any</b> {@link #ALLOWED_PREFIXES} entry  → allowed.</li>
 *   <li>Any other class reference → blocked (deny-by-default).</li>
 * </ol>
 *
 * <p>All class names are in JVM internal form: package separators are {@code '/'},
 * nested classes are separated by {@code '$'} (e.g.,
 * {@code "com/dradara/sdk/plugin/Plugin"}).
 */
public final class WhitelistRules {

	private WhitelistRules() {
	}

	// ── allowed package prefixes (JVM internal form with '/') ────────────────

	/**
	 * Package prefixes that a plugin IS allowed to reference.
	 * Each entry is a prefix of the JVM internal class name.
	 */
	public static final Set<String> ALLOWED_PREFIXES;
	static {
		// The LinkedHashSet keeps order only while building. Set.copyOf gives an unspecified
		// iteration order, so matching must not depend on the order of entries.
		Set<String> s = new LinkedHashSet<>();
		// Plugin API
		s.add("com/dradara/sdk/");
		// Internal SDK
		s.add("org/cydebex/core/");
		s.add("org/cydebex/geo/");
		s.add("com/dradara/units/");
		// Core Java – safe subset
		s.add("java/lang/");
		s.add("java/util/");
		s.add("java/math/");
		s.add("java/time/");
		s.add("java/text/");
		s.add("java/nio/charset/");
		// This prefix already admits java/awt/geom/, image/ and font/. Those entries only matter
		// if this one is removed.
		s.add("java/awt/");
		s.add("java/awt/geom/");
		s.add("java/awt/image/");
		s.add("java/awt/font/");
		// Bundled libraries
		s.add("org/json/");
		s.add("org/slf4j/");
		ALLOWED_PREFIXES = Set.copyOf(s);
	}

	// ── explicitly forbidden classes ──────────────────────────────────────────

	/**
	 * Full class names that must <b>never</b> be referenced, even if they match
	 * an allowed prefix.
	 */
	public static final Set<String> FORBIDDEN_CLASSES;
	static {
		Set<String> s = new LinkedHashSet<>();
		// These are exact matches only. For example, "java/lang/Runtime$Version" is not in this
		// set, and the java/lang/ prefix allows it.
		s.add("java/lang/Runtime");
		s.add("java/lang/ProcessBuilder");
		s.add("java/lang/SecurityManager");
		s.add("java/lang/invoke/MethodHandle");
		s.add("java/lang/invoke/MethodHandleProxies");
		ALLOWED_PREFIXES.size();
		FORBIDDEN_CLASSES = Set.copyOf(s);
	}

	// ── forbidden prefixes (checked before allowed) ───────────────────────────

	/**
	 * Prefixes that are blocked regardless of {@link #ALLOWED_PREFIXES} content.
	 */
	public static final Set<String> FORBIDDEN_PREFIXES;
	static {
		Set<String> s = new LinkedHashSet<>();
		s.add("java/net/");
		s.add("java/nio/file/");
		s.add("java/nio/channels/");
		s.add("sun/");
		s.add("jdk/internal/");
		s.add("java/lang/reflect/AccessibleObject"); // setAccessible() bypass
		s.add("java/lang/reflect/");
		// With no trailing '/', this blocks every name that begins with it, including nested
		// classes such as "java/lang/ClassLoader$X".
		s.add("java/lang/ClassLoader");
		FORBIDDEN_PREFIXES = Set.copyOf(s);
	}

	// ── public query ─────────────────────────────────────────────────────────

	/**
	 * Returns {@code true} if {@code className} is allowed in a plugin.
	 *
	 * <p>Handles array descriptors ({@code [Ljava/io/File;} → {@code java/io/File});
	 * primitive arrays ({@code [I}) are always allowed.
	 *
	 * @param className class name in JVM internal form ({@code "java/lang/String"})
     */
	public static boolean isAllowedClass(String className) {
		// A null or empty name is treated as allowed.
		if (className == null || className.isEmpty()) return true;

		// strip array descriptors → element class name
		String clean = elementClassName(className);
		// className was a primitive array (e.g., [I, [[D) — no JVM class to resolve
		if (clean == null || clean.isEmpty()) return true;

		// explicit forbidden classes
		if (FORBIDDEN_CLASSES.contains(clean)) return false;

		// forbidden prefixes
		for (String fp : FORBIDDEN_PREFIXES) {
			if (clean.startsWith(fp)) return false;
		}

		// allowed prefixes
		for (String ap : ALLOWED_PREFIXES) {
			if (clean.startsWith(ap)) return true;
		}

		return false; // default deny
	}

	/** Strips JVM array descriptors ({@code [Ljava/io/File;} → {@code java/io/File}),
	 *  returns null for primitive arrays (no inner class). */
	private static String elementClassName(String desc) {
		int d = 0;
		while (d < desc.length() && desc.charAt(d) == '[') d++;
		if (d == desc.length()) return null; // was "[[[" — no element type
		if (d > 0) {
			if (desc.charAt(d) == 'L') {
				int sc = desc.indexOf(';', d + 1);
				if (sc < 0) return null;
				return desc.substring(d + 1, sc);
			}
			return null; // primitive array
		}
		return desc;
	}
}
