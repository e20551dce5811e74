// Injected by the app (OneWebView2) when a page finishes loading.
// Page API: WebViewJavascriptBridge.callHandler(name, data, callback), registerHandler(name, handler);
// the event 'WebViewJavascriptBridgeReady' fires on document once the bridge is there.
(function () {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var app = window.OneAppsBridge;
    var handlers = {};
    var callbacks = {};
    var uniqueId = 1;

    function toText(data) {
        if (data === undefined || data === null) {
            return null;
        }
        return typeof data === 'string' ? data : JSON.stringify(data);
    }

    function callHandler(handlerName, data, callback) {
        var callbackId = null;
        if (typeof data === 'function') {
            callback = data;
            data = null;
        }
        if (callback) {
            callbackId = 'cb_' + (uniqueId++) + '_' + new Date().getTime();
            callbacks[callbackId] = callback;
        }
        app.callHandler(handlerName, toText(data), callbackId);
    }

    function registerHandler(handlerName, handler) {
        handlers[handlerName] = handler;
    }

    function dispatch(message) {
        if (message.responseId) {
            var callback = callbacks[message.responseId];
            delete callbacks[message.responseId];
            if (callback) {
                callback(message.responseData);
            }
            return;
        }
        var handler = handlers[message.handlerName];
        var callbackId = message.callbackId;
        var respond = function (data) {
            if (callbackId) {
                app.respond(callbackId, toText(data));
            }
        };
        if (handler) {
            handler(message.data, respond);
        } else {
            respond(null);
        }
    }

    // The app queues its messages and asks the page to fetch them
    function fetchQueue() {
        var messages = JSON.parse(app.fetchMessages());
        for (var i = 0; i < messages.length; i++) {
            setTimeout(dispatch.bind(null, messages[i]), 0);
        }
    }

    window.WebViewJavascriptBridge = {
        callHandler: callHandler,
        registerHandler: registerHandler,
        _fetchQueue: fetchQueue
    };
    var event = document.createEvent('Events');
    event.initEvent('WebViewJavascriptBridgeReady');
    event.bridge = window.WebViewJavascriptBridge;
    document.dispatchEvent(event);
    fetchQueue();
})();
