/*
 * Prepares a plain Maven Android build: it unpacks library archives into the class output, copies
 * and filters their resources, runs aapt once, and writes R classes for the libraries. main first
 * asks aapt for the framework's attribute names, and filterXml uses that set on every library XML
 * file and on a copy of the app manifest. While unpacking, main collects the library res
 * directories, and each library's R.txt keyed by its manifest package. writeLibraryR can only run
 * after aapt succeeds, because it takes every final id from the R.txt that aapt writes. The
 * generated-sources and aar-res trees are wiped at the start, so a previous run's output never
 * carries over.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step for an Android app built by plain Maven and run under Robolectric.
 * Run with the JDK's source launcher: java tools/AndroidPrep.java BASEDIR
 *
 * 1. For every AAR that maven-dependency-plugin copied to target/aar/main (runtime scope) or
 *    target/aar/test (test scope only), unpack classes.jar (and libs/*.jar) into
 *    target/classes or target/test-classes, so every plugin sees them on its class path.
 * 2. Copy the AARs' res/ to target/aar-res/NAME/res, rewriting what Debian's aapt (Android 10)
 *    cannot read: the <id name=".."/> shorthand and android: attributes that framework-res
 *    (API 29) lacks (android:lStar in androidx.core).
 * 3. aapt package: app res first, then the libraries' res as overlays -> target/resources.ap_,
 *    com/example/.../R.java (final ids, honouring res/values/public.xml) and R.txt.
 * 4. For every AAR with a non-empty R.txt, write its R class (package from its manifest) with
 *    the ids that aapt gave in the packaged table; styleables are re-sorted by final id.
 */
public class AndroidPrep {
    /**
     * Path of the aapt executable, set with -Daapt; by default "aapt" is looked up on the PATH.
     */
    static final String AAPT = System.getProperty("aapt", "aapt");
    /**
     * Framework resource package that aapt links against, set with -Dframework.
     */
    static final String FRAMEWORK = System.getProperty("framework",
            "/usr/share/android-framework-res/framework-res.apk");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath(), target = base.resolve("target");
        Path gen = target.resolve("generated-sources/aapt"), resOut = target.resolve("aar-res");
        // Both trees must be gone first: the copies into aar-res do not replace existing files, so
        // a previous run's files would make them throw.
        deleteTree(gen);
        deleteTree(resOut);
        Files.createDirectories(gen);

        Map<String, Integer> fwAttrs = frameworkAttrs();
        List<Path> libResDirs = new ArrayList<>();
        // Keyed by manifest package, so AARs sharing a package merge into one R class; the TreeMap
        // keeps the output order stable.
        Map<String, List<Path>> rTxtByPackage = new TreeMap<>();
        // Entry path -> AAR that last wrote it, shared by all AARs in both scopes, so duplicate
        // files across any two libraries are noticed.
        Map<String, String> seenFiles = new HashMap<>();
        for (String scope : List.of("main", "test")) {
            Path dir = target.resolve("aar/" + scope);
            // "main" unpacks into target/classes, and "test" into target/test-classes.
            Path classesOut = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            if (!Files.isDirectory(dir)) continue;
            List<Path> aars;
            try (Stream<Path> s = Files.list(dir)) {
                // Sorting fixes the order: a later jar overwrites an earlier one's files, and
                // libResDirs, which sets the overlay order, fills in this order.
                aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
            }
            for (Path aar : aars) {
                // "foo.aar" becomes "foo", which names both the output directory and the source in
                // warnings.
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path lib = resOut.resolve(name);
                String pkg = null;
                boolean hasRes = false;
                try (ZipFile z = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(z.entries())) {
                        String n = e.getName();
                        if (e.isDirectory()) continue;
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unpackJar(z.getInputStream(e), classesOut, name, seenFiles);
                        } else if (n.equals("AndroidManifest.xml")) {
                            // Takes the first package="..." value in the manifest; with no match
                            // pkg stays null and the AAR gets no R class.
                            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(z, e));
                            if (m.find()) pkg = m.group(1);
                        } else if (n.equals("R.txt")) {
                            Files.createDirectories(lib);
                            Files.copy(z.getInputStream(e), lib.resolve("R.txt"));
                        } else if (n.startsWith("res/")) {
                            Path out = lib.resolve(n);
                            Files.createDirectories(out.getParent());
                            if (n.endsWith(".xml")) {
                                // Files under res/values* also get the id shorthand rewrite; the
                                // name/path label only appears in the log.
                                String fixed = filterXml(read(z, e), n.startsWith("res/values"), fwAttrs.keySet(), name + "/" + n);
                                Files.writeString(out, fixed);
                            } else {
                                Files.copy(z.getInputStream(e), out);
                            }
                            // Any file under res/ marks the library as having resources, so its
                            // res directory is passed to aapt.
                            hasRes = true;
                        }
                    }
                }
                if (hasRes) libResDirs.add(lib.resolve("res"));
                Path rtxt = lib.resolve("R.txt");
                // Only a library with a known package and a non-empty R.txt gets an R class.
                if (pkg != null && Files.exists(rtxt) && Files.size(rtxt) > 0)
                    rTxtByPackage.computeIfAbsent(pkg, k -> new ArrayList<>()).add(rtxt);
            }
        }

        // aapt links against API 29: it gets a copy of the manifest without the newer attributes
        // (dataExtractionRules, the specialUse service type); Robolectric reads the manifest itself.
        Path manifest = target.resolve("AndroidManifest.xml");
        // The specialUse attribute is removed by an exact text match, leading space included;
        // filterXml then drops the unknown android: attributes, checking XML attributes because
        // values is false.
        Files.writeString(manifest, filterXml(Files.readString(base.resolve("src/main/AndroidManifest.xml"))
                .replace(" android:foregroundServiceType=\"specialUse\"", ""), false, fwAttrs.keySet(), "AndroidManifest.xml"));
        // aapt: first -S wins, the library dirs are overlays added automatically
        List<String> cmd = new ArrayList<>(List.of(AAPT, "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(),
                "-I", FRAMEWORK, "-J", gen.toString(), "--output-text-symbols", target.toString(),
                "-F", target.resolve("resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        // Each library directory becomes another -S after the app's res, in scope order and then
        // by file name.
        for (Path d : libResDirs) { cmd.add("-S"); cmd.add(d.toString()); }
        // -A is added only when the app has an assets directory.
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString());
        }
        // inheritIO puts aapt's output in the build log; any non-zero exit stops the build and
        // shows the whole command.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

        // final ids by "type/name", from aapt's R.txt
        Map<String, Integer> ids = new HashMap<>();
        // A line such as "int drawable icon 0x7f020001" gives the key "drawable/icon"; int[] lines
        // and styleable indices are skipped because they are not ids.
        for (String line : Files.readAllLines(target.resolve("R.txt"))) {
            String[] f = line.split(" ");
            if (f[0].equals("int") && !f[1].equals("styleable")) ids.put(f[1] + "/" + f[2], Integer.decode(f[3]));
        }
        // Symbols missing from the table are only counted and reported, and the build goes on.
        int missing = 0;
        for (Map.Entry<String, List<Path>> e : rTxtByPackage.entrySet())
            missing += writeLibraryR(e.getKey(), e.getValue(), ids, fwAttrs, gen);
        System.out.println("[AndroidPrep] " + libResDirs.size() + " library res dirs, "
                + rTxtByPackage.size() + " library R classes, " + missing + " symbols not in the table");
    }

    /**
     * Reads a whole archive entry as UTF-8 text.
     */
    static String read(ZipFile z, ZipEntry e) throws IOException {
        try (InputStream in = z.getInputStream(e)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    /**
     * Copies each jar entry except directories, the jar manifest, multi-release versions and
     * module-info; a later file replaces an earlier one at the same path.
     */
    static void unpackJar(InputStream jar, Path out, String from, Map<String, String> seen) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.startsWith("META-INF/versions/")
                    || n.endsWith("module-info.class")) continue;
            // put returns the AAR that wrote this path before; a clash is reported only for
            // non-class files.
            String prev = seen.put(n, from);
            if (prev != null && !n.endsWith(".class"))
                System.out.println("[AndroidPrep] WARNING: " + n + " in both " + prev + " and " + from);
            Path f = out.resolve(n);
            Files.createDirectories(f.getParent());
            // Copying from the ZipInputStream reads only to the end of the current entry.
            Files.copy(zin, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Matches the shorthand, for example <id name="x"/>, which filterXml rewrites as <item
     * type="id" name="x"/>.
     */
    static final Pattern ID_SHORTHAND = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    /**
     * Each alternative fills its own group (1 styleable child, 2 style item, 3 XML attribute);
     * leading whitespace is part of the match, so a drop also removes the indentation.
     */
    static final Pattern ANDROID_REF = Pattern.compile(
            "\\s*<attr\\s+name=\"android:(\\w+)\"[^>]*/>"                 // declare-styleable child
            + "|\\s*<item\\s+name=\"android:(\\w+)\"[^>]*>[^<]*</item>"   // style item
            + "|\\s+android:(\\w+)=\"[^\"]*\"");                           // attribute in an XML file

    /** Drops references to android: attributes that the API 29 framework-res doesn't define. */
    static String filterXml(String xml, boolean values, Set<String> known, String where) {
        if (values) xml = ID_SHORTHAND.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>");
        Matcher m = ANDROID_REF.matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // Exactly one of the three groups has matched; it holds the attribute name without the
            // android: prefix.
            String attr = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
            boolean xmlAttr = m.group(3) != null;
            // Kept if the framework defines the name; in values files, android: attributes on tags
            // are kept whatever their name, so only attr and item references are filtered there.
            if (known.contains(attr) || (xmlAttr && values)) {
                // quoteReplacement keeps $ and \ in the matched text from being read as group
                // references.
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
            } else {
                System.out.println("[AndroidPrep] dropped android:" + attr + " from " + where);
                m.appendReplacement(sb, "");
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** android:attr names -> ids of the framework that aapt links against. */
    static Map<String, Integer> frameworkAttrs() throws Exception {
        // stderr is merged with stdout, so the one reader below drains all of aapt's output.
        Process p = new ProcessBuilder(AAPT, "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        Map<String, Integer> m = new HashMap<>();
        // Each "spec resource 0x........ android:attr/NAME" line maps NAME to that id.
        Pattern spec = Pattern.compile("spec resource (0x[0-9a-f]{8}) android:attr/(\\w+)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher mm = spec.matcher(line);
                if (mm.find()) m.put(mm.group(2), Integer.decode(mm.group(1)));
            }
        }
        // Waits only after all the output has been read; the exit code is not checked, and an
        // empty map is the failure that stops the build.
        p.waitFor();
        if (m.isEmpty()) throw new IllegalStateException("no attrs read from " + FRAMEWORK);
        return m;
    }

    /** Writes PKG/R.java holding the symbols of the libraries' R.txt with the packaged ids. */
    static int writeLibraryR(String pkg, List<Path> rTxts, Map<String, Integer> ids,
                             Map<String, Integer> fw, Path gen) throws IOException {
        // Both levels are TreeMaps, so the nested classes and their fields are written in sorted
        // order.
        Map<String, Map<String, String>> classes = new TreeMap<>();   // type -> field -> initializer
        int missing = 0;
        for (Path rtxt : rTxts) {
            List<String> lines = Files.readAllLines(rtxt);
            // Index lines follow their int[] line in R.txt, so these hold the array most recently
            // read.
            String arrayName = null;
            List<String> arrayValues = null;
            Map<String, Integer> children = null;       // child name -> index in the library's array
            List<String[]> arrays = new ArrayList<>();
            Map<String, Map<String, Integer>> childrenOf = new HashMap<>();
            Map<String, List<String>> valuesOf = new HashMap<>();
            for (String line : lines) {
                if (line.isBlank()) continue;
                // At most four fields, so the braced value list of an int[] line stays whole in
                // the last field.
                String[] f = line.trim().split("\\s+", 4);
                String kind = f[0], type = f[1], name = f[2];
                if (kind.equals("int[]")) {
                    arrayName = name;
                    // "{ 0x7f010000, 0x7f010001 }" gives two values, and "{ }" gives none.
                    String body = line.substring(line.indexOf('{') + 1, line.lastIndexOf('}')).trim();
                    arrayValues = body.isEmpty() ? List.of() : Arrays.stream(body.split(",")).map(String::trim).collect(Collectors.toList());
                    children = new LinkedHashMap<>();
                    childrenOf.put(name, children);
                    valuesOf.put(name, arrayValues);
                    arrays.add(new String[]{name});
                } else if (type.equals("styleable")) {
                    // For array Foo, an index line must be named Foo_bar; it is stored as child
                    // "bar" with its index in the library's array.
                    if (arrayName == null || !name.startsWith(arrayName + "_"))
                        throw new IllegalStateException(rtxt + ": index without its array: " + line);
                    children.put(name.substring(arrayName.length() + 1), Integer.decode(f[3]));
                } else {
                    // Any other symbol takes its id from aapt's table; if it is missing, it is
                    // counted and written as 0x00000000.
                    Integer id = ids.get(type + "/" + name);
                    if (id == null) { missing++; System.out.println("[AndroidPrep] not in table: " + pkg + ".R." + type + "." + name); }
                    classes.computeIfAbsent(type, k -> new TreeMap<>()).put(name, hex(id == null ? 0 : id));
                }
            }
            for (String[] a : arrays) {
                String s = a[0];
                List<String> vals = valuesOf.get(s);
                List<Map.Entry<String, Integer>> resolved = new ArrayList<>();
                for (Map.Entry<String, Integer> c : childrenOf.get(s).entrySet()) {
                    String child = c.getKey();
                    Integer id;
                    // For android_ children, the id at the child's index in the library's array is
                    // kept if its top byte is 0x01; otherwise the id is looked up by name without
                    // "android_" (android_textSize -> textSize). An index beyond the array counts
                    // as 0 and is looked up.
                    if (child.startsWith("android_")) {
                        int orig = c.getValue() < vals.size() ? Integer.decode(vals.get(c.getValue())) : 0;
                        id = (orig >>> 24) == 0x01 ? orig : fw.get(child.substring(8));
                    } else {
                        // Other children are library attributes, resolved through the "attr/"
                        // entries of aapt's table.
                        id = ids.get("attr/" + child);
                    }
                    if (id == null) { missing++; id = 0; System.out.println("[AndroidPrep] not in table: " + pkg + ".R.styleable." + s + "_" + child); }
                    resolved.add(Map.entry(child, id));
                }
                // Sorted by id, compared unsigned; the indices below are renumbered from this
                // order. For example, 0x7f010005 and 0x01010000 end up at 0x01010000 = 0,
                // 0x7f010005 = 1.
                resolved.sort((x, y) -> Integer.compareUnsigned(x.getValue(), y.getValue()));
                Map<String, String> st = classes.computeIfAbsent("styleable", k -> new TreeMap<>());
                // Stored as a braced initializer; that leading "{" is how the writer below knows
                // to emit int[].
                st.put(s, "{ " + resolved.stream().map(x -> hex(x.getValue())).collect(Collectors.joining(", ")) + " }");
                // The renumbered indices replace the library's own, so each Foo_bar points at
                // bar's place in the sorted array.
                for (int i = 0; i < resolved.size(); i++) st.put(s + "_" + resolved.get(i).getKey(), Integer.toString(i));
            }
        }
        StringBuilder sb = new StringBuilder("/* generated by tools/AndroidPrep.java */\npackage " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, Map<String, String>> c : classes.entrySet()) {
            sb.append("  public static final class ").append(c.getKey()).append(" {\n");
            for (Map.Entry<String, String> f : c.getValue().entrySet()) {
                boolean arr = f.getValue().startsWith("{");
                sb.append("    public static final int").append(arr ? "[] " : " ").append(f.getKey())
                  .append(" = ").append(f.getValue()).append(";\n");
            }
            sb.append("  }\n");
        }
        sb.append("}\n");
        // Package a.b gives gen/a/b/R.java.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.toString());
        return missing;
    }

    /**
     * Always eight zero-padded hex digits; -1 prints as 0xffffffff.
     */
    static String hex(int v) { return String.format("0x%08x", v); }

    /**
     * Paths are deleted in reverse sorted order, so a/b is removed before a and each directory is
     * already empty when its turn comes.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
