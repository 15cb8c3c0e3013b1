/* MRAID for the creative: window.mraid calls MraidUtilityController; window.mraidview takes the events that MraidView fires. */
(function () {
    var bridge = window.MraidUtilityController;
    var listeners = {};
    var state = 'loading';
    var supports = {};
    var expandProperties = { width: 0, height: 0, useCustomClose: false, isModal: true };
    var orientationProperties = { allowOrientationChange: true, forceOrientation: 'none' };
    var resizeProperties = {};

    function fire(event, args) {
        var list = (listeners[event] || []).slice();
        for (var i = 0; i < list.length; i++) {
            list[i].apply(window, args);
        }
    }

    function copy(target, source) {
        for (var key in source) {
            target[key] = source[key];
        }
        return target;
    }

    var changeHandlers = {
        onInitialSupports: function (value) { supports = value; },
        onInitialExpandProperties: function (value) { copy(expandProperties, value); },
        onInitialOrientationProperties: function (value) { orientationProperties = value; },
        onInitialResizeProperties: function (value) { resizeProperties = value; },
        onInitialState: function (value) { state = value; },
        onReady: function () { fire('ready', []); },
        onStateChange: function (value) { state = value; fire('stateChange', [value]); },
        onViewableChange: function (value) { fire('viewableChange', [value]); }
    };

    window.mraidview = {
        fireChangeEvent: function (changes) {
            for (var key in changes) {
                if (changeHandlers[key]) {
                    changeHandlers[key](changes[key]);
                }
            }
        },
        fireErrorEvent: function (message, action) {
            fire('error', [message, action]);
        }
    };

    window.mraid = {
        getVersion: function () { return '2.0'; },
        addEventListener: function (event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
        },
        removeEventListener: function (event, listener) {
            var list = listeners[event] || [];
            for (var i = list.length - 1; i >= 0; i--) {
                if (!listener || list[i] === listener) {
                    list.splice(i, 1);
                }
            }
        },
        getState: function () { return state; },
        supports: function (feature) { return supports[feature] === true; },
        isViewable: function () { return bridge.isViewable(); },
        getPlacementType: function () { return bridge.getPlacementType(); },
        getCurrentPosition: function () { return JSON.parse(bridge.getCurrentPosition()); },
        getDefaultPosition: function () { return JSON.parse(bridge.getDefaultPosition()); },
        getScreenSize: function () { return JSON.parse(bridge.getScreenSize()); },
        getMaxSize: function () { return JSON.parse(bridge.getMaxSize()); },
        open: function (url) { bridge.open(url); },
        close: function () { bridge.close(); },
        expand: function (url) {
            bridge.expand(url || '', JSON.stringify(expandProperties), JSON.stringify(orientationProperties));
        },
        getExpandProperties: function () { return expandProperties; },
        setExpandProperties: function (properties) { copy(expandProperties, properties); },
        useCustomClose: function (flag) {
            expandProperties.useCustomClose = flag;
            bridge.useCustomClose(flag);
        },
        resize: function () { bridge.resize(JSON.stringify(resizeProperties)); },
        getResizeProperties: function () { return resizeProperties; },
        setResizeProperties: function (properties) { resizeProperties = properties; },
        getOrientationProperties: function () { return orientationProperties; },
        setOrientationProperties: function (properties) {
            orientationProperties = properties;
            bridge.setOrientationProperties(JSON.stringify(properties));
        },
        playVideo: function (url) { bridge.playVideo(url); },
        createCalendarEvent: function (event) {
            bridge.createCalendarEvent(event.description || '', event.location || '', event.summary || '',
                String(new Date(event.start).getTime()), String(new Date(event.end || event.start).getTime()));
        },
        storePicture: function (url) { bridge.storePicture(url); },
        showAlert: function (message) { bridge.showAlert(message); }
    };
})();
