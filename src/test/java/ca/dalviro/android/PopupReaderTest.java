package ca.dalviro.android;

import static org.junit.Assert.assertTrue;

import ca.dalviro.android.db.DatabaseHelper;
import org.junit.Test;

public class PopupReaderTest extends OpenBookTest {

    @Test
    public void probe() throws Exception {
        openBook();
        DatabaseHelper db = DatabaseHelper.getInstance(CSA.getInstance());
        System.out.println("PAGES " + db.getBookHtmlPagesForBook(1).size() + " TOC " + db.getTOC(1).size());
        System.out.println("MODEL " + CSA.getInstance().mSessionManager.getBookModel().substring(0, 300));
        System.out.println("FOLDER " + CSA.getInstance().mSessionManager.getBookFolderPath());
        System.out.println("FILES " + CSA.getInstance().mSessionManager.getFileNamesWrapper());
    }
}
