// Mouse and wheel input of a SwingBridgeCanvas, sent in batches to el.$server.onBatchedPointerInput.
// Row: [type (0 move, 1 down, 2 up, 3 wheel), clientX, clientY, offsetX, offsetY, button, detail,
// deltaY, alt, ctrl, meta, shift, deltaMode, timeStamp], all integers. Moves wait up to flushMs;
// presses, releases and wheel turns go at once. Keys, context menu and leave are Flow listeners on
// the canvas: the batch is flushed before them so the server sees the events in order.
function initMouseBatchedEvents(el, { flushMs }) {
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
  const add = (type, e, deltaY = 0) => {
    // Offsets from the canvas box, also while a drag is outside the canvas.
    const r = el.getBoundingClientRect();
    pending.push([type, Math.round(e.clientX), Math.round(e.clientY), Math.round(e.clientX - r.left),
      Math.round(e.clientY - r.top), e.button, e.detail, deltaY, +e.altKey, +e.ctrlKey, +e.metaKey,
      +e.shiftKey, e.deltaMode || 0, Math.round(e.timeStamp)]);
    if (!timer) {
      timer = setTimeout(flush, flushMs);
    }
  };

  // While a button is held, moves and the release are taken from the whole window.
  let dragging = false;
  const dragMove = (e) => add(0, e);
  const dragUp = (e) => {
    add(2, e);
    flush();
    if (e.buttons === 0) {
      dragging = false;
      window.removeEventListener('mousemove', dragMove, true);
      window.removeEventListener('mouseup', dragUp, true);
    }
  };

  el.addEventListener('mousedown', (e) => {
    add(1, e);
    flush();
    if (!dragging) {
      dragging = true;
      window.addEventListener('mousemove', dragMove, true);
      window.addEventListener('mouseup', dragUp, true);
    }
  });
  el.addEventListener('mousemove', (e) => {
    if (!dragging) {
      add(0, e);
    }
  });
  el.addEventListener('wheel', (e) => {
    // Small deltas add up to whole ones; a zero delta would be dropped by the server.
    wheelDeltaY += e.deltaY;
    const deltaY = Math.trunc(wheelDeltaY);
    if (deltaY) {
      wheelDeltaY -= deltaY;
      add(3, e, deltaY);
      flush();
    }
  });
  // Capture listeners on the target run before the Flow listeners.
  for (const type of ['keydown', 'contextmenu', 'mouseleave']) {
    el.addEventListener(type, flush, true);
  }
}

window.VaadinSwingBridge = window.VaadinSwingBridge || {};
window.VaadinSwingBridge.initMouseBatchedEvents = initMouseBatchedEvents;
