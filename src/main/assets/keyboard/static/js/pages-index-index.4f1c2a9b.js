(function () {
  var typed = '';
  var candidates = [];
  var returnKeyType = 'default';
  var seq = 0;

  function send(message) {
    window.YanshuoKeyboardBridge.bridge(JSON.stringify(message));
  }

  // Replies come back through window[callback](payload).
  function call(message, handler) {
    var name = '__kbReply' + (++seq);
    window[name] = function (payload) {
      delete window[name];
      handler(payload);
    };
    message.callback = name;
    send(message);
  }

  function renderCandidates() {
    var row = document.getElementById('candidates');
    row.innerHTML = '';
    if (typed) {
      var label = document.createElement('span');
      label.className = 'typed';
      label.textContent = typed;
      row.appendChild(label);
    }
    candidates.forEach(function (candidate) {
      var button = document.createElement('button');
      button.textContent = candidate.word;
      button.onclick = function () { commit(candidate.word); };
      row.appendChild(button);
    });
  }

  function query() {
    var input = typed;
    if (!input) {
      candidates = [];
      renderCandidates();
      return;
    }
    call({ opt: 'kbCoreQuery', op: 'm1', input: input, maxResults: 20 }, function (payload) {
      if (input !== typed) return;
      candidates = (payload && payload.ok && payload.candidates) || [];
      renderCandidates();
    });
  }

  function commit(text) {
    send({ opt: 'insertText', txt: text });
    typed = '';
    candidates = [];
    renderCandidates();
  }

  function press(key) {
    if (key === 'del') {
      if (typed) {
        typed = typed.slice(0, -1);
        query();
      } else {
        send({ opt: 'deleteBackward', count: 1 });
      }
    } else if (key === 'space') {
      if (typed) commit(candidates.length ? candidates[0].word : typed);
      else send({ opt: 'insertText', txt: ' ' });
    } else if (key === 'enter') {
      if (typed) commit(typed);
      else send({ opt: 'sendEditorAction', action: returnKeyType });
    } else {
      typed += key;
      query();
    }
  }

  function addRow(keys) {
    var row = document.createElement('div');
    row.className = 'row';
    keys.forEach(function (key) {
      var button = document.createElement('button');
      button.textContent = key === 'del' ? '⌫' : key === 'enter' ? '⏎' : key === 'space' ? 'space' : key;
      if (key === 'del' || key === 'enter') button.className = 'fn';
      if (key === 'space') button.className = 'space';
      button.onclick = function () { press(key); };
      row.appendChild(button);
    });
    document.getElementById('keys').appendChild(row);
  }

  window.keyboardEvent = function (payload) {
    if (payload && payload.returnKeyType) returnKeyType = payload.returnKeyType;
  };

  addRow('qwertyuiop'.split(''));
  addRow('asdfghjkl'.split(''));
  addRow('zxcvbnm'.split('').concat(['del']));
  addRow(['space', 'enter']);
  if (window.__kbPendingEditorTraits) window.keyboardEvent(window.__kbPendingEditorTraits);
  renderCandidates();
  send({ opt: 'pageReady', loadId: new URLSearchParams(location.search).get('kb_load_id') || '' });
})();
