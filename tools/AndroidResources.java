/*
 * Build step run by Maven before compiling: stands in for what the Android Gradle plugin does.
 * It unpacks the AARs (classes into target/classes or target/test-classes, res for linking),
 * turns the SDK 35 framework table inside android-all into an apk that Debian's aapt reads,
 * pins the committed R.java ids with a generated public.xml, links the resources with aapt,
 * fails if an id differs from R.java, compiles one R class per library and writes Robolectric's
 * test_config.properties. Usage: java tools/AndroidResources.java <basedir> <android-all jar>
 */
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.*;

public class AndroidResources {
    /**
     * Set once by main before any helper runs; unpackAar, compileLibraryR and the rest resolve
     * their output paths against target, so they need main to have set it first.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Path.of(args[0]).toAbsolutePath();
        target = base.resolve("target");
        Path androidAll = Path.of(args[1]);
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);

        // TreeMaps keyed by AAR file name and by package keep the -S order handed to aapt and the
        // order of generated R classes the same from run to run.
        Map<String, Path> libRes = new TreeMap<>();
        Map<String, String> libRtxt = new TreeMap<>();
        for (Path aar : list(target.resolve("aars"))) unpackAar(aar, classes, libRes, libRtxt);
        // Test AARs pass null maps, so only their classes are unpacked, into test-classes; their
        // resources and R.txt are ignored.
        for (Path aar : list(target.resolve("test-aars"))) unpackAar(aar, testClasses, null, null);

        Path framework = target.resolve("android-framework.apk");
        // Built only when missing, so a different android-all jar passed later has no effect until
        // this apk is deleted.
        if (!Files.exists(framework)) writeFrameworkApk(androidAll, framework);

        Map<String, Map<String, String>> appIds = readRJava(base.resolve("src/main/java/help/recourse/app/R.java"));
        Path generated = target.resolve("generated-res");
        // Pinning every R.java id through public.xml makes aapt hand out the same numbers the
        // committed R.java already uses.
        writePinnedIds(appIds, generated.resolve("values"));

        Path scratch = target.resolve("aapt-r");
        // Clearing the scratch directory first ensures the R.txt read below was written by this
        // aapt run and not left from an earlier one.
        deleteTree(scratch);
        Files.createDirectories(scratch);
        // --non-constant-id makes aapt's generated fields non-final, and --auto-add-overlay lets a
        // later -S directory add resources that earlier ones don't declare.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
            "--non-constant-id", "--no-version-vectors",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
            "-I", framework.toString(), "-S", base.resolve("src/main/res").toString(),
            "-S", generated.toString()));
        // Library directories come after the app's and the generated ones; aapt v1 gives the
        // leftmost -S directory precedence on a clash, so the app's own resources win.
        for (Path res : libRes.values()) { cmd.add("-S"); cmd.add(res.toString()); }
        cmd.addAll(List.of("-J", scratch.toString(), "--output-text-symbols", scratch.toString(),
            "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) fail("aapt failed");

        Map<String, String> linked = readRTxt(Files.readString(scratch.resolve("R.txt")));
        List<String> problems = new ArrayList<>();
        // A name aapt did not produce becomes the text "null" through String.valueOf and is
        // reported instead of throwing; the case-insensitive compare lets 0x7f0a0001 in R.java
        // match 0x7F0A0001 from aapt.
        appIds.forEach((type, names) -> names.forEach((name, id) -> {
            String got = linked.get(type + " " + name);
            if (!id.equalsIgnoreCase(String.valueOf(got)))
                problems.add(type + "/" + name + ": R.java " + id + ", aapt " + got);
        }));
        if (!problems.isEmpty()) fail("resource ids differ from R.java:\n  " + String.join("\n  ", problems));

        // Library R fields take their values from the linked table, not from each AAR's own R.txt,
        // whose numbers belong to that library's separate build.
        compileLibraryR(libRtxt, linked, classes);

        // Robolectric reads this file from the test classpath at com/android/tools; it points at
        // the manifest and the resource apk aapt just wrote.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
            + "\nandroid_resource_apk=" + target.resolve("resources.ap_")
            + "\nandroid_custom_package=help.recourse.app\n");
        makeStubCertificate(target.resolve("stub-tls.p12"));
    }

    static void fail(String message) {
        // Exits the JVM with status 1 so the Maven step fails; nothing after a call runs.
        System.err.println("AndroidResources: " + message);
        System.exit(1);
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing directory counts as empty; sorting fixes the order AARs are processed in.
        if (!Files.isDirectory(dir)) return List.of();
        try (var s = Files.list(dir)) { return s.sorted().toList(); }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var s = Files.walk(dir)) {
            // The reverse order of the walk puts children before their parents, so each directory
            // is already empty when it is deleted.
            for (Path q : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(q);
        }
    }

    // ---- AARs ---------------------------------------------------------------------------------

    static void unpackAar(Path aar, Path classesDir, Map<String, Path> libRes, Map<String, String> libRtxt)
            throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path resDir = target.resolve("aar-res").resolve(name);
        // Removes files extracted by an earlier run so none linger beside this run's output.
        deleteTree(resDir);
        String pkg = null, rtxt = null;
        boolean hasRes = false;
        Map<String, byte[]> resFiles = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // classes.jar and every jar under libs/ are merged into one directory; a class
                // present in two jars ends up as whichever was written last.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    unzipJar(zip.readAllBytes(), classesDir);
                } else if (n.equals("AndroidManifest.xml")) {
                    // Only the package attribute is needed, taken by regex from the manifest text;
                    // without it no R class is made for this AAR.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                } else if (n.equals("R.txt")) {
                    rtxt = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                } else if (n.startsWith("res/")) {
                    // Resource files are held in memory because macros must be gathered from every
                    // values file before any XML is rewritten.
                    resFiles.put(n, zip.readAllBytes());
                    hasRes = true;
                }
            }
        }
        if (libRes == null) return;
        if (hasRes) {
            // Macros are gathered across all values directories of this AAR; a later definition of
            // the same name replaces an earlier one.
            Map<String, String> macros = new HashMap<>();
            Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
            for (var f : resFiles.entrySet()) {
                if (!f.getKey().startsWith("res/values")) continue;
                Matcher m = macro.matcher(new String(f.getValue(), StandardCharsets.UTF_8));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
            for (var f : resFiles.entrySet()) {
                byte[] data = f.getValue();
                // Only XML goes through the rewrite; images and other files are copied byte for
                // byte.
                if (f.getKey().endsWith(".xml")) data = rewriteForAapt1(f.getKey(), new String(data, StandardCharsets.UTF_8), macros)
                    .getBytes(StandardCharsets.UTF_8);
                Path out = resDir.resolve(f.getKey());
                Files.createDirectories(out.getParent());
                Files.write(out, data);
            }
            libRes.put(name, resDir.resolve("res"));
        }
        if (pkg != null && rtxt != null && !rtxt.isBlank()) {
            // AARs sharing a package get their R.txt texts joined; compileLibraryR drops the
            // repeated lines.
            libRtxt.merge(pkg, rtxt, (a, b) -> a + "\n" + b);
        }
    }

    static void unzipJar(byte[] jar, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                // Keeps classes and .kotlin_module files, and skips classes under META-INF/, such
                // as multi-release variants, so only the base classes are written.
                boolean kept = n.endsWith(".kotlin_module") || (n.endsWith(".class") && !n.startsWith("META-INF/"));
                if (e.isDirectory() || !kept) continue;
                Path out = dir.resolve(e.getName());
                Files.createDirectories(out.getParent());
                Files.write(out, zip.readAllBytes());
            }
        }
    }

    /** Rewrites the aapt2-only syntax found in the libraries to what aapt v1 takes, same meaning. */
    static String rewriteForAapt1(String path, String xml, Map<String, String> macros) {
        // A macro reference is replaced both as element text, where '<' follows, and as a whole
        // attribute value; with macro m = 12dp, "<dimen name=\"d\">@macro/m</dimen>" becomes
        // "<dimen name=\"d\">12dp</dimen>".
        for (var m : macros.entrySet()) xml = xml.replace("@macro/" + m.getKey() + "<", m.getValue() + "<")
            .replace("\"@macro/" + m.getKey() + "\"", "\"" + m.getValue() + "\"");
        if (path.startsWith("res/values")) {
            // With the references already replaced, the macro definitions themselves are dropped.
            xml = xml.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
            // Both the self-closing and the empty-body form of an id declaration become an item of
            // type id.
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            xml = xml.replaceAll("<id name=\"([^\"]+)\">\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
            // A dimen whose value ends in % is declared as a generic dimen item instead.
            xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
            // The format attribute is removed from redeclared android: attributes whether it
            // stands before or after the name.
            xml = xml.replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                     .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
        } else {
            // Outside values, each plain id reference becomes @+id, so the reference also declares
            // the id.
            xml = xml.replace("\"@id/", "\"@+id/");
        }
        return xml;
    }

    // ---- R.java, public.xml and the linked ids ------------------------------------------------

    static Map<String, Map<String, String>> readRJava(Path rJava) throws IOException {
        // Each field belongs to the most recent nested class name seen; only one-per-line fields
        // of the form "public static int name = 0x...;" are read, so int[] fields are skipped.
        Map<String, Map<String, String>> ids = new TreeMap<>();
        String type = null;
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
            Matcher f = Pattern.compile("public static int (\\w+) = (0x[0-9a-fA-F]+);").matcher(line);
            if (c.find()) type = c.group(1);
            else if (f.find()) ids.computeIfAbsent(type, k -> new TreeMap<>()).put(f.group(1), f.group(2));
        }
        return ids;
    }

    static void writePinnedIds(Map<String, Map<String, String>> ids, Path values) throws IOException {
        Files.createDirectories(values);
        StringBuilder pub = new StringBuilder("<resources>\n"), decl = new StringBuilder("<resources>\n");
        ids.forEach((type, names) -> names.forEach((name, id) -> {
            // R.java writes the dots of a style name as underscores, so the field Theme_App is
            // pinned as the style Theme.App.
            String resName = type.equals("style") ? name.replace('_', '.') : name;
            pub.append("  <public type=\"").append(type).append("\" name=\"").append(resName)
               .append("\" id=\"").append(id).append("\"/>\n");
            // Ids also go into ids.xml, so every id pinned in public.xml has a declaration even
            // when nothing else declares it.
            if (type.equals("id")) decl.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
        }));
        Files.writeString(values.resolve("public.xml"), pub + "</resources>\n");
        Files.writeString(values.resolve("ids.xml"), decl + "</resources>\n");
    }

    /** "type name" -> value, from an R.txt; arrays keep their "{ ... }" text. */
    static Map<String, String> readRTxt(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String line : text.split("\n")) {
            // R.txt lines read "int type name value" or "int[] styleable name { ... }"; splitting
            // into at most four parts keeps the whole array text as the value, and a later
            // duplicate key overwrites an earlier one.
            String[] parts = line.trim().split(" ", 4);
            if (parts.length < 4) continue;
            out.put(parts[1] + " " + parts[2], parts[3]);
        }
        return out;
    }

    static void compileLibraryR(Map<String, String> libRtxt, Map<String, String> linked, Path classes)
            throws IOException {
        Path src = target.resolve("generated-sources/library-r");
        deleteTree(src);
        List<File> files = new ArrayList<>();
        for (var lib : libRtxt.entrySet()) {
            Map<String, List<String>> byType = new TreeMap<>();
            Set<String> seen = new HashSet<>();
            for (String line : lib.getValue().split("\n")) {
                String[] parts = line.trim().split(" ", 4);
                // The seen set drops type/name pairs repeated in the joined R.txt texts, and pairs
                // aapt did not link are left out below.
                if (parts.length < 4 || !seen.add(parts[1] + " " + parts[2])) continue;
                String value = linked.get(parts[1] + " " + parts[2]);
                if (value == null) continue;
                // An int[] value is its "{ ... }" text, usable as an array initializer; styleable
                // index fields are final, and other ints stay non-final like aapt's output.
                String decl = parts[0].equals("int[]")
                    ? "public static int[] " + parts[2] + " = " + value + ";"
                    : parts[1].equals("styleable") ? "public static final int " + parts[2] + " = " + value + ";"
                    : "public static int " + parts[2] + " = " + value + ";";
                byType.computeIfAbsent(parts[1], k -> new ArrayList<>()).add(decl);
            }
            StringBuilder java = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            byType.forEach((type, decls) -> {
                java.append("  public static final class ").append(type).append(" {\n");
                decls.forEach(d -> java.append("    ").append(d).append('\n'));
                java.append("  }\n");
            });
            Path out = src.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, java.append("}\n"));
            files.add(out.toFile());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, null)) {
            // The library R classes are compiled straight into target/classes, next to the
            // unpacked library classes.
            boolean ok = javac.getTask(null, fm, null, List.of("-d", classes.toString(), "-nowarn", "--release", "17"),
                null, fm.getJavaFileObjectsFromFiles(files)).call();
            if (!ok) fail("library R classes did not compile");
        }
    }

    // ---- the framework table ------------------------------------------------------------------

    /**
     * aapt v1 reads only dense type chunks with 32-bit offsets and full entries; SDK 35 writes
     * sparse and 16-bit ones and compact entries. Same table, older encoding, android package only.
     */
    static void writeFrameworkApk(Path androidAll, Path apk) throws IOException {
        byte[] arsc, manifest;
        try (ZipFile jar = new ZipFile(androidAll.toFile())) {
            arsc = jar.getInputStream(jar.getEntry("resources.arsc")).readAllBytes();
            manifest = jar.getInputStream(jar.getEntry("AndroidManifest.xml")).readAllBytes();
        }
        ByteBuffer in = ByteBuffer.wrap(arsc).order(ByteOrder.LITTLE_ENDIAN);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each chunk header holds a 16-bit type at byte 0, the header size at byte 2 and the total
        // chunk size at byte 4; the walk starts just past the table header.
        int off = in.getShort(2) & 0xffff;
        boolean packageDone = false;
        while (off < arsc.length) {
            int type = in.getShort(off) & 0xffff, size = in.getInt(off + 4);
            // The global string pool is copied unchanged; only the first package chunk is
            // converted, and every other chunk is left out.
            if (type == 0x0001) body.write(arsc, off, size);
            else if (type == 0x0200 && !packageDone) { body.write(convertPackage(in, off)); packageDone = true; }
            off += size;
        }
        ByteBuffer head = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        // New table header: type 2, header size 12, total size covering the body, one package.
        head.putShort((short) 0x0002).putShort((short) 12).putInt(12 + body.size()).putInt(1);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(manifest);
            zip.putNextEntry(new ZipEntry("resources.arsc"));
            zip.write(head.array());
            body.writeTo(zip);
        }
    }

    static byte[] convertPackage(ByteBuffer in, int start) {
        int headerSize = in.getShort(start + 2) & 0xffff, size = in.getInt(start + 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The package header is copied unchanged; its size field is fixed once the converted
        // length is known.
        out.write(in.array(), start, headerSize);
        Map<Integer, Integer> specCounts = new HashMap<>();
        int off = start + headerSize;
        while (off < start + size) {
            int type = in.getShort(off) & 0xffff, chunkSize = in.getInt(off + 4);
            if (type == 0x0001) out.write(in.array(), off, chunkSize);
            else if (type == 0x0202) {
                // A type spec chunk's type id (byte 8) and entry count (byte 12) are kept, because
                // a type chunk lists only the entries it has while the dense form needs one slot
                // for each entry the spec declares.
                specCounts.put(in.get(off + 8) & 0xff, in.getInt(off + 12));
                out.write(in.array(), off, chunkSize);
            } else if (type == 0x0201) {
                byte[] dense = denseType(in, off, specCounts.get(in.get(off + 8) & 0xff));
                out.write(dense, 0, dense.length);
            }
            off += chunkSize;
        }
        byte[] result = out.toByteArray();
        // Converted type chunks change size, so the package's total size at byte 4 is written
        // anew.
        ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN).putInt(4, result.length);
        // keyStrings and typeStrings offsets stay valid: they sit at the same place after the header.
        return result;
    }

    static byte[] denseType(ByteBuffer in, int off, int count) {
        int headerSize = in.getShort(off + 2) & 0xffff;
        // In a type chunk, flags sit at byte 9, the entry count at 12 and the start of the entries
        // at 16.
        int flags = in.get(off + 9) & 0xff, entryCount = in.getInt(off + 12), entriesStart = in.getInt(off + 16);
        int[] offsets = new int[count];
        Arrays.fill(offsets, -1);
        for (int i = 0; i < entryCount; i++) {
            // Sparse: each 4-byte slot holds an entry index and an offset in units of 4 bytes;
            // slot (5, 3) puts entry 5 at byte 12 of the entries.
            if ((flags & 0x01) != 0) {
                int idx = in.getShort(off + headerSize + 4 * i) & 0xffff;
                offsets[idx] = (in.getShort(off + headerSize + 4 * i + 2) & 0xffff) * 4;
            } else if ((flags & 0x02) != 0) {
                // 16-bit offsets are in units of 4 bytes, and 0xffff means the entry is absent.
                int o = in.getShort(off + headerSize + 2 * i) & 0xffff;
                offsets[i] = o == 0xffff ? -1 : o * 4;
            } else {
                // 32-bit offsets are already in bytes; 0xffffffff reads as -1, which marks the
                // entry absent.
                offsets[i] = in.getInt(off + headerSize + 4 * i);
            }
        }
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        int[] newOffsets = new int[count];
        for (int i = 0; i < count; i++) {
            // Absent entries stay -1 in the dense table and are written as 0xffffffff.
            if (offsets[i] < 0) { newOffsets[i] = -1; continue; }
            newOffsets[i] = entries.size();
            int e = off + entriesStart + offsets[i];
            int entrySize = in.getShort(e) & 0xffff, entryFlags = in.getShort(e + 2) & 0xffff;
            ByteBuffer b;
            // A compact entry keeps its key index in the size field, its value's data type in the
            // high byte of the flags and the data at byte 4; it is expanded to an 8-byte entry
            // header plus an 8-byte value, 16 bytes in all.
            if ((entryFlags & 0x08) != 0) {
                b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
                b.putShort((short) 8).putShort((short) (entryFlags & 0xf7 & ~0xff00)).putInt(entrySize)
                 .putShort((short) 8).put((byte) 0).put((byte) (entryFlags >> 8)).putInt(in.getInt(e + 4));
            } else if ((entryFlags & 0x01) != 0) {
                // A map entry is its header plus 12 bytes for each map item, the item count being
                // read at byte 12.
                int length = entrySize + 12 * in.getInt(e + 12);
                b = ByteBuffer.wrap(Arrays.copyOfRange(in.array(), e, e + length));
            } else {
                // A plain entry is its header followed by one 8-byte value.
                b = ByteBuffer.wrap(Arrays.copyOfRange(in.array(), e, e + entrySize + 8));
            }
            entries.write(b.array(), 0, b.array().length);
        }
        // The entries now start right after the header and one 4-byte offset for each spec entry.
        int newStart = headerSize + 4 * count;
        ByteBuffer out = ByteBuffer.allocate(newStart + entries.size()).order(ByteOrder.LITTLE_ENDIAN);
        out.put(in.array(), off, headerSize);
        // Clearing the flags byte marks the chunk as neither sparse nor 16-bit.
        out.put(9, (byte) 0);
        out.putInt(4, newStart + entries.size()).putInt(12, count).putInt(16, newStart);
        out.position(headerSize);
        for (int o : newOffsets) out.putInt(o);
        out.put(entries.toByteArray());
        return out.array();
    }

    // ---- the backend stand-in's certificate -----------------------------------------------------

    static void makeStubCertificate(Path keystore) throws Exception {
        if (Files.exists(keystore)) return;
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
            "-dname", "CN=service.example", "-ext",
            "SAN=dns:api.service.example,dns:relay.service.example,dns:view.service.example",
            "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", "changeit")
            .inheritIO().start();
        if (p.waitFor() != 0) fail("keytool failed");
    }
}
