// Stand-in for the game's translation lookup (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/**
 * Translations come from every {@code assets/<namespace>/lang/en_US.lang} on the classpath, read once
 * on first use ("key=value" lines; blank lines and lines starting with '#' are skipped).
 */
public class class_1664 {
    /** %d and %f placeholders become %s, so any argument type formats. */
    private static final Pattern NUMERIC = Pattern.compile("%(\\d+\\$)?[\\d.]*[df]");
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_US\\.lang");

    /** All loaded translations; a caller may add more. */
    public static final Map<String, String> translations = new HashMap<>();

    static {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = class_1664.class.getClassLoader();
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) load(roots.nextElement());
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the language files", e);
        }
    }

    private static void load(URL root) throws Exception {
        if ("jar".equals(root.getProtocol())) {
            JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                if (LANG_FILE.matcher(entry.getName()).matches()) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        read(in);
                    }
                }
            }
        } else if ("file".equals(root.getProtocol())) {
            try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(Paths.get(root.toURI()))) {
                for (Path ns : namespaces) {
                    Path file = ns.resolve("lang").resolve("en_US.lang");
                    if (Files.isRegularFile(file)) {
                        try (InputStream in = Files.newInputStream(file)) {
                            read(in);
                        }
                    }
                }
            }
        }
    }

    private static void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.isEmpty() || line.charAt(0) == '#') continue;
            int eq = line.indexOf('=');
            if (eq < 0) continue;
            translations.put(line.substring(0, eq), NUMERIC.matcher(line.substring(eq + 1)).replaceAll("%$1s"));
        }
    }

    /** The translation formatted with the arguments; a missing key is formatted as it is. */
    public static String method_5934(String key, Object... args) {
        String value = translations.getOrDefault(key, key);
        try {
            return String.format(value, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + value;
        }
    }
}
