/*
 * Checks that the Robolectric application registers itself as the CSA instance, has its API client
 * and session manager set, and leaves a non-empty database file in its databases folder. It then
 * stores book 7 through DatabaseHelper and reads it back by id, checking that the product id,
 * title, empty parent and file size survive.
 */
package ca.dalviro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Books;
import java.io.File;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The Application starts, copies its database from the assets and opens it. */
public class AppStartTest extends AppTest {

    @Test
    public void applicationCopiesAndOpensItsDatabase() {
        CSA app = (CSA) RuntimeEnvironment.getApplication();
        assertTrue(CSA.getInstance() == app);
        assertNotNull(app.mApiClient);
        assertNotNull(app.mSessionManager);
        assertTrue(new File(app.getApplicationInfo().dataDir, "databases/CSA_database.db").length() > 0);

        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // Book 7 must be absent first, so the later true result comes from this insert and not
        // from the copied database.
        assertFalse(db.checkIfBookExists(7));
        db.addBookToMyBooks(7, 70, "A Short Book", "An Author", "cover.png", "1", "A Publisher",
                "About it", "", "1.0", 1234L, "2026-01-02T03:04:05", 0);
        assertTrue(db.checkIfBookExists(7));
        Books book = db.bookById(7);
        assertEquals(70, (int) book.getProductId());
        assertEquals("A Short Book", book.getTitle());
        assertEquals("", book.getParent());
        assertEquals(1234, book.getFileSize());
    }
}
