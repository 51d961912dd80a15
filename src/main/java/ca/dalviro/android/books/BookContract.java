package ca.dalviro.android.books;

import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.PrepareBookModel;
import ca.dalviro.android.mvp.BasePresenter;

/**
 * What the books screen and its presenter ask of each other when a book is opened.
 */
public interface BookContract {

    interface View {

        /**
         * Starts the reader; oldVersion tells it that the old version of the book is read.
         */
        void startActivity(boolean oldVersion);

        void showProgressDialog(boolean withProgressDialog);

        void onFailure(String errorMessage);
    }

    interface Presenter extends BasePresenter<View> {

        void openBook(Books book, PrepareBookModel bookModel, boolean readOldVersion);
    }
}
