package ca.dalviro.android.bridge;

/**
 * Receives the answer to a bridge call: the page's answer to a Java call, or the value a Java
 * handler passes back to the page.
 */
public interface CallBackFunction {

    void onCallBack(String data);
}
