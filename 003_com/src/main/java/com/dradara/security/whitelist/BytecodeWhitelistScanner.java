/*
 * Reads every .class entry of a plugin JAR, pulls the class names out of each constant pool, and
 * rejects the JAR if any referenced class is neither plugin-internal nor allowed by
 * WhitelistRules. scanJar makes two passes over the entries: the first collects internal class
 * names, and the second parses each class with readReferencedClasses and filters each name through
 * containsClassName and then the whitelist. The first class entry with forbidden references stops
 * the scan with ForbiddenClassException. No state is kept between calls.
 */
package com.dradara.security.whitelist;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans plugin JAR bytecode for forbidden class references.
 */
public final class BytecodeWhitelistScanner {

	private static final Logger LOG = LoggerFactory.getLogger(BytecodeWhitelistScanner.class);

	private BytecodeWhitelistScanner() {
	}

	/**
	 * Scans the given JAR file and throws {@link ForbiddenClassException}
	 * if it references any class outside the whitelist.
	 *
	 * @param pluginJar path to the plugin JAR
	 * @throws IOException             if reading the JAR fails
	 * @throws ForbiddenClassException if forbidden references are found
     */
	public static void scanJar(Path pluginJar) throws IOException {
		// Try-with-resources closes the JarFile even when ForbiddenClassException or a parse
		// IOException leaves the method.
		try (JarFile jar = new JarFile(pluginJar.toFile())) {

			// collect all internal class names for cross-reference check
			Set<String> internalClasses = new HashSet<>();
			Enumeration<JarEntry> allEntries = jar.entries();
			while (allEntries.hasMoreElements()) {
				JarEntry e  = allEntries.nextElement();
				String   n  = e.getName();
				if (!e.isDirectory() && n.endsWith(".class")) {
					// Turns "com/p/Foo.class" into "com/p/Foo", the internal-name form used by
					// constant-pool Class entries.
					internalClasses.add(n.substring(0, n.length() - 6)); // strip ".class"
				}
			}

			// A fresh enumeration is needed because the first one is already used up.
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				if (entry.isDirectory() || !entry.getName().endsWith(".class")) continue;

				try (InputStream is = jar.getInputStream(entry)) {
					Set<String> referenced = readReferencedClasses(is);
					List<String> forbidden = new ArrayList<>();

					// Gathers every forbidden name for this entry before throwing, so the
					// exception lists them all, but later entries are never scanned.
					for (String cls : referenced) {
						// skip internal plugin classes
						if (containsClassName(cls, internalClasses)) continue;

						// now check against whitelist rules
						if (!WhitelistRules.isAllowedClass(cls)) {
							forbidden.add(cls);
						}
					}

					if (!forbidden.isEmpty()) {
						throw new ForbiddenClassException(
								pluginJar.getFileName().toString(),
								entry.getName(),
								forbidden
						);
					}
				}
			}

			LOG.debug("BytecodeWhitelistScanner: {} passed", pluginJar.getFileName());
		}
	}

	// ── array-descriptor helpers ─────────────────────────────────────────────

	/** {@code true} if {@code className} matches a plugin-internal class that the JDK, which
	 *  class loading asks first, does not also have.
	 *  Handles array descriptors ({@code [Ljava/io/File;} → {@code java/io/File}). */
	private static boolean containsClassName(String className, Set<String> internalClasses) {
		// Null or empty names count as not internal, so they go on to the whitelist check.
		if (className == null || className.isEmpty()) return false;
		int d = 0;
		while (d < className.length() && className.charAt(d) == '[') d++;
		// A name made only of '[' has no element type.
		if (d == className.length()) return false;
		String elem = className;
		if (d > 0) {
			// For example, "[[Lcom/p/Foo;" gives d=2, and the substring between index 3 and the
			// ';' yields elem "com/p/Foo".
			if (className.charAt(d) == 'L') {
				int sc = className.indexOf(';', d + 1);
				if (sc < 0) return false;
				elem = className.substring(d + 1, sc);
			} else {
				// Primitive arrays such as "[I" return false here and are judged by WhitelistRules
				// instead.
				return false; // primitive array
			}
		}
		// If the JAR packages a class whose name the platform loader also resolves, such as
		// "java/lang/String", it is not treated as internal and still goes through the whitelist.
		return internalClasses.contains(elem)
				&& ClassLoader.getPlatformClassLoader().getResource(elem + ".class") == null;
	}

	// ── constant-pool reader ─────────────────────────────────────────────────

	private static final int TAG_UTF8            = 1;
	/**
	 * These are JVM constant-pool tag values. Each case below reads exactly that entry's payload
	 * so the stream stays aligned on the next tag.
	 */
	private static final int TAG_INTEGER         = 3;
	private static final int TAG_FLOAT           = 4;
	private static final int TAG_LONG            = 5;
	private static final int TAG_DOUBLE          = 6;
	private static final int TAG_CLASS           = 7;
	private static final int TAG_STRING          = 8;
	private static final int TAG_FIELDREF        = 9;
	private static final int TAG_METHODREF       = 10;
	private static final int TAG_INTERFACE_METHODREF = 11;
	private static final int TAG_NAME_AND_TYPE   = 12;
	private static final int TAG_METHOD_HANDLE   = 15;
	private static final int TAG_METHOD_TYPE     = 16;
	private static final int TAG_DYNAMIC         = 17;
	private static final int TAG_INVOKE_DYNAMIC  = 18;
	private static final int TAG_MODULE          = 19;
	private static final int TAG_PACKAGE         = 20;

	private static Set<String> readReferencedClasses(InputStream raw) throws IOException {
		try (DataInputStream in = new DataInputStream(raw)) {

			int magic = in.readInt();
			if (magic != 0xCAFEBABE) {
				throw new IOException("Not a class file (bad magic: 0x" + Integer.toHexString(magic) + ")");
			}

			in.readUnsignedShort(); // minor
			in.readUnsignedShort(); // major

			// The count is one more than the number of entries, and slot 0 is unused, so the
			// arrays have cpCount slots and the loops start at 1.
			int cpCount = in.readUnsignedShort();
			String[] utf8 = new String[cpCount];
			int[]    classNameIndex = new int[cpCount];

			for (int i = 1; i < cpCount; i++) {
				int tag = in.readUnsignedByte();
				switch (tag) {

					// readUTF reads the u2 length and modified UTF-8 bytes, which is the layout of
					// CONSTANT_Utf8.
					case TAG_UTF8 ->
						utf8[i] = in.readUTF();

					case TAG_INTEGER, TAG_FLOAT ->
						in.readInt();

					case TAG_LONG, TAG_DOUBLE -> {
						in.readLong();
						// Skipping the second slot keeps later indices matching the file's
						// numbering.
						i++; // long/double occupy two CP slots
					}

					// Only the index is stored, because it may point to a Utf8 entry that has not
					// been read yet. It is resolved after the loop.
					case TAG_CLASS ->
						classNameIndex[i] = in.readUnsignedShort();

					case TAG_STRING ->
						in.readUnsignedShort();

					case TAG_FIELDREF, TAG_METHODREF, TAG_INTERFACE_METHODREF,
							TAG_NAME_AND_TYPE, TAG_DYNAMIC, TAG_INVOKE_DYNAMIC -> {
						in.readUnsignedShort();
						in.readUnsignedShort();
					}

					// The payload is a one-byte reference kind followed by a two-byte reference
					// index.
					case TAG_METHOD_HANDLE -> {
						in.readUnsignedByte();
						in.readUnsignedShort();
					}

					case TAG_METHOD_TYPE, TAG_MODULE, TAG_PACKAGE ->
						in.readUnsignedShort();

					default ->
							throw new IOException("Unknown CP tag: " + tag);
				}
			}

			// LinkedHashSet removes duplicates and keeps the order of first appearance.
			Set<String> refs = new LinkedHashSet<>();
			for (int i = 1; i < cpCount; i++) {
				// Zero marks slots with no Class entry, since index 0 is never a valid
				// constant-pool reference.
				if (classNameIndex[i] != 0) {
					String name = utf8[classNameIndex[i]];
					// A Class entry whose index does not hold a Utf8 string is skipped.
					if (name != null) refs.add(name);
				}
			}
			return refs;
		}
	}
}
