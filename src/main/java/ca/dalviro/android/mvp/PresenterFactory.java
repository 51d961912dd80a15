package ca.dalviro.android.mvp;

/**
 * Creates the presenter of a screen the first time the screen is created.
 */
public interface PresenterFactory<P> {

    P create();
}
