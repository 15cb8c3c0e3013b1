/* The ad platform's own calls for the creative: window.tad calls TadController. */
(function () {
    var bridge = window.TadController;

    window.tad = {
        sendEventCode: function (eventCode) { bridge.sendEventCode(eventCode); },
        sendEventCodeWithProducts: function (eventCode, productIds) { bridge.sendEventCodeWithProducts(eventCode, productIds); },
        redirectEventCode: function (eventCode, url) { bridge.redirectEventCode(eventCode, url); },
        redirectEventCodeWithProducts: function (eventCode, productIds, url) { bridge.redirectEventCodeWithProducts(eventCode, productIds, url); },
        setEventUrl: function (url) { bridge.setEventUrl(url); },
        downloadApplication: function (properties) { bridge.downloadApplication(JSON.stringify(properties)); },
        canOpenUri: function (uri) { return bridge.canOpenUri(uri); },
        getClientId: function () { return bridge.getClientId(); },
        getDeviceId: function () { return bridge.getDeviceId(); },
        getSdkVersion: function () { return bridge.getSdkVersion(); },
        getAppVersionName: function (packageName) { return bridge.getAppVersionName(packageName); },
        getAppVersionCode: function (packageName) { return bridge.getAppVersionCode(packageName); },
        getGoogleAdvertisingId: function () { return bridge.getGoogleAdvertisingId(); },
        storePicture: function (url, description, fileName) { bridge.storePicture(url, description, fileName); }
    };
})();
