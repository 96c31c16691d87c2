/*
 * Drives the Android resource build from plain Java. main unpacks the library archives, writes the
 * pinning XML, runs aapt as a child process, then repairs its output and compiles the generated R
 * sources. aapt runs with types 1 and 3 of the 0x7f ids exchanged. Every id handed to it
 * (writePins) therefore passes through swap first, and everything it writes (resources.ap_ through
 * swapApk, each R.java by regex) passes through swap again. Because swap is its own inverse, the
 * two passes cancel.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Build step (run by Maven in generate-sources): the Android part of the build, which Maven has no plug-in for.
 * 1. Unpacks each AAR of target/aar: its classes into target/classes, its resources beside it for aapt
 *    (with aapt v1's "item type=id" form for ids).
 * 2. Pins the resource ids that the first commit's R.java records (src/main/java/com/mivelix/anbao/R.java)
 *    with a public.xml, for each resource that src/main/res defines, and declares every id it records.
 * 3. Links the manifest and resources with Debian's aapt into target/resources.ap_ and makes R for the app,
 *    com.belletor.pttlib and each AAR package, then compiles those R classes into target/classes.
 */
public class AndroidResources {

    /**
     * Passed to aapt with -I so that android: attributes and references resolve against it.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Added before any AAR package, so aapt is always asked for an R class in this package, first
     * in the --extra-packages list.
     */
    static final String LIBRARY_PACKAGES = "com.belletor.pttlib";

    public static void main(String[] args) throws Exception {
        // args[0] is the project base, defaulting to the working directory. args[1] is the output
        // folder, defaulting to base/target.
        Path base = Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath();
        Path target = args.length > 1 ? Path.of(args[1]).toAbsolutePath() : base.resolve("target");
        Path classes = target.resolve("classes");
        Files.createDirectories(classes);

        // res folders of the unpacked AARs. Each is later given to aapt as one more -S directory.
        List<Path> aarRes = new ArrayList<>();
        // Insertion-ordered and duplicate-free, so a manifest package shared by two AARs is listed
        // once.
        Set<String> packages = new LinkedHashSet<>();
        packages.add(LIBRARY_PACKAGES);
        Path aars = base.resolve("target/aar");
        if (Files.isDirectory(aars)) {
            try (Stream<Path> s = Files.list(aars)) {
                // Sorting makes the -S order and the package order independent of the order in
                // which the directory is listed.
                for (Path aar : s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList())) {
                    String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                    Path dir = target.resolve("aar-unpacked").resolve(name);
                    // An existing unpacked folder is reused as is. unpack creates it only by a
                    // final rename, so a half-finished unpack is never taken for a complete one.
                    // An AAR replaced under the same name is therefore not unpacked again.
                    if (!Files.isDirectory(dir)) {
                        unpack(aar, dir, classes);
                    }
                    if (Files.isDirectory(dir.resolve("res"))) {
                        aarRes.add(dir.resolve("res"));
                    }
                    Path rTxt = dir.resolve("R.txt");
                    // A missing or empty R.txt means no R class is requested for that library.
                    // Otherwise its manifest must carry a package attribute, or manifestPackage
                    // throws.
                    if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                        packages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
                    }
                }
            }
        }

        Path res = base.resolve("src/main/res");
        Path pins = target.resolve("generated-res");
        // Must precede aapt, because the pins land under target/generated-res/values, which is
        // aapt's second -S folder.
        writePins(base.resolve("src/main/java/com/mivelix/anbao/R.java"), res, pins.resolve("values"));

        Path gen = target.resolve("generated-sources/aapt");
        // Cleared first, so R.java files from an earlier run can't survive into the compile below.
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", res.toString(), "-S", pins.toString()));
        for (Path r : aarRes) {
            cmd.add("-S");
            cmd.add(r.toString());
        }
        cmd.addAll(List.of("-I", FRAMEWORK, "-F", target.resolve("resources.ap_").toString(),
                "-J", gen.toString(), "--extra-packages", String.join(":", packages)));
        // aapt's messages go to this build's console. A non-zero exit stops the build before any
        // output is rewritten.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // Undoes the exchange inside the packed table and compiled XML files, before R.java is
        // rewritten the same way.
        swapApk(target.resolve("resources.ap_"));
        List<String> sources;
        try (Stream<Path> s = Files.walk(gen)) {
            for (Path r : s.filter(f -> f.toString().endsWith("R.java")).collect(Collectors.toList())) {
                // Only 0x7f01xxxx and 0x7f03xxxx literals change. For example, 0x7f030012 becomes
                // 0x7f010012 and 0x7f010004 becomes 0x7f030004, while 0x7f020001, framework ids
                // and decimal index fields stay as they are.
                Matcher m = Pattern.compile("0x7f0([13])([0-9a-fA-F]{4})").matcher(Files.readString(r, StandardCharsets.UTF_8));
                Files.writeString(r, m.replaceAll(g -> String.format("0x%08x", swap(Integer.parseUnsignedInt("7f0" + g.group(1) + g.group(2), 16)))),
                        StandardCharsets.UTF_8);
                addLStar(r);
            }
        }
        try (Stream<Path> s = Files.walk(gen)) {
            sources = s.filter(f -> f.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // The R classes are compiled into target/classes, next to the unpacked AAR classes.
        List<String> javacArgs = new ArrayList<>(List.of("-nowarn", "-encoding", "UTF-8", "--release", "11",
                "-d", classes.toString()));
        javacArgs.addAll(sources);
        if (javac.run(null, null, null, javacArgs.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac failed on the R classes");
        }
    }

    /**
     * R.java records anim as type 0x01 and attr as 0x03, but aapt v1 insists on attr being type 0x01 ("First type
     * is not attr!"). So aapt links with the two type ids exchanged, and the output is put right afterwards: R, the
     * resource table and every compiled XML file.
     */
    static int swap(int id) {
        // Ids whose top byte isn't 0x7f, such as 0x01010000, come back unchanged.
        if (id >>> 24 == 0x7f) {
            int type = (id >> 16) & 0xff;
            if (type == 1 || type == 3) {
                // 4 - type maps 1 to 3 and 3 to 1, and the mask keeps the package and entry bits.
                // For example, swap(0x7f010005) is 0x7f030005, and swapping that again gives
                // 0x7f010005.
                return (id & 0xff00ffff) | ((4 - type) << 16);
            }
        }
        return id;
    }

    static void swapApk(Path apk) throws IOException {
        // The new archive is written beside the old one and renamed over it only after it is
        // closed. A failure midway leaves the old file in place.
        Path tmp = apk.resolveSibling(apk.getFileName() + ".tmp");
        try (ZipFile in = new ZipFile(apk.toFile());
             java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry e : java.util.Collections.list(in.entries())) {
                byte[] data = in.getInputStream(e).readAllBytes();
                // The binary data is little-endian. Edits go through the buffer straight into
                // data, which is what gets written, and lengths never change.
                java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                if (e.getName().equals("resources.arsc")) {
                    swapTable(b);
                } else if (e.getName().endsWith(".xml") && data.length > 8 && b.getShort(0) == 0x0003) {
                    swapXml(b);
                }
                ZipEntry copy = new ZipEntry(e.getName());
                copy.setMethod(e.getMethod());
                // ZipOutputStream needs the CRC and both sizes before a STORED entry is written,
                // so they are recomputed from data. For deflated entries the stream fills them in.
                if (e.getMethod() == ZipEntry.STORED) {
                    java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                    crc.update(data);
                    copy.setCrc(crc.getValue());
                    copy.setSize(data.length);
                    copy.setCompressedSize(data.length);
                }
                out.putNextEntry(copy);
                out.write(data);
                out.closeEntry();
            }
        }
        Files.move(tmp, apk, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** A Res_value at off: references and attribute references carry ids. */
    static void swapValue(java.nio.ByteBuffer b, int off) {
        // Byte 3 of the 8-byte value holds its data type and bytes 4 to 7 its data. Only the four
        // listed types have their data swapped.
        int type = b.get(off + 3) & 0xff;
        if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) {
            b.putInt(off + 4, swap(b.getInt(off + 4)));
        }
    }

    static void swapTable(java.nio.ByteBuffer b) {
        // Starts after the table header, whose size is the short at offset 2. It steps over
        // top-level chunks by the 32-bit size at offset 4.
        int pkg = b.getShort(2);
        while (pkg < b.limit()) {
            int size = b.getInt(pkg + 4);
            if (b.getShort(pkg) == 0x0200) {
                // The type-name string pool. Its offset array follows the pool header, one 4-byte
                // offset per type, with slot 0 for type 1 and slot 2 for type 3.
                int typeStrings = pkg + b.getInt(pkg + 268);
                int offsets = typeStrings + b.getShort(typeStrings + 2);
                int first = b.getInt(offsets);
                // Exchanging these two offsets keeps each name paired with its type once ids 1 and
                // 3 are exchanged below.
                b.putInt(offsets, b.getInt(offsets + 8));
                b.putInt(offsets + 8, first);
                // Sub-chunks are walked from the end of the package header to the package end, by
                // their own sizes.
                for (int c = pkg + b.getShort(pkg + 2); c < pkg + size; c += b.getInt(c + 4)) {
                    int chunk = b.getShort(c);
                    if (chunk == 0x0201 || chunk == 0x0202) {
                        int id = b.get(c + 8) & 0xff;
                        // Both chunk kinds hold the type id in byte 8, so both get it exchanged.
                        // Only 0x0201 chunks have entries rewritten.
                        if (id == 1 || id == 3) {
                            b.put(c + 8, (byte) (4 - id));
                        }
                    }
                    if (chunk == 0x0201) {
                        swapEntries(b, c);
                    }
                }
            }
            pkg += size;
        }
    }

    static void swapEntries(java.nio.ByteBuffer b, int type) {
        // The entry offsets follow the chunk header at 4 bytes each and are relative to the start
        // read at type+16. An offset of -1 marks an absent entry.
        int count = b.getInt(type + 12);
        int entries = type + b.getInt(type + 16);
        for (int i = 0; i < count; i++) {
            int offset = b.getInt(type + b.getShort(type + 2) + 4 * i);
            if (offset == -1) {
                continue;
            }
            int entry = entries + offset;
            int headerSize = b.getShort(entry);
            // With flag bit 1 set, the id at entry+8 is swapped. So are the count maps read at
            // entry+12, each 12 bytes: a 4-byte id, then an 8-byte value. Otherwise a single value
            // follows the entry header.
            if ((b.getShort(entry + 2) & 0x0001) != 0) {
                b.putInt(entry + 8, swap(b.getInt(entry + 8)));
                int maps = b.getInt(entry + 12);
                for (int m = 0, at = entry + headerSize; m < maps; m++, at += 12) {
                    b.putInt(at, swap(b.getInt(at)));
                    swapValue(b, at + 4);
                }
            } else {
                swapValue(b, entry + headerSize);
            }
        }
    }

    static void swapXml(java.nio.ByteBuffer b) {
        // Walks the compiled XML chunks from the end of the file header, chunk by chunk size.
        for (int c = b.getShort(2); c < b.limit(); c += b.getInt(c + 4)) {
            int chunk = b.getShort(c);
            if (chunk == 0x0180) {
                // Every 4-byte word after this chunk's header, up to its end, is treated as an id
                // and swapped.
                for (int at = c + b.getShort(c + 2); at < c + b.getInt(c + 4); at += 4) {
                    b.putInt(at, swap(b.getInt(at)));
                }
            } else if (chunk == 0x0102) {
                int ext = c + b.getShort(c + 2);
                // The extension gives the first attribute's offset (+8), each attribute's size
                // (+10) and the attribute count (+12). Each attribute's value sits 12 bytes into
                // it.
                int start = b.getShort(ext + 8);
                int attrSize = b.getShort(ext + 10);
                int attrCount = b.getShort(ext + 12);
                for (int a = 0; a < attrCount; a++) {
                    swapValue(b, ext + start + a * attrSize + 12);
                }
            } else if (chunk == 0x0104) {
                swapValue(b, c + b.getShort(c + 2) + 4);
            }
        }
    }

    /**
     * android:lStar (API 31) is not in Debian's framework-res.apk, so aapt links androidx.core's
     * ColorStateListItem without it; the platform that runs the app has it at this id. Put it back into R.
     */
    static void addLStar(Path rJava) throws IOException {
        // A file without the ColorStateListItem array is left untouched.
        String text = Files.readString(rJava, StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("int\\[\\] ColorStateListItem = \\{([^}]*)\\};").matcher(text);
        if (!m.find()) {
            return;
        }
        List<Long> old = new ArrayList<>();
        // Long keeps 0x7f ids positive, so the sort below orders them as unsigned values.
        for (String id : m.group(1).split(",")) {
            old.add(Long.decode(id.trim()));
        }
        List<Long> ids = new ArrayList<>(old);
        // For example, with the array 0x010101a5, 0x0101031f, 0x7f030000, the added id lands at
        // index 2. The field that pointed to index 2 then reads 3, while indexes 0 and 1 stay.
        ids.add(0x0101063aL);
        ids.sort(null);
        String array = ids.stream().map(i -> String.format("0x%08x", i)).collect(Collectors.joining(", "));
        // Only the text between the braces is replaced; everything before it is copied as is.
        StringBuilder out = new StringBuilder(text.substring(0, m.start(1))).append(' ').append(array).append(' ');
        // Searches only the text after the array. Each field's old index is mapped through old to
        // its id, and then to that id's index in ids.
        Matcher f = Pattern.compile("int ColorStateListItem_(\\w+)\\s*=\\s*(\\d+);").matcher(text.substring(m.end(1)));
        StringBuffer rest = new StringBuffer();
        while (f.find()) {
            int index = ids.indexOf(old.get(Integer.parseInt(f.group(2))));
            f.appendReplacement(rest, "int ColorStateListItem_" + f.group(1) + " = " + index + ";");
        }
        f.appendTail(rest);
        // The remaining text starts with the array's closing brace, so the lStar index field goes
        // right after the array.
        out.append(rest.toString().replaceFirst("\\};", "};\n        public static final int ColorStateListItem_android_lStar = "
                + ids.indexOf(0x0101063aL) + ";"));
        Files.writeString(rJava, out.toString(), StandardCharsets.UTF_8);
    }

    /** Unzips an AAR into dir and its classes.jar into classes. */
    static void unpack(Path aar, Path dir, Path classes) throws IOException {
        // Works in a .tmp sibling, cleared of leftovers first, and renames it to dir only at the
        // end. So dir appears only once every step below has succeeded.
        Path tmp = dir.resolveSibling(dir.getFileName() + ".tmp");
        deleteTree(tmp);
        extract(aar.toFile(), tmp, null);
        Path jar = tmp.resolve("classes.jar");
        if (Files.exists(jar)) {
            // Library classes are merged into target/classes, leaving out the jar's META-INF
            // entries.
            extract(jar.toFile(), classes, "META-INF/");
        }
        Path values = tmp.resolve("res");
        if (Files.isDirectory(values)) {
            try (Stream<Path> s = Files.walk(values)) {
                for (Path f : s.filter(f -> f.getParent().getFileName().toString().startsWith("values")
                        && f.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    String text = Files.readString(f, StandardCharsets.UTF_8);
                    // Turns self-closing and empty-bodied id elements into the item form: <id
                    // name="toolbar"/> becomes <item type="id" name="toolbar"/>. The lStar
                    // declaration is dropped, and addLStar later puts its id back into R.
                    String fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                            .replace("<attr name=\"android:lStar\"/>", "");
                    if (!fixed.equals(text)) {
                        Files.writeString(f, fixed, StandardCharsets.UTF_8);
                    }
                }
            }
        }
        Files.move(tmp, dir);
    }

    static void extract(File zip, Path to, String skipPrefix) throws IOException {
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : java.util.Collections.list(z.entries())) {
                if (skipPrefix != null && e.getName().startsWith(skipPrefix)) {
                    continue;
                }
                // Entries whose normalized path leaves to, for example through .. segments, are
                // skipped.
                Path out = to.resolve(e.getName()).normalize();
                if (!out.startsWith(to)) {
                    continue;
                }
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                    continue;
                }
                // Parents are created per file because an archive need not list directory entries.
                Files.createDirectories(out.getParent());
                try (InputStream in = z.getInputStream(e); FileOutputStream o = new FileOutputStream(out.toFile())) {
                    in.transferTo(o);
                }
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        // The first package attribute in the manifest text is taken.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest, StandardCharsets.UTF_8));
        if (!m.find()) {
            throw new IllegalStateException("no package in " + manifest);
        }
        return m.group(1);
    }

    /** public.xml for each resource of R.java that res defines (or every id), and ids.xml declaring the ids. */
    static void writePins(Path rJava, Path res, Path out) throws IOException {
        // type -> (R field name -> recorded hex id), kept in R.java order, which is the order the
        // XML is written in.
        Map<String, Map<String, String>> recorded = new LinkedHashMap<>();
        String type = null;
        Pattern cls = Pattern.compile("class (\\w+) \\{");
        Pattern field = Pattern.compile("public static int (\\w+) = (0x[0-9a-fA-F]{8});");
        // A line scan. "class X {" sets the type for the fields that follow. Only "public static
        // int" fields with an 8-digit hex value are recorded, so styleable arrays and index fields
        // are ignored.
        for (String line : Files.readAllLines(rJava, StandardCharsets.UTF_8)) {
            Matcher c = cls.matcher(line);
            if (c.find()) {
                type = c.group(1);
                continue;
            }
            Matcher f = field.matcher(line);
            if (type != null && f.find()) {
                recorded.computeIfAbsent(type, k -> new LinkedHashMap<>()).put(f.group(1), f.group(2));
            }
        }
        Map<String, Map<String, String>> defined = definedResources(res);
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, Map<String, String>> t : recorded.entrySet()) {
            for (Map.Entry<String, String> e : t.getValue().entrySet()) {
                String name = e.getKey();
                // Every recorded id is pinned and also declared in ids.xml, since res need not
                // define it. Other types are pinned only when res defines them, under res's
                // spelling, e.g. Theme_App becomes Theme.App.
                if (t.getKey().equals("id")) {
                    ids.append("    <item type=\"id\" name=\"").append(name).append("\"/>\n");
                } else {
                    name = defined.getOrDefault(t.getKey(), Map.of()).get(name);
                    if (name == null) {
                        continue;
                    }
                }
                // The values are swapped because aapt works with types 1 and 3 exchanged. An attr
                // recorded as 0x7f030004 is written as 0x7f010004.
                pub.append("    <public type=\"").append(t.getKey()).append("\" name=\"").append(name)
                        .append("\" id=\"").append(String.format("0x%08x", swap(Long.decode(e.getValue()).intValue())))
                        .append("\"/>\n");
            }
        }
        Files.createDirectories(out);
        Files.writeString(out.resolve("public.xml"), pub.append("</resources>\n"), StandardCharsets.UTF_8);
        Files.writeString(out.resolve("ids.xml"), ids.append("</resources>\n"), StandardCharsets.UTF_8);
    }

    /** type -> (name as R spells it -> name as res spells it) */
    static Map<String, Map<String, String>> definedResources(Path res) throws IOException {
        Map<String, Map<String, String>> defined = new LinkedHashMap<>();
        // Without a res folder nothing is defined, so only ids get pinned.
        if (!Files.isDirectory(res)) {
            return defined;
        }
        Pattern element = Pattern.compile("<(string|color|dimen|style|attr|bool|integer|drawable|string-array|integer-array|array|plurals|item)\\b([^>]*)>");
        Pattern nameAttr = Pattern.compile("\\bname=\"([^\"]+)\"");
        Pattern typeAttr = Pattern.compile("\\btype=\"([^\"]+)\"");
        try (Stream<Path> dirs = Files.list(res)) {
            for (Path dir : dirs.filter(Files::isDirectory).collect(Collectors.toList())) {
                // The type is the folder name before the first dash, so drawable-hdpi gives
                // drawable. Outside values, each file defines one resource named up to the first
                // dot, so icon.9.png defines icon.
                String dirType = dir.getFileName().toString().split("-")[0];
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path f : files.collect(Collectors.toList())) {
                        String file = f.getFileName().toString();
                        if (!dirType.equals("values")) {
                            String name = file.contains(".") ? file.substring(0, file.indexOf('.')) : file;
                            defined.computeIfAbsent(dirType, k -> new LinkedHashMap<>()).put(name, name);
                            continue;
                        }
                        // Comments are removed first so that commented-out elements don't count as
                        // defined.
                        String text = Files.readString(f, StandardCharsets.UTF_8).replaceAll("(?s)<!--.*?-->", "");
                        Matcher m = element.matcher(text);
                        while (m.find()) {
                            Matcher n = nameAttr.matcher(m.group(2));
                            if (!n.find()) {
                                continue;
                            }
                            String t = m.group(1);
                            // An item defines a resource only with a type attribute, which then
                            // gives its type.
                            if (t.equals("item")) {
                                Matcher ty = typeAttr.matcher(m.group(2));
                                if (!ty.find()) {
                                    continue;   // an item inside a style or array
                                }
                                t = ty.group(1);
                            } else if (t.endsWith("array")) {
                                t = "array";
                            }
                            String name = n.group(1);
                            // Keyed by R's spelling, with dots as underscores. The same name in
                            // another values folder just overwrites the key.
                            defined.computeIfAbsent(t, k -> new LinkedHashMap<>()).put(name.replace('.', '_'), name);
                        }
                    }
                }
            }
        }
        return defined;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) {
            return;
        }
        try (Stream<Path> s = Files.walk(p)) {
            // A child path sorts after its parent, so the reversed order deletes contents before
            // their folders and the root last.
            for (Path f : s.sorted((a, b) -> b.compareTo(a)).collect(Collectors.toList())) {
                Files.delete(f);
            }
        }
    }
}
