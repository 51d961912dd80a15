/*
 * Builds the model for a book page shown in a popup from a JSON request string. It reads the file
 * name, the user style settings, an optional search word and an optional active TOC link. It then
 * resolves where the page file sits on disk and sets the script flag from the chapter data. The
 * single static method keeps no state between calls.
 */
package ca.dalviro.android.async;

import ca.dalviro.android.model.BookHtmlPages;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.ChapterDataModel;
import ca.dalviro.android.model.FileName;
import ca.dalviro.android.model.PopUpUserSettings;
import ca.dalviro.android.model.PopupViewModel;
import ca.dalviro.android.model.PopupWindowModel;
import ca.dalviro.android.utils.BookViewOperations;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ChapterDataForPopupView {

    /**
     * jsonStr must be a JSON object holding "fileName" and "userStyleSettings", and the settings
     * need BackgroundColor, FontColor and FontSize; a missing member makes get(...) return null
     * and the following getAs... call throws NullPointerException.
     */
    public static PopupWindowModel getObject(Books book, HashMap<String, ArrayList<String>> chaptersHashMap, ChapterDataModel data, String jsonStr, String openedBookPath, String relativeBookFolder) {

        PopupWindowModel model;
        PopupViewModel clientSettings;
        PopUpUserSettings settings;
        BookHtmlPages bookHtmlPage;

        JsonParser parser = new JsonParser();
        JsonElement mJsonElement = parser.parse(jsonStr);
        JsonObject asObj = mJsonElement.getAsJsonObject();


        String fileName = asObj.get("fileName").getAsString();
        JsonObject userStyleSettings = asObj.get("userStyleSettings").getAsJsonObject();

        settings = new PopUpUserSettings();
        settings.setBackgroundColor(userStyleSettings.get("BackgroundColor").getAsString());
        settings.setFontColor(userStyleSettings.get("FontColor").getAsString());
        settings.setFontSize(userStyleSettings.get("FontSize").getAsInt());

        // openedBookPath is the book folder with the OPF folder, ending in "/". For example,
        // "/books/12/OEBPS/" + "ch1.xhtml".
        String filePath = openedBookPath + fileName;

        // The page record is looked up against the "orderedChapters" list; its XHTML name and page
        // object go into the model unchanged.
        FileName pageFile = BookViewOperations.getFileName(chaptersHashMap.get("orderedChapters"), book, fileName);
        String newFileName = pageFile.getXhtmlFileName();
        bookHtmlPage = pageFile.getBookHtmlPage();

        // When the file is not directly under openedBookPath, the path is rebuilt: "../" is
        // removed, the page's path relative to the OPF file is appended, then "/" and the file
        // name. For example "/books/12/../OEBPS/" with relative path "Text" and "ch1.xhtml" gives
        // "/books/12/OEBPS/Text/ch1.xhtml".
        if (!new File(filePath).exists() ) {
            String finalPath = openedBookPath.replace("../","");
            if (bookHtmlPage.getRelativePathFromOpfFile().length() > 0){
                finalPath = finalPath + bookHtmlPage.getRelativePathFromOpfFile();
            }
            filePath = finalPath + "/" + fileName;
        }

        clientSettings = new PopupViewModel();
        clientSettings.setFileName(fileName);

        // searchWord is used only when the member is present and not JSON null; once used, its
        // "search", "searchWord" and "indexOnPage" members are all required.
        JsonObject searchWord = null;
        if (asObj.has("searchWord")) {
            if (!asObj.get("searchWord").isJsonNull())
                searchWord = asObj.get("searchWord").getAsJsonObject();
        }

        // Without a search word these stay "", so the model always receives non-null strings.
        String indexOnPage = "";
        String search = "";
        String searchWordFromJSon = "";

        if (searchWord != null) {
            search = searchWord.get("search").getAsString();
            searchWordFromJSon = searchWord.get("searchWord").getAsString();
            // The integer index is stored as text, for example 3 becomes "3".
            indexOnPage = String.valueOf(searchWord.get("indexOnPage").getAsInt());
            clientSettings.setSearchWord(searchWordFromJSon);
        }

        clientSettings.setSettings(settings);

        model = new PopupWindowModel();
        model.setIndexOnPage(indexOnPage);
        model.setSearchWord(searchWordFromJSon);
        model.setSearch(search);
        model.setPath(filePath);
        // The animation path is openedBookPath with the literal "removePath" appended.
        model.setPathForAnimations(openedBookPath + "removePath");
        model.setType(0);
        model.setOpenedBook(book);
        model.setXhtmlFileName(newFileName);
        model.setBookHtmlPage(bookHtmlPage);
        model.setOpenedBookPath(openedBookPath);
        model.setUserSettings(settings);
        String activeLink = "";
        // The active TOC link stays "" when the member is missing or JSON null.
        if (asObj.has("activeTocLink")) {

            if (!asObj.get("activeTocLink").isJsonNull()){
                activeLink = asObj.get("activeTocLink").getAsString();
            }
        }
        model.setActiveTocLink(activeLink);

        // The script flag is copied from the chapter data when it is given; with no chapter data
        // the page is treated as having scripts ("1").
        if (data != null) {
            model.setHasScripts(data.getHasScripts());
        }else{
            model.setHasScripts("1");
        }

        return model;
    }
}
