package ca.dalviro.android.bridge;

import java.text.ParseException;

/**
 * Java side of a message the page sends by name. It runs on the main thread; {@code function}
 * sends the answer back to the page.
 */
public interface BridgeHandler {

    void handler(String data, CallBackFunction function) throws ParseException;
}
