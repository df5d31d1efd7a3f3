// Input and size reporting for SwtBridge. VaadinSwtBridge.init(host) is called on every attach of
// the bridge element (host); it reports the host's size through host.$server.onResize(w, h) (the
// first report launches the application) and sends pointer, wheel and key events on the canvas in
// batches through host.$server.onInput(batch), which InputBatch parses.
//
// A batch has one event per line, fields separated by single spaces:
//   p kind x y button   pointer: kind 0 move, 1 down, 2 up; button 0 none, 1 left, 2 middle, 3 right
//   w x y lines         wheel: lines positive scrolls down
//   k kind key code     key: kind 1 down, 2 up; key and code through encodeURIComponent
// x and y are CSS pixels from the canvas's top left corner; the canvas is drawn at scale 1.
(function () {
  // Moves wait this long for company; presses, releases, wheel turns and keys go at once.
  const FLUSH_MS = 30;
  // A wheel line in pixels, for wheels that report pixels.
  const PIXELS_PER_LINE = 40;

  function init(host) {
    if (host.$swtBridgeStop) {
      // Called again on reattach: start over.
      host.$swtBridgeStop();
    }
    const canvas = host.querySelector('canvas');
    let queue = [];
    let timer = null;
    let wheelLines = 0;
    let lastSize = '';

    const send = () => {
      clearTimeout(timer);
      timer = null;
      if (queue.length) {
        const batch = queue.join('\n');
        queue = [];
        host.$server.onInput(batch);
      }
    };
    const push = (event, now) => {
      queue.push(event);
      if (now) {
        send();
      } else if (!timer) {
        timer = setTimeout(send, FLUSH_MS);
      }
    };
    const at = (e) => {
      const r = canvas.getBoundingClientRect();
      return Math.round(e.clientX - r.left) + ' ' + Math.round(e.clientY - r.top);
    };
    // DOM buttons 0 left, 1 middle, 2 right become 1, 2, 3.
    const button = (e) => (e.button >= 0 && e.button <= 2 ? e.button + 1 : 0);
    // The e.buttons bit of each DOM button.
    const BUTTON_BITS = [1, 4, 2];

    const down = (e) => {
      // Capture keeps moves and the release coming while a drag leaves the canvas. No
      // preventDefault: the press focuses the canvas, which keyboard input needs.
      canvas.setPointerCapture(e.pointerId);
      push('p 1 ' + at(e) + ' ' + button(e), true);
    };
    const up = (e) => push('p 2 ' + at(e) + ' ' + button(e), true);
    const move = (e) => {
      if (e.button >= 0 && e.button <= 2) {
        // Another button pressed or released while one is held comes as a move.
        const pressed = (e.buttons & BUTTON_BITS[e.button]) !== 0;
        push('p ' + (pressed ? 1 : 2) + ' ' + at(e) + ' ' + button(e), true);
        return;
      }
      const event = 'p 0 ' + at(e) + ' 0';
      // Only the latest of consecutive moves is worth sending.
      if (queue.length && queue[queue.length - 1].startsWith('p 0 ')) {
        queue[queue.length - 1] = event;
      } else {
        push(event, false);
      }
    };
    const wheel = (e) => {
      e.preventDefault();
      // Small pixel deltas add up until they make a whole line.
      wheelLines += e.deltaMode === 0 ? e.deltaY / PIXELS_PER_LINE
          : e.deltaMode === 1 ? e.deltaY : e.deltaY * 3;
      const lines = Math.trunc(wheelLines);
      if (lines !== 0) {
        wheelLines -= lines;
        push('w ' + at(e) + ' ' + lines, true);
      }
    };
    const key = (kind) => (e) => {
      // The application gets every key, Tab included, rather than the browser.
      e.preventDefault();
      push('k ' + kind + ' ' + encodeURIComponent(e.key) + ' ' + encodeURIComponent(e.code), true);
    };
    const keyDown = key(1);
    const keyUp = key(2);
    const contextMenu = (e) => e.preventDefault();

    const resize = new ResizeObserver(() => {
      const w = Math.round(host.clientWidth);
      const h = Math.round(host.clientHeight);
      const size = w + 'x' + h;
      // An element that left the page measures 0 x 0: nothing to report.
      if (w > 0 && h > 0 && size !== lastSize) {
        lastSize = size;
        host.$server.onResize(w, h);
      }
    });
    // Observing reports the current size too.
    resize.observe(host);

    canvas.addEventListener('pointerdown', down);
    canvas.addEventListener('pointermove', move);
    canvas.addEventListener('pointerup', up);
    canvas.addEventListener('wheel', wheel, { passive: false });
    canvas.addEventListener('keydown', keyDown);
    canvas.addEventListener('keyup', keyUp);
    canvas.addEventListener('contextmenu', contextMenu);

    host.$swtBridgeStop = () => {
      resize.disconnect();
      clearTimeout(timer);
      canvas.removeEventListener('pointerdown', down);
      canvas.removeEventListener('pointermove', move);
      canvas.removeEventListener('pointerup', up);
      canvas.removeEventListener('wheel', wheel);
      canvas.removeEventListener('keydown', keyDown);
      canvas.removeEventListener('keyup', keyUp);
      canvas.removeEventListener('contextmenu', contextMenu);
      host.$swtBridgeStop = null;
    };
  }

  window.VaadinSwtBridge = Object.assign(window.VaadinSwtBridge || {}, { init });
})();
