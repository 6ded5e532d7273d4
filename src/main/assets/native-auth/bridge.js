/* Seitenseite von NativeAuthPlugin: window.lanriToAuth mit begin, suite und flush über "euNativeAuth". */
(function (config) {
  var port = window.euNativeAuth;
  if (!port || window.lanriToAuth) return;
  var naechste = 0;
  var offen = {};
  port.onmessage = function (event) {
    var antwort = JSON.parse(event.data);
    var warten = offen[antwort.id];
    if (!warten) return;
    delete offen[antwort.id];
    if ('error' in antwort) warten.reject(new Error(antwort.error));
    else warten.resolve(antwort.value);
  };
  function senden(action, felder) {
    return new Promise(function (resolve, reject) {
      var id = String(++naechste);
      offen[id] = { resolve: resolve, reject: reject };
      port.postMessage(JSON.stringify(Object.assign({ id: id, action: action }, felder)));
    });
  }
  window.lanriToAuth = {
    begin: function () { return senden('begin'); },
    suite: function (weiter) { return senden('suite', { weiter: weiter }); },
    flush: function () { return senden('flush'); }
  };
})
