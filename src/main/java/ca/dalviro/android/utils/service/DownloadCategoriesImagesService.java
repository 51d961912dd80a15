package ca.dalviro.android.utils.service;

/**
 * Saves the category images (extras "downloadUrls", type "category") into
 * getExternalFilesDir(null)/CSA/category/, the same way DownloadImagesService saves the featured
 * covers.
 */
public class DownloadCategoriesImagesService extends DownloadImagesService {

    public DownloadCategoriesImagesService() {
        super("DownloadCategoriesImagesService");
    }
}
