/*
 * Page script of embed and web layers: the `ap` (alias `AP`) object. Each API function sends its
 * parameters URL-encoded to window.GarsaTroJSInterface.apiCall(method, params, callbackId); the
 * app answers by calling ap.callbacks[callbackId](result). Injected after every page load, so it
 * keeps an existing `ap` object of the same document.
 */
(function () {
    if (window.ap && window.ap._installed) {
        return;
    }
    var ap = window.ap || {};
    var nextCallbackId = 1;
    var eventCallbackIds = {};

    ap._installed = true;
    ap.callbacks = ap.callbacks || {};
    ap.__data = ap.__data || {};

    function bridge() {
        return window.GarsaTroJSInterface;
    }

    function addCallback(fn) {
        if (typeof fn !== 'function') {
            return 0;
        }
        var id = nextCallbackId++;
        ap.callbacks[id] = fn;
        return id;
    }

    // Sends one API call; returns the callback id (0 when no callback was given).
    ap._call = function (method, params, callback) {
        var id = addCallback(callback);
        var b = bridge();
        if (!b) {
            delete ap.callbacks[id];
            return 0;
        }
        b.apiCall(method, encodeURIComponent(JSON.stringify(params || {})), id);
        return id;
    };

    // Returns fn guarded so that an exception is logged instead of breaking the caller.
    ap._wrap = function (fn) {
        return function () {
            try {
                return fn.apply(this, arguments);
            } catch (e) {
                if (window.console) {
                    console.error('ap: ' + (e && e.stack ? e.stack : e));
                }
            }
        };
    };

    function define(path, method, withoutParams) {
        var names = path.split('.');
        var target = ap;
        for (var i = 0; i < names.length - 1; i++) {
            target[names[i]] = target[names[i]] || {};
            target = target[names[i]];
        }
        target[names[names.length - 1]] = withoutParams
            ? function (callback) { return ap._call(method, {}, callback); }
            : function (params, callback) { return ap._call(method, params, callback); };
    }

    // JS name, API method, takes no parameters
    var api = [
        ['echo', 'echo'], ['alert', 'alert'], ['httpReq', 'httpReq'],
        ['getLayout', 'getLayout', true], ['setLayerFrame', 'setLayerFrame'],
        ['registerRegion', 'registerRegion'], ['unregisterRegion', 'unregisterRegion'],
        ['testRegion', 'testRegion'], ['nav', 'nav'], ['getUid', 'getUid', true],
        ['reload', 'reload', true], ['setIsAuthenticated', 'setIsAuthenticated'],
        ['isAuthenticated', 'isAuthenticated'], ['overrideBackButton', 'overrideBackButton', true],
        ['hwBack', 'hwBack', true], ['clearBackStack', 'clearBackStack', true],
        ['globalStore.read', 'globalStore.read'], ['globalStore.write', 'globalStore.write'],
        ['globalStore.delete', 'globalStore.delete'], ['globalStore.clear', 'globalStore.clear', true],
        ['requestLocationServices', 'requestLocationServices', true],
        ['rollbar.setPerson', 'rollbar.setPerson'], ['rollbar.log', 'rollbar.log'],
        ['audio.play', 'audioplay'], ['audio.pause', 'audiopause'],
        ['audio.getCurrentTime', 'audiogetcurrenttime'], ['audio.setCurrentTime', 'audiosetcurrenttime'],
        ['audio.isPlaying', 'audioisplaying'], ['openUrl', 'openUrl'],
        ['streamingAudio.play', 'streamingAudioPlay'], ['streamingAudio.stop', 'streamingAudioStop', true],
        ['streamingAudio.isPlaying', 'streamingAudioIsPlaying', true]
    ];
    for (var i = 0; i < api.length; i++) {
        define(api[i][0], api[i][1], api[i][2]);
    }

    // Events reach every layer's listeners; a listener is called with {event, value} until
    // events.off for its event.
    ap.events = {};
    ap.events.emit = function (event, value) {
        ap._call('events.emit', {event: event, value: value});
    };
    ap.events.on = function (event, callback) {
        var id = ap._call('events.on', {event: event}, callback);
        if (id) {
            (eventCallbackIds[event] = eventCallbackIds[event] || []).push(id);
        }
        return id;
    };
    ap.events.off = function (event) {
        var ids = eventCallbackIds[event] || [];
        for (var j = 0; j < ids.length; j++) {
            delete ap.callbacks[ids[j]];
        }
        delete eventCallbackIds[event];
        ap._call('events.off', {event: event});
    };

    // Synchronous global storage (plain JSON, not URL-encoded).
    ap.store = function (key, value) {
        var b = bridge();
        if (b) {
            b.store(JSON.stringify({key: key, value: value}));
        }
    };
    ap.read = function (key) {
        var b = bridge();
        return b ? b.read(JSON.stringify({key: key})) : '';
    };

    // Called by the app after setting AP.__data; fires 'apready' once per document.
    ap._apInit = function () {
        ap.data = ap.__data;
        if (ap._ready) {
            return;
        }
        ap._ready = true;
        if (typeof window.apReady === 'function') {
            ap._wrap(window.apReady)(ap);
        }
        if (typeof document !== 'undefined' && document.dispatchEvent && typeof Event === 'function') {
            document.dispatchEvent(new Event('apready'));
        }
    };

    window.ap = ap;
    window.AP = ap;
})();
