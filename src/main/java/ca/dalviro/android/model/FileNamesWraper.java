package ca.dalviro.android.model;

/**
 * A file of the open book: its name and its path (URL) on the device.
 */
public class FileNamesWraper {
    private String fileNames;
    private String fileURLNames;

    public FileNamesWraper(String fileNames, String fileURLNames) {
        this.fileNames = fileNames;
        this.fileURLNames = fileURLNames;
    }

    public String getFileNames() {
        return fileNames;
    }

    public String getFileURLNames() {
        return fileURLNames;
    }
}
