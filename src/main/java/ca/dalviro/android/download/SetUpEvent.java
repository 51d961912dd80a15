package ca.dalviro.android.download;

/**
 * EventBus event: a downloaded book is being set up (dialog needed) or the setup has ended.
 */
public class SetUpEvent {

    private final boolean dialogNeeded;

    public SetUpEvent(boolean dialogNeeded) {
        this.dialogNeeded = dialogNeeded;
    }

    public boolean isDialogNeeded() {
        return dialogNeeded;
    }
}
