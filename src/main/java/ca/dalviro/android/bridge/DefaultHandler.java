package ca.dalviro.android.bridge;

/**
 * Handles page messages for which no handler is registered: it answers with an empty string so a
 * page waiting for an answer is not left waiting.
 */
public class DefaultHandler implements BridgeHandler {

    @Override
    public void handler(String data, CallBackFunction function) {
        function.onCallBack("");
    }
}
