/*
 * Scans each scope folder under aarsDir and, for every AAR in it, unpacks its jars into a classes
 * folder, copies its resources into aarsDir/res/<name> and notes its package name. The scan fills
 * two lists, resDirs and packages, which are read only afterwards to build a single aapt command.
 * Because of that order, aapt runs once, after every AAR has been opened.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (exec-maven-plugin) in generate-sources, as Android's build does for an app:
 * unpacks each AAR's classes onto the class path (test-scope AARs onto the test class path) and
 * compiles the app's resources with those of the AARs through Debian's aapt, writing R.java and
 * the resource apk Robolectric loads.
 * Arguments: aarsDir classesDir testClassesDir genDir resourceApk srcMainDir
 */
public class AndroidPrep {
    /**
     * Passed to aapt with -I so that the app's resources can refer to the platform's android:
     * resources.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Searches the raw manifest text rather than parsing the XML, so the first package="..."
     * attribute found is the one used.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        // Arguments are positional and their count is not checked; fewer than six throws
        // ArrayIndexOutOfBoundsException.
        File aars = new File(args[0]), classes = new File(args[1]), testClasses = new File(args[2]);
        File gen = new File(args[3]), apk = new File(args[4]), srcMain = new File(args[5]);
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        // listFiles gives null when aarsDir is missing or is not a directory; the loop then runs
        // zero times and aapt packages only the app's own resources.
        File[] scopes = aars.listFiles();
        for (File scope : scopes == null ? new File[0] : scopes) {
            // The res folder holds this tool's own output, so it is not read as a scope.
            if (!scope.isDirectory() || scope.getName().equals("res")) continue;
            // Only a scope named test goes to the test class path; any other name, such as
            // compile, goes to the main one.
            File target = scope.getName().equals("test") ? testClasses : classes;
            for (File aar : scope.listFiles((d, n) -> n.endsWith(".aar"))) {
                // For example, foo.aar gives the name foo, and its resources are copied to
                // aarsDir/res/foo.
                String name = aar.getName().replaceAll("\\.aar$", "");
                File res = new File(aars, "res/" + name);
                try (ZipFile zip = new ZipFile(aar)) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry e = entries.nextElement();
                        String n = e.getName();
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            try (InputStream in = zip.getInputStream(e)) { unzip(in, target); }
                        } else if (target == classes && n.startsWith("res/") && !e.isDirectory()) {
                            // Cutting off the first four characters removes "res/", so
                            // res/values/values.xml is written to
                            // aarsDir/res/<name>/values/values.xml.
                            File out = new File(res, n.substring(4));
                            out.getParentFile().mkdirs();
                            try (InputStream in = zip.getInputStream(e)) {
                                Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                    }
                    ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                    ZipEntry rtxt = zip.getEntry("R.txt");
                    // Only AARs whose R.txt is not empty add a package, and only from non-test
                    // scopes. ZipEntry.getSize returns -1 when the size is unknown, which also
                    // passes this check.
                    if (target == classes && manifest != null && rtxt != null && rtxt.getSize() != 0) {
                        Matcher m = PACKAGE.matcher(new String(zip.getInputStream(manifest).readAllBytes(), "UTF-8"));
                        if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
                    }
                }
                // A folder is listed only if at least one resource file was copied into it.
                if (res.isDirectory()) resDirs.add(res.getPath());
            }
        }
        gen.mkdirs();
        apk.getParentFile().mkdirs();
        // -m creates package folders under the -J directory. aapt gives precedence to the leftmost
        // -S folder, so the app's res, which comes first, wins over resources of the same name
        // from AARs. --auto-add-overlay lets the later folders add resources the app does not
        // define.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", new File(srcMain, "AndroidManifest.xml").getPath(), "-I", FRAMEWORK,
                "-J", gen.getPath(), "-F", apk.getPath(), "-S", new File(srcMain, "res").getPath()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        if (new File(srcMain, "assets").isDirectory()) { cmd.add("-A"); cmd.add(new File(srcMain, "assets").getPath()); }
        // For example, packages a.b and c.d give "a.b:c.d", and aapt writes an R.java for each of
        // them as well.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        // inheritIO sends aapt's output to the Maven log, and waitFor blocks until aapt exits.
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);
    }

    static void unzip(InputStream jar, File target) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // Normalizing before the startsWith check keeps an entry such as ../x.class from being
            // written outside target.
            Path out = target.toPath().resolve(e.getName()).normalize();
            if (e.isDirectory() || !out.startsWith(target.toPath()) || e.getName().startsWith("META-INF/")) continue;
            Files.createDirectories(out.getParent());
            // Copies only the current entry. If the same class appears in more than one jar, the
            // one unpacked last replaces the earlier copies.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
