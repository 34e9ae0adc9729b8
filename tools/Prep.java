/*
 * Steps run in a fixed order. Sources are copied first. Then every AAR is opened: its jars go into
 * a classes folder, and its resources feed one shared merger and one shared package set. Only
 * after the last main AAR has been read does the merger write its values files, and aapt needs
 * those files together with the collected packages to generate the R classes and the resource
 * package that the test config points at. Every external tool goes through run, so a failing aapt,
 * gcc or keytool stops the build with the command that failed.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Build step run by Maven (exec-maven-plugin, generate-sources), JDK only:
 * copies src/main/java and stubs/ less the left-out files into target/src, unpacks the classes of
 * the AAR dependencies into target/classes (test-only AARs into target/test-classes), merges the
 * AARs' resources into one folder, runs Debian's aapt to make the R classes and the resource
 * package, writes Robolectric's test_config.properties and builds the native stand-ins of
 * stubs/native.
 * Arguments: project folder, then the left-out paths (relative to src/main/java or the project).
 */
public class Prep {
    /**
     * Framework resource package given to aapt with -I, so the app's resources can refer to
     * android: resources; it must exist at this absolute path.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * The app's own package: it is removed from aapt's extra packages and written as
     * android_custom_package for Robolectric.
     */
    static final String APP_PACKAGE = "com.ralrotro.qrcode";
    /**
     * Packages that get an R class besides those read from AAR manifests; they are added after the
     * AARs, and a name already in the set keeps its earlier place.
     */
    static final String[] PROJECT_PACKAGES = {
            "com.dt.h5toolbox", "com.zenvivel.procommon", "com.dt.idobox", "com.vallelia.news.splashlibrary"};

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Set<String> leftOut = new HashSet<>();
        for (int i = 1; i < args.length; i++) {
            // One argument may carry several whitespace-separated paths, e.g. " a/B.java  c/D.kt"
            // gives a/B.java and c/D.kt; an empty argument yields one empty piece, which is
            // skipped.
            for (String s : args[i].trim().split("\\s+")) {
                if (!s.isEmpty()) leftOut.add(s);
            }
        }
        Path target = base.resolve("target");
        copySources(base, target.resolve("src"), leftOut);
        List<String> aars = readList(target.resolve("aars.txt"));
        List<String> testAars = readList(target.resolve("test-aars.txt"));
        // An AAR listed for both main and tests is unpacked only into target/classes, because
        // removeAll drops it from the test list.
        testAars.removeAll(aars);
        Path merged = target.resolve("aar-res");
        deleteTree(merged);
        Files.createDirectories(merged);
        // unzipInto appends to service lists instead of replacing them, so they are cleared first;
        // otherwise every build would add the same lines again.
        deleteTree(target.resolve("classes/META-INF/services"));
        deleteTree(target.resolve("test-classes/META-INF/services"));
        Set<String> packages = new LinkedHashSet<>();
        ResMerger merger = new ResMerger();
        for (String aar : aars) {
            // Main AARs share one package set and one merger; for resource files and values the
            // earlier AAR in aars.txt wins, while class files of a later AAR overwrite earlier
            // ones.
            unpackAar(Paths.get(aar), target.resolve("classes"), merged, packages, merger);
        }
        for (String aar : testAars) {
            // The nulls skip resource handling: unpackAar returns right after the jars when merged
            // is null.
            unpackAar(Paths.get(aar), target.resolve("test-classes"), null, null, null);
        }
        // write must come after every add, because styleables are unioned across AARs and a later
        // AAR can still extend one.
        merger.write(merged);
        packages.addAll(Arrays.asList(PROJECT_PACKAGES));
        runAapt(base, target, merged, packages);
        writeTestConfig(base, target);
        buildNative(base, target);
        makeStubCertificate(target);
    }

    /** A self-signed certificate for the stub server's host names (stubs/hosts), made once. */
    static void makeStubCertificate(Path target) throws Exception {
        Path ks = target.resolve("stub.jks");
        // An existing keystore is kept as it is; deleting target/stub.jks makes a new one on the
        // next run.
        if (Files.exists(ks)) return;
        run(Arrays.asList("keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-keystore", ks.toString(), "-storetype", "JKS", "-storepass", "changeit",
                "-keypass", "changeit", "-dname", "CN=screen.api.splash-host.example",
                "-ext", "SAN=dns:screen.api.splash-host.example,dns:downloads.example,dns:localhost,ip:127.0.0.1"));
    }

    static List<String> readList(Path file) throws IOException {
        List<String> out = new ArrayList<>();
        // A missing list counts as empty; entries are split on the platform path separator (':' on
        // Unix, ';' on Windows), and blank ones are dropped.
        if (!Files.exists(file)) return out;
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
        for (String s : text.split(File.pathSeparator)) {
            if (!s.trim().isEmpty()) out.add(s.trim());
        }
        return out;
    }

    static void copySources(Path base, Path out, Set<String> leftOut) throws IOException {
        // The copy is rebuilt from scratch, so a source removed from src/main/java or stubs also
        // vanishes from target/src.
        deleteTree(out);
        // Both roots map onto the same tree, and stubs is copied second, so a stub with the same
        // relative path as a real source replaces it.
        for (Path root : new Path[]{base.resolve("src/main/java"), base.resolve("stubs")}) {
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> files = Files.walk(root)) {
                for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    String name = f.getFileName().toString();
                    if (!name.endsWith(".java") && !name.endsWith(".kt")) continue;
                    String rel = root.relativize(f).toString().replace(File.separatorChar, '/');
                    String fromBase = base.relativize(f).toString().replace(File.separatorChar, '/');
                    if (leftOut.contains(rel) || leftOut.contains(fromBase)) continue;
                    Path dest = out.resolve(rel);
                    Files.createDirectories(dest.getParent());
                    Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void unpackAar(Path aar, Path classesDir, Path merged, Set<String> packages, ResMerger merger)
            throws Exception {
        Files.createDirectories(classesDir);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            List<? extends ZipEntry> entries = java.util.Collections.list(zip.entries());
            for (ZipEntry e : entries) {
                String n = e.getName();
                // Only classes.jar and jars directly named under libs/ are unpacked; the AAR's
                // other entries are not put on the classpath.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) {
                        unzipInto(in, classesDir);
                    }
                }
            }
            if (merged == null) return;
            boolean hasRes = false;
            for (ZipEntry e : entries) {
                String n = e.getName();
                if (!n.startsWith("res/") || e.isDirectory()) continue;
                hasRes = true;
                // Dropping the leading res/ turns res/values-zh/strings.xml into
                // values-zh/strings.xml, whose folder key is values-zh.
                String rel = n.substring(4);
                try (InputStream in = zip.getInputStream(e)) {
                    // Values files are merged item by item, since two AARs can define entries of
                    // the same folder in files of any name; other resources are copied whole, and
                    // the first copy is kept.
                    if (rel.startsWith("values")) {
                        merger.add(rel.substring(0, rel.indexOf('/')), in);
                    } else {
                        Path dest = merged.resolve(rel);
                        if (!Files.exists(dest)) {
                            Files.createDirectories(dest.getParent());
                            Files.copy(in, dest);
                        }
                    }
                }
            }
            ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
            // A package is recorded only for an AAR that has both resources and a manifest, so
            // aapt makes R classes just for those.
            if (hasRes && manifest != null) {
                try (InputStream in = zip.getInputStream(manifest)) {
                    Document d = xmlFactory().newDocumentBuilder().parse(in);
                    packages.add(d.getDocumentElement().getAttribute("package"));
                }
            }
        }
    }

    static void unzipInto(InputStream in, Path dir) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        ZipEntry e;
        while ((e = zin.getNextEntry()) != null) {
            if (e.isDirectory()) continue;
            Path dest = dir.resolve(e.getName()).normalize();
            // An entry whose normalized path leaves dir, such as ../x, is not written.
            if (!dest.startsWith(dir)) continue;
            Files.createDirectories(dest.getParent());
            if (e.getName().startsWith("META-INF/services/")) {
                // Service lists of several jars are concatenated, not overwritten.
                try (OutputStream out = new FileOutputStream(dest.toFile(), true)) {
                    copy(zin, out);
                    // The newline keeps the last line of one list from running into the first line
                    // of the next when a file lacks a trailing newline.
                    out.write('\n');
                }
            } else if (!e.getName().startsWith("META-INF/")) {
                // A later jar's class replaces an earlier one with the same name.
                Files.copy(zin, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /** Merges values folders: first definition wins, each attr defined once, styleables unioned. */
    static class ResMerger {
        /**
         * Maps a folder name such as values or values-zh to its items, keyed type/name and kept in
         * first-seen order, which is also the order written out.
         */
        final Map<String, Map<String, Element>> folders = new LinkedHashMap<>();
        /**
         * Names of attrs whose definition (a format or child values) has been kept anywhere, at
         * top level or inside a styleable.
         */
        final Set<String> definedAttrs = new HashSet<>();
        /**
         * Owner document for every stored element, so elements outlive the file they were parsed
         * from and can be moved between styleables.
         */
        final Document doc;

        ResMerger() throws Exception {
            doc = xmlFactory().newDocumentBuilder().newDocument();
        }

        void add(String folder, InputStream in) throws Exception {
            Document d = xmlFactory().newDocumentBuilder().parse(in);
            Map<String, Element> items = folders.computeIfAbsent(folder, k -> new LinkedHashMap<>());
            NodeList children = d.getDocumentElement().getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (!(children.item(i) instanceof Element)) continue;
                // Importing into doc lets appendChild later move the element into a styleable that
                // is already stored.
                Element el = (Element) doc.importNode(children.item(i), true);
                // <item type="string" name="x"> gets the type string, so it collides with <string
                // name="x"> under the key string/x.
                String type = el.getTagName().equals("item") ? el.getAttribute("type") : el.getTagName();
                String key = type + "/" + el.getAttribute("name");
                if (type.equals("attr")) {
                    // Once a name is defined, any later top-level attr of that name is dropped,
                    // even a bare reference.
                    if (definedAttrs.contains(el.getAttribute("name"))) continue;
                    // Only a definition marks the name; a bare reference does not.
                    if (isDefinition(el)) definedAttrs.add(el.getAttribute("name"));
                    items.putIfAbsent(key, el);
                } else if (type.equals("declare-styleable")) {
                    Element existing = items.get(key);
                    // The first styleable with a name is stored as it is; stripStyleable then
                    // turns its nested definitions of attrs already defined elsewhere into
                    // references.
                    if (existing == null) {
                        items.put(key, el);
                        existing = el;
                        stripStyleable(existing);
                    } else {
                        // names holds the attrs already in the stored styleable: if it has enabled
                        // and color, an incoming one with color and size adds only size.
                        Set<String> names = new HashSet<>();
                        NodeList ex = existing.getElementsByTagName("attr");
                        for (int j = 0; j < ex.getLength(); j++) names.add(((Element) ex.item(j)).getAttribute("name"));
                        NodeList add = el.getChildNodes();
                        List<Node> toAdd = new ArrayList<>();
                        // Children are copied to a list first, because appendChild moves each node
                        // out of el and would shift the live NodeList during the loop.
                        for (int j = 0; j < add.getLength(); j++) toAdd.add(add.item(j));
                        for (Node n : toAdd) {
                            if (n instanceof Element && !names.contains(((Element) n).getAttribute("name"))) {
                                existing.appendChild(n);
                            }
                        }
                        // The pass runs again so the newly added attrs follow the same once-only
                        // rule; attrs already marked kept are left as they are.
                        stripStyleable(existing);
                    }
                } else {
                    // Any other type keeps its first value per folder, so a later string/x in
                    // values is dropped, while values-zh has its own map.
                    items.putIfAbsent(key, el);
                }
            }
        }

        /**
         * An attr counts as a definition when it has a format or any child element such as enum or
         * flag; <attr name="x"/> is only a reference.
         */
        static boolean isDefinition(Element attr) {
            return !attr.getAttribute("format").isEmpty() || attr.getElementsByTagName("*").getLength() > 0;
        }

        /** Keeps the first definition of each attr; a later one becomes a plain reference. */
        void stripStyleable(Element styleable) {
            NodeList attrs = styleable.getElementsByTagName("attr");
            for (int j = 0; j < attrs.getLength(); j++) {
                Element a = (Element) attrs.item(j);
                String name = a.getAttribute("name");
                // android: attrs belong to the framework and are never changed here.
                if (name.startsWith("android:") || !isDefinition(a)) continue;
                // The kept mark stops a later pass over the same styleable from stripping the
                // definition an earlier pass kept, since definedAttrs already holds its name by
                // then.
                if (a.getUserData("kept") != null) continue;
                if (definedAttrs.contains(name)) {
                    // The attr loses its format and all children, so only a reference to the
                    // earlier definition remains.
                    a.removeAttribute("format");
                    while (a.getFirstChild() != null) a.removeChild(a.getFirstChild());
                } else {
                    definedAttrs.add(name);
                    a.setUserData("kept", Boolean.TRUE, null);
                }
            }
        }

        void write(Path dir) throws Exception {
            for (Map.Entry<String, Map<String, Element>> f : folders.entrySet()) {
                Document out = xmlFactory().newDocumentBuilder().newDocument();
                Element root = out.createElement("resources");
                out.appendChild(root);
                for (Element el : f.getValue().values()) root.appendChild(out.importNode(el, true));
                // Each folder becomes one file, e.g. the key values-zh gives
                // aar-res/values-zh/values.xml.
                Path dest = dir.resolve(f.getKey()).resolve("values.xml");
                Files.createDirectories(dest.getParent());
                javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
                t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                t.transform(new DOMSource(out), new StreamResult(dest.toFile()));
            }
        }
    }

    static DocumentBuilderFactory xmlFactory() {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f;
    }

    static void runAapt(Path base, Path target, Path merged, Set<String> packages) throws Exception {
        Path rDir = target.resolve("generated-sources/r");
        // R sources are regenerated from scratch, so the R class of a package that is no longer
        // listed disappears.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        // The manifest given with -M already names the app's package, so only the other packages
        // are passed as extras.
        packages.remove(APP_PACKAGE);
        // -m writes R.java files into package folders under -J, and -F writes the resource package
        // that the test config points at; with two -S folders the first match wins, so
        // src/main/res overrides an AAR resource of the same name, and --auto-add-overlay admits
        // resources found only in the merged folder.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-J", rDir.toString(), "-F", target.resolve("app.ap_").toString(),
                "-S", base.resolve("src/main/res").toString(), "-S", merged.toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(base.resolve("src/main/assets").toString());
        }
        cmd.add("--extra-packages");
        // Packages are joined with colons, e.g. a.b and c.d give "a.b:c.d", and aapt writes an R
        // class into each.
        cmd.add(String.join(":", packages));
        run(cmd);
    }

    static void writeTestConfig(Path base, Path target) throws IOException {
        // Robolectric looks for com/android/tools/test_config.properties on the test classpath, so
        // the file goes under test-classes; the resource package it names comes from runAapt,
        // which runs first.
        Path dir = target.resolve("test-classes/com/android/tools");
        Files.createDirectories(dir);
        String text = "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("app.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n";
        Files.write(dir.resolve("test_config.properties"), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Each stubs/native/NAME.c becomes target/native/libNAME.so. */
    static void buildNative(Path base, Path target) throws Exception {
        Path src = base.resolve("stubs/native");
        Path out = target.resolve("native");
        // target/native is created before the check, so it exists even when there is nothing to
        // build.
        Files.createDirectories(out);
        if (!Files.isDirectory(src)) return;
        // Only files directly inside stubs/native are compiled; subfolders are not searched.
        try (Stream<Path> files = Files.list(src)) {
            for (Path c : files.filter(p -> p.toString().endsWith(".c")).collect(Collectors.toList())) {
                String name = c.getFileName().toString().replaceAll("\\.c$", "");
                run(Arrays.asList("gcc", "-shared", "-fPIC", "-o", out.resolve("lib" + name + ".so").toString(),
                        c.toString()));
            }
        }
    }

    static void run(List<String> cmd) throws Exception {
        // inheritIO sends the tool's output to the build log; a tool missing from PATH makes start
        // throw an IOException, and any non-zero exit aborts with the full command line.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("failed: " + String.join(" ", cmd));
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse lexical order puts a/b/c before a/b and a/b before a, so each folder is
            // already empty when its turn comes; a missing folder is no error.
            for (Path p : walk.sorted((a, b) -> b.compareTo(a)).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }
}
