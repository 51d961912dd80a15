package bookserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Part of the stand-in book server (a test/development replacement, not the real service): one
 * book read from an unpacked EPUB folder under stubs/server/data/books. It keeps the folder's files,
 * the ZIP made from them, and what the app's content call needs from the package document.
 */
final class Epub {

    /** One manifest entry of the package document. */
    static final class Item {
        final String id;
        final String href;
        final String mediaType;
        final String properties;

        Item(String id, String href, String mediaType, String properties) {
            this.id = id;
            this.href = href;
            this.mediaType = mediaType;
            this.properties = properties;
        }
    }

    /** Folder of the package document inside the book, with a trailing slash ("OEBPS/"). */
    final String opfDir;
    final String identifier;
    /** The package document's manifest and spine elements as written in it. */
    final String manifestXml;
    final String spineXml;
    /** The nav element of the EPUB 3 navigation document, or null. */
    final String tocHtml;
    final List<Item> manifest = new ArrayList<>();
    /** Path inside the book → bytes, "mimetype" first. */
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final byte[] zip;

    private Epub(Path dir) throws Exception {
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(dir)) {
            paths = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        byte[] mimetype = Files.readAllBytes(dir.resolve("mimetype"));
        files.put("mimetype", mimetype);
        for (Path p : paths) {
            String name = dir.relativize(p).toString().replace('\\', '/');
            if (!name.equals("mimetype")) {
                files.put(name, Files.readAllBytes(p));
            }
        }

        Document container = parse(files.get("META-INF/container.xml"));
        String opfPath = ((Element) container.getElementsByTagName("rootfile").item(0)).getAttribute("full-path");
        int slash = opfPath.lastIndexOf('/');
        opfDir = slash < 0 ? "" : opfPath.substring(0, slash + 1);

        byte[] opfBytes = files.get(opfPath);
        Document opf = parse(opfBytes);
        NodeList ids = opf.getElementsByTagName("dc:identifier");
        identifier = ids.getLength() > 0 ? ids.item(0).getTextContent().trim() : "";
        NodeList items = opf.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            Element e = (Element) items.item(i);
            manifest.add(new Item(e.getAttribute("id"), e.getAttribute("href"), e.getAttribute("media-type"), e.getAttribute("properties")));
        }
        String opfText = new String(opfBytes, StandardCharsets.UTF_8);
        manifestXml = find(opfText, "<manifest[^>]*>.*?</manifest>", 0);
        spineXml = find(opfText, "<spine[^>]*>.*?</spine>", 0);

        String toc = null;
        for (Item item : manifest) {
            if (item.properties.contains("nav")) {
                toc = find(text(item.href), "<nav[^>]*>.*?</nav>", 0);
            }
        }
        tocHtml = toc;
        zip = makeZip();
    }

    static Epub load(Path dir) {
        try {
            return new Epub(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read EPUB folder " + dir, e);
        }
    }

    /** Text of a file given by its href relative to the package document. */
    String text(String href) {
        byte[] b = files.get(opfDir + href);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    static String find(String text, String regex, int group) {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        return m.find() ? m.group(group) : null;
    }

    /** Page text with tags removed and white space collapsed, for the app's content search. */
    static String withoutTags(String html) {
        return html.replaceAll("<[^>]+>", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
                .replaceAll("\\s+", " ").trim();
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(false);
        return f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml));
    }

    /** The EPUB container: "mimetype" first and stored, everything else deflated. */
    private byte[] makeZip() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                ZipEntry entry = new ZipEntry(file.getKey());
                if (file.getKey().equals("mimetype")) {
                    CRC32 crc = new CRC32();
                    crc.update(file.getValue());
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(file.getValue().length);
                    entry.setCompressedSize(file.getValue().length);
                    entry.setCrc(crc.getValue());
                }
                zos.putNextEntry(entry);
                zos.write(file.getValue());
                zos.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
