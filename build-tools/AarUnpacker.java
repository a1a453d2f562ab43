/*
 * Unpacks the AARs named in the target's compile and test list files and generates an R.java for
 * their packages. main seeds the static ids map from the app's aapt R.txt, unpack gathers the
 * AARs' R.txt lines by manifest package into one sorted map, and writeR turns each package's lines
 * into source. Because ids and nextId are shared across writeR calls, a symbol named in several
 * packages gets one id.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step (run by antrun with the JDK's source launcher): Maven puts no AAR on a class path, so
 * this copies each AAR's classes.jar and libs/*.jar contents into target/classes (compile scope) or
 * target/test-classes (the rest), and writes an R class for each AAR's package from its R.txt. A
 * symbol that our own aapt R.txt has keeps our id; the others get new distinct 0x7f ids. Styleable
 * arrays are sorted by attribute id, with their index fields renumbered.
 * Usage: java build-tools/AarUnpacker.java TARGET_DIR
 */
public class AarUnpacker {
    /**
     * Key is type/name, as "id/send_button"; value is the resource id written for that symbol.
     */
    static final Map<String, Integer> ids = new HashMap<>();
    /**
     * Each key idOf has not seen takes this value, which then grows by one: the first new symbol
     * gets 0x7f800000, the second 0x7f800001.
     */
    static int nextId = 0x7f800000;

    public static void main(String[] args) throws IOException {
        Path target = Paths.get(args[0]);
        Path appR = target.resolve("aapt/R.txt");
        for (String line : Files.exists(appR) ? Files.readAllLines(appR) : List.<String>of()) {
            // R.txt lines read as kind, type, name, value; the limit of 4 keeps an array value
            // such as { 0x1, 0x2 } in one piece. Styleable ints are array indices, not ids, so
            // they are not seeded.
            String[] p = line.split(" ", 4);
            if (p[0].equals("int") && !p[1].equals("styleable")) ids.put(p[1] + "/" + p[2], Integer.decode(p[3]));
        }
        // Sorted by package, so packages are written, and fresh ids handed out, in name order;
        // AARs sharing a package have their lines appended to one list.
        Map<String, List<String>> rTexts = new TreeMap<>();
        unpack(target.resolve("aars-compile.txt"), target.resolve("classes"), rTexts);
        unpack(target.resolve("aars-test.txt"), target.resolve("test-classes"), rTexts);
        for (Map.Entry<String, List<String>> e : rTexts.entrySet()) {
            if (e.getKey().equals("com.caltabex.removeobjects")) continue;
            writeR(target.resolve("generated-sources/r"), e.getKey(), e.getValue());
        }
    }

    static void unpack(Path list, Path out, Map<String, List<String>> rTexts) throws IOException {
        if (!Files.exists(list)) return;
        String text = Files.readString(list).trim();
        if (text.isEmpty()) return;
        Files.createDirectories(out);
        for (String aar : text.split(File.pathSeparator)) {
            String pkg = null;
            List<String> rTxt = List.of();
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        copyJar(zip.getInputStream(entry), out);
                    } else if (name.equals("AndroidManifest.xml")) {
                        String manifest = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                        if (m.find()) pkg = m.group(1);
                    } else if (name.equals("R.txt")) {
                        rTxt = Arrays.asList(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8).split("\n"));
                    }
                }
            }
            // An AAR lacking a package or an R.txt contributes no R lines, though its jars are
            // still copied.
            if (pkg != null && !rTxt.isEmpty()) rTexts.computeIfAbsent(pkg, k -> new ArrayList<>()).addAll(rTxt);
        }
    }

    static void copyJar(InputStream in, Path out) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // META-INF is left out, so the jars' manifests and signature files don't overwrite
            // each other in the output.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path dest = out.resolve(e.getName());
            Files.createDirectories(dest.getParent());
            Files.copy(jar, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static int idOf(String type, String name) {
        return ids.computeIfAbsent(type + "/" + name, k -> nextId++);
    }

    static void writeR(Path dir, String pkg, List<String> lines) throws IOException {
        Map<String, TreeMap<String, String>> types = new TreeMap<>();
        // Maps this AAR's own attr ids to their names, so ids listed in styleable arrays can be
        // translated to the ids written here.
        Map<Integer, String> localAttrs = new HashMap<>();
        for (String line : lines) {
            String[] p = line.trim().split(" ", 4);
            if (p.length == 4 && p[0].equals("int") && p[1].equals("attr")) localAttrs.put(Integer.decode(p[3]), p[2]);
        }
        // Styleable array name to a table from an attribute's old position in the array to its
        // position after sorting.
        Map<String, int[]> order = new HashMap<>();
        for (String line : lines) {
            String[] p = line.trim().split(" ", 4);
            if (p.length < 4) continue;
            // Created for every line, including int styleable ones, so types already holds
            // "styleable" when the third pass looks it up.
            TreeMap<String, String> fields = types.computeIfAbsent(p[1], k -> new TreeMap<>());
            if (p[0].equals("int[]")) {
                String body = p[3].replaceAll("[{}\\s]", "");
                List<int[]> attrs = new ArrayList<>();
                int i = 0;
                for (String v : body.isEmpty() ? new String[0] : body.split(",")) {
                    int old = Integer.decode(v);
                    String attr = localAttrs.get(old);
                    // Each entry is {new id, old position}; an id not declared as an attr in this
                    // R.txt keeps its value.
                    attrs.add(new int[]{attr == null ? old : idOf("attr", attr), i++});
                }
                // Compared as unsigned 32-bit values, so an id with the high bit set sorts after
                // all 0x7f ids rather than before them.
                attrs.sort(Comparator.comparingLong(a -> a[0] & 0xffffffffL));
                int[] newIndex = new int[attrs.size()];
                StringBuilder sb = new StringBuilder("{ ");
                for (int k = 0; k < attrs.size(); k++) {
                    // Example: old {A, B} with new ids A 0x7f800005 and B 0x7f800002 sorts to {B,
                    // A}, so newIndex[0] is 1 and newIndex[1] is 0.
                    newIndex[attrs.get(k)[1]] = k;
                    sb.append(k > 0 ? ", " : "").append(String.format("0x%08x", attrs.get(k)[0]));
                }
                order.put(p[2], newIndex);
                fields.put(p[2], "int[] " + p[2] + " = " + sb + " }");
            } else if (!p[1].equals("styleable")) {
                fields.put(p[2], "int " + p[2] + " = " + String.format("0x%08x", idOf(p[1], p[2])));
            }
        }
        for (String line : lines) {
            String[] p = line.trim().split(" ", 4);
            if (p.length < 4 || !p[0].equals("int") || !p[1].equals("styleable")) continue;
            String array = null;
            for (String name : order.keySet()) {
                // The longest matching array name wins: with arrays Foo and Foo_Bar, field
                // Foo_Bar_x takes Foo_Bar's order, not Foo's.
                if (p[2].startsWith(name + "_") && (array == null || name.length() > array.length())) array = name;
            }
            int index = Integer.decode(p[3]);
            if (array != null) index = order.get(array)[index];
            types.get("styleable").put(p[2], "int " + p[2] + " = " + index);
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, TreeMap<String, String>> t : types.entrySet()) {
            src.append("    public static final class ").append(t.getKey()).append(" {\n");
            for (String f : t.getValue().values()) src.append("        public static final ").append(f).append(";\n");
            src.append("    }\n");
        }
        src.append("}\n");
        Path file = dir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, src);
    }
}
