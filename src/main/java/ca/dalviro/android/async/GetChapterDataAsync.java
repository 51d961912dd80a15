/*
 * Prepares one chapter for the reader view. getChapterDataBridge finds the page for a file name,
 * and changePageWithBookHTMLPage rewrites the page body and escapes its single quotes.
 * parseCssContent then reads the page's <link> hrefs, matches them to the book's stored style
 * sheets and sets the CSS and the script flag. Back in the bridge, the file path is set only after
 * that flag is known. didFinishGetCssContent turns the finished model into a JSON object.
 */
package ca.dalviro.android.async;

import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.BookHtmlPages;
import ca.dalviro.android.model.BookStyleSheets;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.ChapterDataModel;
import ca.dalviro.android.model.FileName;
import ca.dalviro.android.model.FileNamesWraper;
import ca.dalviro.android.utils.BookViewOperations;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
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

public class GetChapterDataAsync {

    /**
     * activeChapter is the index of the chapter file in orderedChapters, or 0 if it is not
     * listed.
     */
    public static ChapterDataModel getChapterDataBridge(String fileNameWithExtension, String url, String openedBookPath,
                                                        HashMap<String, ArrayList<String>> chaptersHashMap,
                                                        Books book, List<FileNamesWraper> fileNames) {
        ArrayList<String> orderedChaptersList = chaptersHashMap.get("orderedChapters");
        ChapterDataModel model;

        FileName pageFile = BookViewOperations.getFileName(orderedChaptersList, book, fileNameWithExtension);
        String newFileName = pageFile.getXhtmlFileName();
        BookHtmlPages bookHtmlPage = pageFile.getBookHtmlPage();

        // With orderedChapters ["a.xhtml", "b.xhtml"], "b.xhtml" gives 1; an unlisted "c.xhtml"
        // gives 0, the same index as the first chapter.
        int activeChapter = orderedChaptersList.contains(newFileName) ? orderedChaptersList.indexOf(newFileName) : 0;

        model = changePageWithBookHTMLPage(bookHtmlPage, url,
                activeChapter, newFileName, fileNames, book);

        // A null model, when the page or its new file name is missing, is returned as is with no
        // path set.
        if (model != null) {
            String filePath;
            // Only pages with scripts get a folder path; for openedBookPath "/books/12/OEBPS" and
            // relative path "Text" it is "/books/12/OEBPS/Text". Other pages get "".
            if (model.getHasScripts().equals("1")) {
                if (bookHtmlPage.getRelativePathFromOpfFile() != null && bookHtmlPage.getRelativePathFromOpfFile().length() > 0) {
                    filePath = openedBookPath + "/" + bookHtmlPage.getRelativePathFromOpfFile();
                }else{
                    filePath = openedBookPath + "/";
                }

                // replaceAll removes every space in the whole path, including spaces inside
                // openedBookPath.
                if (filePath.contains(" ")){
                    filePath = filePath.replaceAll(" ", "");
                }
                model.setFilePath(filePath);
            }else{
                model.setFilePath("");
            }
        }

        return model;

    }

    private static ChapterDataModel changePageWithBookHTMLPage(BookHtmlPages bookHTMLPage, String url, int activeChapterIndex, String newFileName,
                                                               List<FileNamesWraper> fileNames, Books book) {
        ChapterDataModel model = null;
        // Without both a page and a file name, null is returned and no CSS is read.
        if (bookHTMLPage != null && newFileName != null) {

            String htmlFinalString;
            String html = bookHTMLPage.getBodyContentForTiny();
            htmlFinalString = BookViewOperations.srcEvaluator(html,
                    url, bookHTMLPage.getRelativePathFromOpfFile(), fileNames);

            model = new ChapterDataModel();
            // Replaces every single quote with &apos;, so the HTML passed on holds no raw single
            // quote.
            if (htmlFinalString.contains("'")){
                htmlFinalString = htmlFinalString.replaceAll("'","&apos;");
            }
            model.setHtmlContent(htmlFinalString);
            model.setUserUrl(url);
            model.setActiveChapterIndex(activeChapterIndex);
            model.setNewFileName(newFileName);
            // The script check runs on the rewritten HTML, while the <link> hrefs come from the
            // page's original content.
            parseCssContent(bookHTMLPage.getContent(), model, book, htmlFinalString);



        }
        return model;
    }

    /**
     * pageContent is the page's full content. It must parse as XML for its <link> hrefs to
     * be read. On a parse failure, the error is printed and no hrefs are added.
     */
    private static void parseCssContent(String pageContent, ChapterDataModel model, Books book, String htmlFinalString) {
        ArrayList<String> hrefs = new ArrayList<String>();
        ArrayList<BookStyleSheets> matchedSheets = new ArrayList<BookStyleSheets>();
        String cssData = "";
        boolean hasScripts = false;
        if (htmlFinalString != null) {
            if (htmlFinalString.contains("<script")) {
                hasScripts = true;
            }
        }

        // Every "<link" occurrence triggers a full parse of the whole content, and each parse adds
        // the hrefs of all link elements. With two links, hrefs ends with four entries, so matches
        // repeat; only the last matched sheet is kept below, so cssData does not change.
        if (pageContent != null) {
            if (pageContent.contains("<link")) {
                Matcher matcher = Pattern.compile("<link").matcher(pageContent);
                while (matcher.find()) {
                    try {

                        // getBytes() uses the platform default charset to encode the content for
                        // the XML parser.
                        InputStream is = new ByteArrayInputStream(pageContent.getBytes());
                        DocumentBuilder builder = newDocumentBuilder();
                        Document doc = builder.parse(is);
                        NodeList nodes = doc.getElementsByTagName("link");
                        // collect the href of every <link> element
                        for (int i = 0; i < nodes.getLength(); i++) {
                            Node node = nodes.item(i);

                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                Element element = (Element) node;
                                hrefs.add(element.getAttribute("href"));
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        // The style sheets come from the database singleton for this book id; each is compared
        // against every href.
        List<BookStyleSheets> bookSheets = DatabaseHelper.getInstance(CSA.getInstance()).getAllStyleSheetsForBook(book.getBooksId());
        for (String href : hrefs) {
            for (BookStyleSheets sheet : bookSheets) {
                // An href matches a sheet title as given, with ".." removed, or with "../"
                // removed. For "../Styles/main.css" these are the href itself, "/Styles/main.css"
                // and "Styles/main.css".
                if (href != null)

                    if (sheet.getTitle().equals(href) || sheet.getTitle().equals(href.replace("..", ""))
                            || sheet.getTitle().equals(href.replace("../", ""))) {
                        matchedSheets.add(sheet);
                    }
            }
        }
        // cssData ends as the content of the last matched sheet, its modified content when present
        // and otherwise its original; with no match it stays "".
        for (BookStyleSheets sheet : matchedSheets) {
            if (sheet.getModifiedContent() == null)
                cssData = sheet.getOriginalContent();
            else
                cssData = sheet.getModifiedContent();
        }

        // The flag is stored as the string "1" or "0", which getChapterDataBridge compares with
        // "1".
        if (hasScripts)
            model.setHasScripts("1");
        else
            model.setHasScripts("0");

        model.setCssContent(cssData);

    }

    /**
     * Builds a DOM parser with external general and parameter entities, external DTD loading and
     * XInclude turned off, so parsing page content does not load outside resources.
     */
    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
        disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
        disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
        factory.setXIncludeAware(false);
        return factory.newDocumentBuilder();
    }

    /**
     * A parser that rejects a feature name keeps its default for it instead of failing to build.
     */
    private static void disableFeature(DocumentBuilderFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        } catch (ParserConfigurationException ignored) {
            // feature not supported by this parser implementation
        }
    }

    /**
     * A null model gives an empty JSON object. activeChapterIndex is added as a number and the
     * other members as strings. htmlContent must not be null when a model is given.
     */
    public static JsonObject didFinishGetCssContent(ChapterDataModel model) {
        JsonObject jsonObj = new JsonObject();

        if (model != null) {

            jsonObj.addProperty("userUrl", model.getUserUrl());
            jsonObj.addProperty("filePath", model.getFilePath());
            jsonObj.addProperty("cssContent", model.getCssContent());
            jsonObj.addProperty("newFileName", model.getNewFileName());
            jsonObj.addProperty("activeChapterIndex", model.getActiveChapterIndex());
            jsonObj.addProperty("hasScripts", model.getHasScripts());
            String htmlContent = model.getHtmlContent();
            // In a model built by changePageWithBookHTMLPage the quotes are already replaced, so
            // this leaves that HTML unchanged.
            if (htmlContent.contains("'")){
                htmlContent = htmlContent.replaceAll("'","&apos;");
            }
            jsonObj.addProperty("htmlContent", htmlContent);

        }

        return jsonObj;
    }

}
