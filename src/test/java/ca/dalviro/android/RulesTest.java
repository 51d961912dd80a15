/*
 * Checks single rules under the app's jobs, each in isolation: unpacking an epub, reading the
 * table of contents and nested lists, rewriting image paths, and telling active and expired
 * account codes apart. It also checks the page bridge's message protocol and that a Books object
 * survives a Parcel. Most tests build their input in place, either as database rows, a zip written
 * to external storage or a Books object, and then call one static helper and assert on its result.
 * The bridge test feeds page messages into onPageMessage and reads back the last JavaScript the
 * shadow recorded.
 */
package ca.dalviro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Parcel;
import ca.dalviro.android.bridge.BridgeWebView;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.download.BooksOperations;
import ca.dalviro.android.async.ContentChaptersAsync;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.TreeItem;
import ca.dalviro.android.utils.AdapterUtils;
import ca.dalviro.android.utils.BookViewOperations;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.Test;

/** Rules the jobs rest on: unpacking a book, finding its pages, contents and images, the state of an account code, the page bridge. */
public class RulesTest extends AppTest {

    /**
     * One-entry nav list, used as the zipped nav file and as the stored HTML table of contents, so
     * either source yields the same expected string.
     */
    private static final String NAV = "<nav><ol><li><a href=\"c1.xhtml\">The Point</a></li></ol></nav>";

    /**
     * The rows point book 7's epub 3 table of contents at nav.xhtml under the "OEBPS/" folder, and
     * the zip holds that file at exactly that path.
     */
    @Test
    public void unzippedBookIsWhereTheDatabaseReadsItsTableOfContents() throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance(CSA.getInstance());
        db.addBookToMyBooks(7, 70, "A Short Book", "An Author", "cover.png", "1", "A Publisher",
                "About it", "", "1.0", 1234L, "2026-01-02T03:04:05", 0);
        db.updateBookInMyBooks(70, "", "", "false", "false", "false", "true", "OEBPS/", "", "",
                "nav.xhtml", "", "", "");
        db.saveBookHtmlPages(1, 7, "nav.xhtml", "", "The Point", "Contents", "", "nav.xhtml");
        File zip = new File(CSA.getInstance().getExternalFilesDir(null), "A_Short_Book.epub");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("mimetype"));
            out.write("application/epub+zip".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("OEBPS/nav.xhtml"));
            out.write(NAV.getBytes(StandardCharsets.UTF_8));
        }

        // The target folder is built as the book's own storage path: the external files dir, the
        // title passed through titleModification, then a trailing separator.
        String folder = CSA.getInstance().getExternalFilesDir(null) + File.separator
                + BooksOperations.titleModification("A Short Book") + File.separator;
        BooksOperations.unzipBook(new ZipFile(zip), folder);

        Books book = db.bookById(7);
        HashMap<String, String> info = db.getBookContentInfo(7);
        // getTOCHtmlString reads the table-of-contents names from the Books object, so they are
        // copied onto it from the content info first.
        book.setTableOfContentEpub3(info.get("tableOfContentEpub30File"));
        book.setTableOfContentHtml(info.get("tableOfContentHtml"));
        assertEquals(NAV, BooksOperations.getTOCHtmlString(book));
    }

    /**
     * Book 8 has no unpacked folder, so the nav file named cannot be read and the stored HTML
     * table of contents comes back.
     */
    @Test
    public void navPageThatIsNotStoredGivesTheHtmlTableOfContents() {
        Books book = new Books();
        book.setBooksId(8);
        book.setTableOfContentEpub3("nav.xhtml");
        book.setTableOfContentHtml(NAV);
        assertEquals(NAV, BooksOperations.getTOCHtmlString(book));
    }

    @Test
    public void nestedTableOfContentsListsStayWhole() {
        Books book = new Books();
        book.setBooksId(8);
        List<TreeItem> items = ContentChaptersAsync.extractTree("<ol><li><a href=\"a.xhtml\">A</a><ol><li><a href=\"a1.xhtml\">A1</a>"
                + "<ol><li><a href=\"a2.xhtml\">A2</a></li></ol></li></ol></li><li><a href=\"b.xhtml\">B</a>"
                + "<ol><li><a href=\"b1.xhtml\">B1</a></li></ol></li><li><a href=\"c.xhtml\">C</a></li></ol>", 0, book);
        // Only the three top-level li elements become items, and deeper ol lists hang under their
        // parent item, such as A, then A1, then A2.
        assertEquals(3, items.size());
        assertEquals("a2.xhtml", items.get(0).getChildren().get(0).getChildren().get(0).getHrefValue());
        assertEquals("b1.xhtml", items.get(1).getChildren().get(0).getHrefValue());
        assertEquals("c.xhtml", items.get(2).getHrefValue());
    }

    @Test
    public void imageUsedTwiceGetsItsFolderOnce() throws Exception {
        File root = new File(CSA.getInstance().getExternalFilesDir(null), "Images_Book");
        // Both calls must return true, so a leftover folder or file from an earlier run fails here
        // rather than in the check below.
        assertTrue(new File(root, "Text").mkdirs() && new File(root, "Text/a.png").createNewFile());
        // Each src becomes Text/a.png once; the second use of the same image must not get the
        // folder prefix twice.
        assertEquals("<img src=\"Text/a.png\"/><img src=\"Text/a.png\"/>", BookViewOperations.srcEvaluator(
                "<img src=\"a.png\"/><img src=\"a.png\"/>", root + File.separator, "Text", new ArrayList<>()));
    }

    @Test
    public void activeAndExpiredCodesAreToldApart() throws Exception {
        CSA.getInstance().mSessionManager.createLoginSession(9001, "token");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        // Dates are formatted in local time without a zone, with one day as 86,400,000 ms.
        long day = 24L * 60 * 60 * 1000;
        String start = format.format(new Date(System.currentTimeMillis() - 30 * day));
        DatabaseHelper db = DatabaseHelper.getInstance(CSA.getInstance());
        // The first code ends ten days and one minute from now, so the remaining time stays just
        // over ten days and reads "10 days remaining" while the test runs. The second code ended a
        // day ago.
        db.addToAccountBooks(start, 1, 1, 9001, 0, 11, "", start,
                format.format(new Date(System.currentTimeMillis() + 10 * day + 60000)));
        db.addToAccountBooks(start, 1, 2, 9001, 0, 12, "", start,
                format.format(new Date(System.currentTimeMillis() - day)));
        Books active = new Books();
        active.setBooksId(1);
        Books expired = new Books();
        expired.setBooksId(2);

        // The singular and plural labels are passed in; the result is a single-valued stream, so
        // blockingGet waits for it.
        List<Books> books = AdapterUtils.mergeWithAccountBooks(Arrays.asList(active, expired),
                "Starts", "day remaining", "days remaining").blockingGet();

        assertEquals(4, books.get(0).getStatus());
        assertEquals("10 days remaining", books.get(0).getDaysRemaining());
        assertEquals(Boolean.FALSE, books.get(0).getRenewButtonRequired());
        assertEquals(2, books.get(1).getStatus());
        assertEquals(Boolean.TRUE, books.get(1).getRenewButtonRequired());
    }

    @Test
    public void bridgeDeliversCallsAndAnswersAndHoldsJavaCallsUntilThePageIsReady() {
        BridgeWebView bridge = new BridgeWebView(CSA.getInstance());
        bridge.registerHandler("saveNote", (data, answer) -> answer.onCallBack("saved " + data));
        final String[] fromPage = new String[1];
        bridge.callHandler("showChapter", "3", data -> fromPage[0] = data);
        // Before the page says it is ready, a Java call is queued and no script is evaluated.
        assertNull(shadowOf(bridge).getLastEvaluatedJavascript());

        // The ready message flushes the queue through PageBridge.receive, and the page's answer to
        // java_1 runs the callback with its data.
        bridge.onPageMessage("{\"type\":\"ready\"}");
        String sent = shadowOf(bridge).getLastEvaluatedJavascript();
        assertTrue(sent, sent.startsWith("PageBridge.receive(") && sent.contains("\"name\":\"showChapter\""));
        bridge.onPageMessage("{\"type\":\"answer\",\"id\":\"java_1\",\"data\":\"shown\"}");
        assertEquals("shown", fromPage[0]);

        // A page call runs the registered handler, and its result goes back as an answer carrying
        // the page's own id, page_4.
        bridge.onPageMessage("{\"type\":\"call\",\"name\":\"saveNote\",\"data\":\"a note\",\"id\":\"page_4\"}");
        sent = shadowOf(bridge).getLastEvaluatedJavascript();
        assertTrue(sent, sent.contains("\"type\":\"answer\"") && sent.contains("\"id\":\"page_4\"")
                && sent.contains("\"data\":\"saved a note\""));
    }

    /** A book handed on in a Bundle (as to the new-version dialog) comes back whole once the Bundle is parcelled. */
    @Test
    public void aBookComesBackWholeFromAParcel() {
        Books book = new Books();
        book.setBooksId(7);
        book.setTitle("A Short Book");
        book.setAuthor("An Author");
        book.setCover("cover.png");
        book.setProductId(70);
        book.setFileSize(1234L);
        book.setStatus(4);
        Bundle arguments = new Bundle();
        arguments.putParcelable("book", book);
        Parcel parcel = Parcel.obtain();
        arguments.writeToParcel(parcel, 0);
        // Reading must start from the beginning of the written data, so the position is reset
        // after writing.
        parcel.setDataPosition(0);

        // The Books class loader lets the Bundle find Books' parcel creator. Unset fields such as
        // the renew flag and days remaining come back null rather than defaulted.
        Books back = parcel.readBundle(Books.class.getClassLoader()).getParcelable("book");
        assertEquals(7, back.getBooksId());
        assertEquals("A Short Book", back.getTitle());
        assertEquals("An Author", back.getAuthor());
        assertEquals("cover.png", back.getCover());
        assertEquals(Integer.valueOf(70), back.getProductId());
        assertEquals(1234L, back.getFileSize());
        assertNull(back.getRenewButtonRequired());
        assertNull(back.getDaysRemaining());
        assertNull(back.getDateExpired());
        assertEquals(4, back.getStatus());
        parcel.recycle();
    }
}
