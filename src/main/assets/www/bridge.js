/*
 * Page side of the Java bridge (ca.dalviro.android.bridge.BridgeWebView).
 *
 * Messages are JSON objects:
 *   {type: "call", name, data, id?}  runs handler `name` on the other side; `id` asks for an answer
 *   {type: "answer", id, data}       the answer to the call with that id
 *   {type: "ready"}                  page to Java: the page's handlers are registered
 * The page sends every message through AndroidBridge.postMessage(json); Java sends its messages
 * by calling PageBridge.receive(message). Data travels as text: objects are sent as JSON.
 *
 * Pages register their handlers while loading; Java's calls arrive after DOMContentLoaded.
 */
(function () {
    var handlers = {};
    var callbacks = {};
    var nextId = 0;

    function toText(data) {
        if (data === undefined || data === null) {
            return null;
        }
        return typeof data === 'string' ? data : JSON.stringify(data);
    }

    function post(message) {
        window.AndroidBridge.postMessage(JSON.stringify(message));
    }

    window.PageBridge = {
        /** handler(data, answer): data is text or null; answer(value) replies to Java. */
        registerHandler: function (name, handler) {
            handlers[name] = handler;
        },

        /** Calls Java's handler `name`; callback, when given, receives the answer text. */
        callHandler: function (name, data, callback) {
            var message = {type: 'call', name: name, data: toText(data)};
            if (callback) {
                message.id = 'page_' + (++nextId);
                callbacks[message.id] = callback;
            }
            post(message);
        },

        receive: function (message) {
            var data = message.data === undefined ? null : message.data;
            if (message.type === 'answer') {
                var callback = callbacks[message.id];
                delete callbacks[message.id];
                if (callback) {
                    callback(data);
                }
                return;
            }
            var handler = handlers[message.name];
            if (!handler) {
                console.log('bridge: no page handler for ' + message.name);
                return;
            }
            handler(data, function (answer) {
                if (message.id) {
                    post({type: 'answer', id: message.id, data: toText(answer)});
                }
            });
        }
    };

    document.addEventListener('DOMContentLoaded', function () {
        setTimeout(function () {
            post({type: 'ready'});
        }, 0);
    });
})();
