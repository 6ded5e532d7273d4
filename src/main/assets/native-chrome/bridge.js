/* Seitenseite von NativeChromePlugin: window.lanriToChrome färbt die Leisten; back() übernimmt die Seite. */
(function (config) {
  var port = window.euNativeChrome;
  if (!port || window.lanriToChrome) return;
  window.lanriToChrome = {
    bars: function (farben) {
      port.postMessage(JSON.stringify({
        top: farben.top, bottom: farben.bottom, left: farben.left, right: farben.right,
        lightTop: farben.lightTop, lightBottom: farben.lightBottom
      }));
    },
    back: function () { return false; }
  };
})
