// Input of a JavaFXBridgeCanvas, sent in batches of integer rows to el.$server.onBatchedPointerInput.
// Types: 0 move, 1 down, 2 up, 3 wheel, 4 keydown, 5 keyup, 6 paste.
// Pointer row: [type, clientX, clientY, offsetX, offsetY, button, 0, deltaY, alt, ctrl, meta, shift,
// deltaMode]. Key row: [type, isMac, 0, 0, 0, 0, 0, 0, alt, ctrl, meta, shift, key length, key UTF-16
// units..., code length, code units...]. Paste row: [6, 0, ..., 0, text length at 12, text units...].
// Moves wait up to flushMs; everything else goes at once, after the moves before it.
const isMac = /Mac|iPhone|iPad/.test(navigator.platform);

function units(text) {
  const row = [text.length];
  for (let i = 0; i < text.length; i++) {
    row.push(text.charCodeAt(i));
  }
  return row;
}

function initInput(el, { flushMs }) {
  let pending = [];
  let timer = 0;
  let wheelDeltaY = 0;

  const flush = () => {
    clearTimeout(timer);
    timer = 0;
    if (pending.length) {
      el.$server.onBatchedPointerInput(pending);
      pending = [];
    }
  };
  const send = (row) => {
    pending.push(row);
    flush();
  };
  const pointer = (type, e, deltaY = 0) => {
    // Offsets from the canvas box, also while a drag is outside the canvas.
    const r = el.getBoundingClientRect();
    return [type, Math.round(e.clientX), Math.round(e.clientY), Math.round(e.clientX - r.left),
      Math.round(e.clientY - r.top), e.button, 0, deltaY, +e.altKey, +e.ctrlKey, +e.metaKey, +e.shiftKey,
      e.deltaMode || 0];
  };
  const move = (e) => {
    pending.push(pointer(0, e));
    if (!timer) {
      timer = setTimeout(flush, flushMs);
    }
  };

  // While a button is held, moves and the release are taken from the whole window.
  let dragging = false;
  const dragUp = (e) => {
    send(pointer(2, e));
    if (e.buttons === 0) {
      dragging = false;
      window.removeEventListener('mousemove', move, true);
      window.removeEventListener('mouseup', dragUp, true);
    }
  };
  el.addEventListener('mousedown', (e) => {
    // No preventDefault: the press focuses the canvas, which brings the keys.
    send(pointer(1, e));
    if (!dragging) {
      dragging = true;
      window.addEventListener('mousemove', move, true);
      window.addEventListener('mouseup', dragUp, true);
    }
  });
  el.addEventListener('mousemove', (e) => {
    if (!dragging) {
      move(e);
    }
  });
  el.addEventListener('wheel', (e) => {
    // Small deltas add up to whole ones; a zero delta would be dropped by the server.
    wheelDeltaY += e.deltaY;
    const deltaY = Math.trunc(wheelDeltaY);
    if (deltaY) {
      wheelDeltaY -= deltaY;
      send(pointer(3, e, deltaY));
    }
  });
  // The application shows its own context menu on the right button.
  el.addEventListener('contextmenu', (e) => e.preventDefault());

  const key = (type, e) => {
    if ((e.ctrlKey || e.metaKey) && (e.key === 'v' || e.key === 'V')) {
      // Left to the browser, whose paste event brings the text (and the shortcut) to the server.
      return;
    }
    e.preventDefault();
    send([type, +isMac, 0, 0, 0, 0, 0, 0, +e.altKey, +e.ctrlKey, +e.metaKey, +e.shiftKey,
      ...units(e.key), ...units(e.code)]);
  };
  el.addEventListener('keydown', (e) => key(4, e));
  el.addEventListener('keyup', (e) => key(5, e));
  el.addEventListener('paste', (e) => {
    e.preventDefault();
    const text = e.clipboardData ? e.clipboardData.getData('text/plain') : '';
    send([6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, ...units(text)]);
  });
}

// Text the application copied.
function writeClipboard(text) {
  if (navigator.clipboard) {
    navigator.clipboard.writeText(text).catch(() => {});
  }
}

window.VaadinSwingBridgeJavaFX = window.VaadinSwingBridgeJavaFX || {};
window.VaadinSwingBridgeJavaFX.initInput = initInput;
window.VaadinSwingBridgeJavaFX.writeClipboard = writeClipboard;
