package ca.dalviro.android.utils.callbacks;

/**
 * EventBus event asking the books screen to show the My Books tab.
 */
public class ShowMyBooksListener {
}
