/* Seitenseite von NativeFilesPlugin: window.lanriToFiles.save(blob, name) in Base64-Stücken über "euNativeFiles". */
(function (config) {
  var port = window.euNativeFiles;
  if (!port || window.lanriToFiles) return;
  // 196608 Bytes ergeben 262144 Base64-Zeichen, die Grenze eines Stücks.
  var STUECK = 196608;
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
  function senden(auftrag) {
    return new Promise(function (resolve, reject) {
      auftrag.id = String(++naechste);
      offen[auftrag.id] = { resolve: resolve, reject: reject };
      port.postMessage(JSON.stringify(auftrag));
    });
  }
  function base64(bytes) {
    var text = '';
    for (var i = 0; i < bytes.length; i += 8192) text += String.fromCharCode.apply(null, bytes.subarray(i, i + 8192));
    return btoa(text);
  }
  window.lanriToFiles = {
    save: async function (blob, name) {
      var token = await senden({ action: 'begin', name: name, size: blob.size, type: blob.type });
      try {
        for (var at = 0; at < blob.size; at += STUECK) {
          var bytes = new Uint8Array(await blob.slice(at, at + STUECK).arrayBuffer());
          await senden({ action: 'chunk', token: token, data: base64(bytes) });
        }
        return await senden({ action: 'finish', token: token });
      } catch (fehler) {
        senden({ action: 'cancel', token: token }).catch(function () {});
        throw fehler;
      }
    }
  };
})
