/*
 * Builds the ShowBookWithHtmlPage model for one chapter of a book. getShowBookWithHtmlPage
 * rewrites the page body through BookViewOperations.srcEvaluator. It strips wrapping quotes from
 * the account's name fields and copies the section lists, book ids, table of content and reading
 * position onto the model. Only when a page is given does it pass the page's raw content to
 * parseCssContent. That method reads link hrefs from the page as XML, matches them to the book's
 * stored stylesheets, and then hands one stylesheet's text to didFinishGetCssContent, which adds
 * the CSS and the account's display settings. Without a page, the CSS, script flag and display
 * settings stay unset.
 */
package ca.dalviro.android.async;

import android.support.annotation.NonNull;

import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Accounts;
import ca.dalviro.android.model.BookHtmlPages;
import ca.dalviro.android.model.BookStyleSheets;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.EPubActivityHistories;
import ca.dalviro.android.model.FileNamesWraper;
import ca.dalviro.android.model.ShowBookWithHtmlPage;
import ca.dalviro.android.utils.BookViewOperations;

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

public class ShowBookWithHtmlPageAsync {

    /**
     * Builds a new model on every call; bookHtmlPage may be null, but account, selectedBook and
     * sectionsMap are dereferenced without checks.
     */
    @NonNull
    public static ShowBookWithHtmlPage getShowBookWithHtmlPage(List<FileNamesWraper> fileNamesWraperObj, BookHtmlPages bookHtmlPage, String userUrl, HashMap<String, ArrayList<String>> sectionsMap, Books selectedBook, String opfPathStr, String updatedContent, int chapterId, EPubActivityHistories latestActivityHistory, Accounts account) {
        // Stays empty when bookHtmlPage is null, so the model then carries an empty body.
        String htmlContent = "";
        ShowBookWithHtmlPage showBookWithHtmlPage = new ShowBookWithHtmlPage();
        if(bookHtmlPage != null){
            htmlContent = BookViewOperations.srcEvaluator(bookHtmlPage.getBodyContentForTiny(), userUrl, bookHtmlPage.getRelativePathFromOpfFile(), fileNamesWraperObj);
        }
        HashMap<String, String> user = new HashMap<>();
        String firstName = account.getFirstName();
        String lastName = account.getLastName();
        String email = account.getEmail();
        // Any field that contains a double quote anywhere loses its first and last character:
        // "\"Ann\"" becomes Ann, and O"Neil becomes "Nei.
        if (firstName.contains("\"")) {
            firstName = firstName.substring(1, firstName.length() - 1);
        }
        if (lastName.contains("\"")) {
            lastName = lastName.substring(1, lastName.length() - 1);
        }
        if (email.contains("\"")) {
            email = email.substring(1, email.length() - 1);
        }

        user.put("firstName", firstName);
        user.put("lastName", lastName);
        user.put("email", email);
        // A key missing from sectionsMap sets the matching list to null.
        showBookWithHtmlPage.setOrderedChapters(sectionsMap.get("orderedChapters"));
        showBookWithHtmlPage.setNonLinearLinks(sectionsMap.get("nonLinearLinks"));
        showBookWithHtmlPage.setOrderedChaptersAll(sectionsMap.get("orderedChaptersAll"));
        showBookWithHtmlPage.setBookId(selectedBook.getBooksId());
        showBookWithHtmlPage.setProductId(selectedBook.getProductId());
        showBookWithHtmlPage.setContentOpfFile(opfPathStr);
        // Each apostrophe becomes the text &apos, so it's turns into it&aposs; this rewritten body
        // is also what parseCssContent scans for script tags.
        if(htmlContent.contains("'")){
            htmlContent = htmlContent.replaceAll("'", "&apos");
        }
        showBookWithHtmlPage.setHtmlContent(htmlContent);
        showBookWithHtmlPage.setTableOfContent(updatedContent);
        showBookWithHtmlPage.setUserUrl(userUrl);
        showBookWithHtmlPage.setActiveChapterIndex(chapterId);
        showBookWithHtmlPage.setTitle(selectedBook.getTitle());
        showBookWithHtmlPage.setUserName(user);
        showBookWithHtmlPage.setPositionData(latestActivityHistory);


        if (bookHtmlPage != null) {
            // The raw page content, not the rewritten body, is what gets parsed for link elements.
            String html = bookHtmlPage.getContent();
            parseCssContent(html, showBookWithHtmlPage, selectedBook, htmlContent, account, updatedContent);
        }

        return showBookWithHtmlPage;
    }

    /**
     * content must parse as well-formed XML for any href to be found; a parse failure is printed
     * and leaves the list empty, so the CSS stays "".
     */
    private static void parseCssContent(String content, ShowBookWithHtmlPage showBookWithHtmlPage, Books selectedBook, String htmlContent, Accounts account, String tableOfContent) {
        final String regex = "<link";
        final Pattern pattern = Pattern.compile(regex);

        ArrayList<String> hrefsToFileNames = new ArrayList<>();
        String modifiedContent = "";
        Matcher matcher;
        Document doc;
        boolean hasScripts;
        hasScripts = htmlContent.contains("<script");
        if (content.contains("<link")) {
            matcher = pattern.matcher(content);

            // Each "<link" match parses the whole document again and adds every href, so with two
            // link tags each href appears twice in hrefsToFileNames.
            while (matcher.find()) {
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    try {
                        // External entities are switched off so the parser loads nothing named by
                        // the page; a parser that rejects these feature names is still used.
                        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException ignored) {
                        // not every parser supports these features
                    }
                    dbf.setExpandEntityReferences(false);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    InputStream is = new ByteArrayInputStream(content.getBytes());

                    doc = db.parse(is);
                    doc.getDocumentElement().normalize();

                    NodeList nList = doc.getElementsByTagName("link");
                    for (int i = 0; i < nList.getLength(); i++) {

                        Node nNode = nList.item(i);

                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element eElement = (Element) nNode;
                            hrefsToFileNames.add(eElement.getAttribute("href"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Loads every stylesheet stored for the book, on the caller's thread.
        List<BookStyleSheets> cssFilesList = DatabaseHelper.getInstance(CSA.getInstance()).getAllStyleSheetsForBook(selectedBook.getBooksId());
        ArrayList<BookStyleSheets> matchCssPath = new ArrayList<>();
        // Each href is compared as is, with every ".." removed, and with every "../" removed;
        // "../css/main.css" matches the title css/main.css through the third form.
        for (String fileName : hrefsToFileNames) {

            for (BookStyleSheets cssFiles : cssFilesList) {
                // stylesheet titles may be stored without the parent-directory prefix of the href
                if (fileName != null && (cssFiles.getTitle().equals(fileName) || cssFiles.getTitle().equals(fileName.replace("..", "")) || cssFiles.getTitle().equals(fileName.replace("../", "")))) {
                    matchCssPath.add(cssFiles);
                }
            }
        }

        // Only the last matched stylesheet survives this loop, preferring its modified content
        // over the original; with no match, the CSS stays "".
        for (BookStyleSheets cssFile : matchCssPath) {
            if (cssFile.getModifiedContent() == null) {
                modifiedContent = cssFile.getOriginalContent();
            } else {
                modifiedContent = cssFile.getModifiedContent();
            }
        }
        if (hasScripts) {
            showBookWithHtmlPage.setHasScripts(true);
        } else {
            showBookWithHtmlPage.setHasScripts(false);
        }

        didFinishGetCssContent(modifiedContent, showBookWithHtmlPage, account, tableOfContent);
    }

    /**
     * Reached only through parseCssContent, so a page without bookHtmlPage never gets these
     * display settings.
     */
    private static void didFinishGetCssContent(String cssContent, ShowBookWithHtmlPage showBookWithHtmlPage, Accounts account, String tableOfContent) {
        showBookWithHtmlPage.setCssContent(cssContent);
        showBookWithHtmlPage.setPageView(account.getPageView());
        showBookWithHtmlPage.setFontSize(account.getFontSize());
        showBookWithHtmlPage.setBackgroundColor(account.getBackgroundColor());
        showBookWithHtmlPage.setFontColor(account.getFontColor());
        showBookWithHtmlPage.setReferenceMapWidth(account.getReferenceMapWidth());
        showBookWithHtmlPage.setTableOfContentWidth(account.getTableOfContentWidth());
        showBookWithHtmlPage.setSearchResultWidth(account.getSearchResultWidth());
        showBookWithHtmlPage.setTableOfContent(tableOfContent);
    }

}
