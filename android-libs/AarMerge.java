/*
 * Build step of android-libs (run by Maven as `java AarMerge.java`; JDK only).
 * Maven cannot put Android libraries (.aar) on a class path, so this unpacks each AAR copied to
 * target/aars: its classes.jar and libs/*.jar go into target/classes, its res/ into a copy that
 * Debian's aapt v1 can read. Then aapt builds the resource apk for Robolectric from the app's
 * res and every library's, and writes the libraries' R classes. The app keeps its committed R.java,
 * so the R that aapt writes for the app's own package is deleted.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AarMerge {
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]), appRes = Paths.get(args[1]), manifest = Paths.get(args[2]);
        Path classes = target.resolve("classes"), resCopy = target.resolve("aar-res"), gen = target.resolve("generated-sources/aapt");
        List<String> packages = new ArrayList<>();
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
            "-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-F", target.resolve("resources.ap_").toString(), "-J", gen.toString(), "-S", appRes.toString()));
        Files.createDirectories(classes);
        Files.createDirectories(gen);
        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars"))) { aars = s.sorted().collect(Collectors.toList()); }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = resCopy.resolve(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/")) {
                        Path out = res.resolve(n);
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        if (n.endsWith(".xml")) data = fixXml(new String(data, "UTF-8")).getBytes("UTF-8");
                        Files.write(out, data);
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                        if (m.find()) packages.add(m.group(1));
                    }
                }
            }
            if (Files.isDirectory(res.resolve("res"))) cmd.addAll(List.of("-S", res.resolve("res").toString()));
        }
        // A stand-in for the framework attribute lStar (API 31), which this framework-res lacks.
        Path standIn = resCopy.resolve("stand-in/res/values");
        Files.createDirectories(standIn);
        Files.writeString(standIn.resolve("attrs.xml"),
            "<resources><attr name=\"android_lStar\" format=\"float\"/></resources>\n");
        cmd.addAll(List.of("-S", standIn.getParent().toString(), "--extra-packages", String.join(":", packages)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (m.find()) Files.deleteIfExists(gen.resolve(m.group(1).replace('.', '/')).resolve("R.java"));
    }

    /** Writes what aapt v1 reads in place of what only aapt2 reads. */
    static String fixXml(String xml) {
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
            .replace("android:lStar", "android_lStar");
    }

    static void unjar(InputStream in, Path dir) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // Kotlin reads META-INF/*.kotlin_module to find top-level functions; signatures and
            // module descriptors would only get in the way.
            if (e.isDirectory() || n.endsWith("module-info.class") || n.startsWith("META-INF/versions/")
                || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|MF)")) continue;
            Path out = dir.resolve(n);
            Files.createDirectories(out.getParent());
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
