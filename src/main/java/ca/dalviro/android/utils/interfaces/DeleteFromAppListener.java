package ca.dalviro.android.utils.interfaces;

public interface DeleteFromAppListener {

    /**
     * Told when a book has been deleted from the device.
     */
    interface DataCallback {
        void onDeleteBookSuccess();
    }
}
