/*
 * Parses an EPUB package document (OPF) into spine and manifest records, joins them into
 * reading-order lists of chapter hrefs, and resolves those hrefs and image paths against pages
 * stored in the database and files on disk. The usual path runs parsedSpineContent and
 * parsedManifestElements on the same OPF text, passes both lists to getSections, then hands the
 * resulting map to latestEpubHistory or its chapter list to getFileName. The database lookups go
 * through the DatabaseHelper singleton reached from the CSA instance, so the application object
 * must exist before they run. srcEvaluator uses only strings and the file system, rewriting img
 * paths inside a page's HTML.
 */
package ca.dalviro.android.utils;

import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.BookHtmlPages;
import ca.dalviro.android.model.BookManifestContent;
import ca.dalviro.android.model.BookSpineContent;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.EPubActivityHistories;
import ca.dalviro.android.model.FileName;
import ca.dalviro.android.model.FileNamesWraper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/*
 * This is a utility class to have all the generic book operations
 * */
public class BookViewOperations {

    //creates a document builder that does not load external entities or external DTDs
    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        // Each feature is switched off on its own, so a parser that rejects one name still gets
        // the others disabled.
        for (String feature : features) {
            try {
                factory.setFeature(feature, false);
            }
            catch (ParserConfigurationException e) {
                //feature not supported by this parser, entity resolver below still applies
            }
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Any entity or DTD reference resolves to an empty stream, so parsing does not read it
        // from a file or the network even where the features above were not accepted.
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return builder;
    }

    //get files from spine content
    public static ArrayList<BookSpineContent> parsedSpineContent(String opfContent) {
        ArrayList<BookSpineContent> fileContent = new ArrayList<>();
        try {
            InputStream stringInputStream = new ByteArrayInputStream(opfContent.getBytes());
            DocumentBuilder builder = newDocumentBuilder();
            Document doc = builder.parse(stringInputStream);
            doc.getDocumentElement().normalize();
            // The factory is not namespace aware, so this matches the tag name exactly as written;
            // a prefixed name such as opf:itemref is not matched.
            NodeList nList = doc.getElementsByTagName("itemref");

            for (int i = 0; i < nList.getLength(); i++) {
                Node node = nList.item(i);

                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    // getAttribute returns an empty string for an absent attribute, so an itemref
                    // without linear yields "", which getSections treats as linear.
                    fileContent.add(new BookSpineContent(((Element) node).getAttribute("idref"), ((Element) node).getAttribute("linear")));
                }
            }
        }
        catch (Exception e) {
            // A null or unparsable input is caught here and an empty list is returned, since the
            // parse fails before anything is added.
            e.printStackTrace();
        }

        return fileContent;
    }

    //get files from manifest content
    public static ArrayList<BookManifestContent> parsedManifestElements(String opfContent) {
        ArrayList<BookManifestContent> fileContent = new ArrayList<>();
        try {
            InputStream stringInputStream = new ByteArrayInputStream(opfContent.getBytes());
            DocumentBuilder builder = newDocumentBuilder();
            Document doc = builder.parse(stringInputStream);
            doc.getDocumentElement().normalize();
            // Matches every element named item anywhere in the document, not only those under the
            // manifest element.
            NodeList nList = doc.getElementsByTagName("item");
            for (int i = 0; i < nList.getLength(); i++) {
                Node node = nList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    // Absent id, href or media-type attributes come through as empty strings
                    // rather than null.
                    fileContent.add(new BookManifestContent(((Element) node).getAttribute("id"), ((Element) node).getAttribute("href"), ((Element) node).getAttribute("media-type")));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return fileContent;
    }

    //get sections from each book
    public static HashMap<String, ArrayList<String>> getSections(ArrayList<BookSpineContent> spineContents, ArrayList<BookManifestContent> manifestContents) {
        ArrayList<String> orderedChapters = new ArrayList<>();
        ArrayList<String> nonLinearLinks = new ArrayList<>();
        ArrayList<String> orderedChaptersAll = new ArrayList<>();
        HashMap<String, ArrayList<String>> map = new HashMap<>();
        // For each spine entry the first manifest item with an equal id supplies the href; spine
        // entries with no match are skipped. Example: spine a (linear yes), b (linear no), c (no
        // match) with manifest a to ch1.xhtml and b to notes.xhtml gives orderedChapters
        // [ch1.xhtml, notes.xhtml], nonLinearLinks [notes.xhtml], orderedChaptersAll [ch1.xhtml].
        for (BookSpineContent spineContent : spineContents) {
            String href = "";
            for (BookManifestContent manifestContent : manifestContents) {
                if (spineContent.getIdref().equals(manifestContent.getId())) {
                    href = manifestContent.getHref();
                    orderedChapters.add(href);
                    break;
                }
            }
            // The test is case-sensitive, so only the exact value no counts as non-linear; a
            // matched manifest item with an empty href lands in orderedChapters but in neither of
            // the other two lists.
            if (href.length() > 0 && spineContent.getLinear().equals("no")) {
                nonLinearLinks.add(href);
            }
            else if (href.length() > 0) {
                orderedChaptersAll.add(href);
            }
        }
        // Callers read the lists back by these exact keys; latestEpubHistory expects
        // orderedChapters to be present.
        map.put("orderedChapters", orderedChapters);
        map.put("nonLinearLinks", nonLinearLinks);
        map.put("orderedChaptersAll", orderedChaptersAll);
        return map;
    }

    //this method gets the latest epub history of the book, or a new one pointing at the first chapter
    public static EPubActivityHistories latestEpubHistory(Books mBooksDetail, HashMap<String, ArrayList<String>> map) {
        // Queries this book's history for the signed-in user, passing 1 as the last argument, and
        // takes the first entry the query returns.
        List<EPubActivityHistories> activityHistories = DatabaseHelper.getInstance(CSA.getInstance()).getHistoryActivityForBook(mBooksDetail.getBooksId(), CSA.getInstance().mSessionManager.getUserId(), 1);
        EPubActivityHistories mActivityHistories;
        if (activityHistories.size() > 0) {
            mActivityHistories = activityHistories.get(0);
        }
        else {
            mActivityHistories = new EPubActivityHistories();
            // A missing orderedChapters key throws here. A fresh history starts at the first
            // chapter href, or at an empty chapter id when the spine resolved none.
            if (map.get("orderedChapters").size() != 0) {
                mActivityHistories.setChapterId(map.get("orderedChapters").get(0));
            }
            else {
                mActivityHistories.setChapterId("");
            }
        }
        return mActivityHistories;
    }

    //get the book's toc content
    public static String getTOCHtmlString(Books books) {
        // Prefers the stored body of the EPUB3 nav page. It falls back to the HTML table of
        // contents when the nav name is null or empty or that page is not stored or has no body.
        if (books.getTableOfContentEpub3() != null && books.getTableOfContentEpub3().length() > 0 && books.getTableOfContentEpub3().length() != 0) {
            BookHtmlPages page = DatabaseHelper.getInstance(CSA.getInstance()).getCertainBookHtmlPage(books.getBooksId(), books.getTableOfContentEpub3());
            if (page != null && page.getBodyContent() != null) {
                return page.getBodyContent();
            }
            else {
                return books.getTableOfContentHtml();
            }
        }
        else {
            return books.getTableOfContentHtml();
        }
    }

    //get book html page file name
    public static FileName getFileName(ArrayList<String> manifestOrderedChapters, Books book, String spineLocation) {
        // Resolves a spine location to a stored page; the returned FileName holds that page, or
        // null, together with the last file name tried.
        FileName mName;
        BookHtmlPages bookHtmlPage;
        String fileName;
        // A null location or the literal text undefined takes the else branch, which needs a
        // non-empty chapter list or get(0) throws.
        if (spineLocation != null && !spineLocation.equals("undefined")) {
            if (spineLocation.contains("#")) {
                // Drops the fragment: ch2.xhtml#sec3 becomes ch2.xhtml.
                spineLocation = spineLocation.substring(0, spineLocation.indexOf("#"));
            }
            fileName = spineLocation;
            // A location that was only a fragment, such as #sec3, is empty by now and falls back
            // to the first chapter; with no chapters the empty name is searched as is.
            if (fileName.equals("") && manifestOrderedChapters.size() != 0) {
                fileName = manifestOrderedChapters.get(0);
            }
            // existsFileName already tries an exact and then a loose name match; the relative-path
            // scan below runs only when both found nothing.
            bookHtmlPage = existsFileName(fileName, book);
            //not found by file name, so look it up by the relative path from the opf file
            if (bookHtmlPage == null) {
                DatabaseHelper db = DatabaseHelper.getInstance(CSA.getInstance().getApplicationContext());
                List<BookHtmlPages> pages = db.getBookHtmlPagesForBook(book.getBooksId());
                for (BookHtmlPages page : pages) {
                    if (page.getRelativePathFromOpfFile() != null) {
                        if (page.getRelativePathFromOpfFile().equals(fileName)) {
                            bookHtmlPage = page;
                            break;
                        }
                    }
                }
            }

            // Last try strips every ../, so ../Text/ch2.xhtml becomes Text/ch2.xhtml. The check
            // reads spineLocation, which equals fileName unless the empty-name fallback replaced
            // it.
            if (bookHtmlPage == null && spineLocation.contains("../")) {
                fileName = fileName.replace("../", "");
                bookHtmlPage = existsFileName(fileName, book);
            }
        }
        else {
            fileName = manifestOrderedChapters.get(0);
            bookHtmlPage = existsFileName(fileName, book);
        }
        // The name is set even when no page was found, so callers must check the page for null.
        mName = new FileName();
        mName.setBookHtmlPage(bookHtmlPage);
        mName.setXhtmlFileName(fileName);
        return mName;
    }

    //exists FileName
    public static BookHtmlPages existsFileName(String fileName, Books book) {
        // Exact lookup by book and file name first; if that returns null, every page of the book
        // is scanned and the first one passing any loose test below is taken, so list order
        // decides between several candidates.
        BookHtmlPages page = DatabaseHelper.getInstance(CSA.getInstance().getApplicationContext()).getCertainBookHtmlPage(book.getBooksId(), fileName);
        if (page == null) {
            DatabaseHelper db = DatabaseHelper.getInstance(CSA.getInstance().getApplicationContext());
            List<BookHtmlPages> pages = db.getBookHtmlPagesForBook(book.getBooksId());
            for (BookHtmlPages html : pages) {
                // The substring tests work both ways: ch1.xhtml matches a stored Text/ch1.xhtml.
                // An empty fileName is contained in every name, so it takes the first page listed.
                // Stored file names must be non-null here.
                if (html.getFileName().equals(fileName) || fileName.contains(html.getFileName()) || html.getFileName().contains(fileName) || html.getFileName().equals(html.getRelativePathFromOpfFile())) {
                    page = html;
                    break;
                }
            }
        }
        return page;
    }

    //find images src inside epub pages
    public static String srcEvaluator(String html, String rootPath, String currentFolderData, List<FileNamesWraper> listPair) {
        // Collects each distinct img src, then each distinct data-mce-src, and rewrites it to a
        // path relative to rootPath: strip ../, try rootPath plus the path, then rootPath plus
        // currentFolderData plus the path, then look the bare file name up in listPair. A src
        // found in none of these is left as written.
        ArrayList<String> matchesNodes = new ArrayList<>();
        List<String> fileNames = new ArrayList<>();
        List<String> fileURLNames = new ArrayList<>();

        // Splits the wrappers into parallel lists, so index i in both lists comes from the same
        // wrapper.
        for (FileNamesWraper wrapper : listPair) {
            fileNames.add(wrapper.getFileNames());
            fileURLNames.add(wrapper.getFileURLNames());
        }
        // The lazy groups take the first double-quoted src after each <img; a single-quoted value
        // is not matched, and CASE_INSENSITIVE also accepts <IMG SRC=.
        String regex = "<img(.*?)src\\s*=\\s*\"(.*?)\"";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        // A null or empty html skips matching and, having no sources, is returned as given.
        if (html != null && html.length() > 0) {
            Matcher match = pattern.matcher(html);
            while (match.find()) {
                String src = match.group(2);
                // Each src is rewritten once: replace() already reaches every copy of it.
                if (!matchesNodes.contains(src))
                    matchesNodes.add(src);
            }
        }

        if (matchesNodes.size() > 0) {
            for (String imgURL : matchesNodes) {
                String finalPath = "" ;

                String imgSrcPath;
                // Every ../ is removed, so ../../images/a.png becomes images/a.png.
                if (imgURL.contains("../")) {
                    imgSrcPath = imgURL.replace("../", "");
                }
                else {
                    imgSrcPath = imgURL;
                }
                //check if it is in the rootFolder Path
                String mRootSrcURL = rootPath + imgSrcPath;
                File mFileRoot = new File(mRootSrcURL);
                if (mFileRoot.exists()) {
                    if (html != null) {
                        if (html.contains(imgURL)) {
                            // String.replace swaps every occurrence of the src text, including
                            // copies outside img tags.
                            html = html.replace(imgURL, imgSrcPath);
                        }
                    }
                }
                else {
                    // Second try under the current chapter folder: with currentFolderData
                    // OEBPS/Text and src img/a.png, the file checked is rootPath plus
                    // OEBPS/Text/img/a.png and the src becomes OEBPS/Text/img/a.png.
                    String rootFolderPath = rootPath + currentFolderData + "/" + imgSrcPath;
                    File mFile = new File(rootFolderPath);
                    if (mFile.exists()) {
                        if (html != null) {
                            if (html.contains(imgURL)) {
                                String repPath = currentFolderData + "/" + imgSrcPath;
                                html = html.replace(imgURL, repPath);
                            }
                        }
                    }
                    else {
                        // With no slash lastIndexOf gives -1, so index + 1 is 0 and the whole path
                        // is kept as the bare name.
                        int index = imgSrcPath.lastIndexOf("/");
                        finalPath = imgSrcPath.substring(index + 1);
                        // The name must equal a wrapper file name exactly before the URLs are
                        // searched by suffix.
                        if (fileNames.contains(finalPath)) {
                            for (int i = 0; i < fileURLNames.size(); i++) {
                                // The first URL ending with the name wins; rootPath is cut out so
                                // the src becomes relative, e.g. rootPath /data/book/ and URL
                                // /data/book/Images/a.png give Images/a.png.
                                if (fileURLNames.get(i).endsWith(finalPath)) {
                                    finalPath = fileURLNames.get(i);
                                    if (finalPath.contains(rootPath)) {
                                        finalPath = finalPath.replace(rootPath, "");
                                    }
                                    if (html != null) {
                                        html = html.replace(imgURL, finalPath);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        //edge cases for mcesrc used by tinymce
        matchesNodes = new ArrayList<>();
        // Unlike the src pattern, a match must end at a quote followed by >, so the captured value
        // runs to the first such pair.
        String regex2 = "<img(.*?)data-mce-src\\s*=\\s*\"(.*?)\">";
        Pattern mcePattern = Pattern.compile(regex2, Pattern.CASE_INSENSITIVE);
        if (html != null && html.length() > 0) {
            Matcher match2 = mcePattern.matcher(html);
            while (match2.find()) {
                String src = match2.group(2);
                if (!matchesNodes.contains(src))
                    matchesNodes.add(src);
            }
        }
        if (matchesNodes.size() > 0) {
            // The first pass replaced every copy of each src, so a data-mce-src that held the same
            // text already carries the rewritten path here and goes through the tries again.
            for (String imgURL : matchesNodes) {
                String finalPath = "";
                String imgSrcPath;
                if (imgURL.contains("../")) {
                    imgSrcPath = imgURL.replace("../", "");
                }
                else {
                    imgSrcPath = imgURL;
                }
                //check if it is in the rootFolder Path
                String mRootSrcURL = rootPath + imgSrcPath;
                File mFileRoot = new File(mRootSrcURL);
                if (mFileRoot.exists()) {
                    if (html != null) {
                        if (html.contains(imgURL)) {
                            html = html.replace(imgURL, imgSrcPath);
                        }
                    }
                }
                else {
                    String rootFolderPath = rootPath + currentFolderData + "/" + imgSrcPath;
                    File mFile = new File(rootFolderPath);
                    if (mFile.exists()) {
                        if (html != null) {
                            if (html.contains(imgURL)) {
                                String repPath = currentFolderData + "/" + imgSrcPath;
                                html = html.replace(imgURL, repPath);
                            }
                        }
                    }
                    else {
                        int index = imgSrcPath.lastIndexOf("/");
                        finalPath = imgSrcPath.substring(index + 1);
                        if (fileNames.contains(finalPath)) {

                            for (int i = 0; i < fileURLNames.size(); i++) {
                                if (fileURLNames.get(i).endsWith(finalPath)) {
                                    finalPath = fileURLNames.get(i);
                                    if (finalPath.contains(rootPath)) {
                                        finalPath = finalPath.replace(rootPath, "");
                                    }
                                    if (html != null) {
                                        html = html.replace(imgURL, finalPath);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Null html comes back as null.
        return html;
    }

}
