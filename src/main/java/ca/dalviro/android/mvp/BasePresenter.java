package ca.dalviro.android.mvp;

/**
 * Presenter side of a screen: it holds its view only between registerView and unregisterView, and
 * releases its work in onDestroyed, when the screen is gone for good.
 */
public interface BasePresenter<V> {

    void registerView(V view);

    void unregisterView();

    void onDestroyed();
}
