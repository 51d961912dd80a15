package ca.dalviro.android.utils.interfaces;

/**
 * Implemented by the activity hosting the My Books and Available books fragments.
 */
public interface Listener {

    void onAvailableBtnClick();

    void onNoInternetConnecton();
}
