/* Löst die Rückkehr der Anmeldung ein: POST von Code, State und Verifier, dann zurück zum Start. */
(function (einloesung) {
  function start() { location.assign(einloesung.origin + einloesung.start); }
  fetch(einloesung.endpoint, {
    method: 'POST',
    credentials: 'include',
    headers: { 'Content-Type': 'application/json' },
    body: JSON.stringify({
      client: einloesung.client,
      code: einloesung.code,
      state: einloesung.state,
      verifier: einloesung.verifier
    })
  }).then(start, start);
})
