// Paints the frames Canvas.getContext().drawFrame sends: window.VaadinSwingBridge.drawFrame(el, seq,
// base64, x, y[, w, h]). The image is drawn at its natural size at (x, y), or into (x, y, w, h);
// coordinates are logical and multiplied by the canvas's data-scale. Frames are decoded as they
// arrive and painted in sequence order per canvas.
const frames = new WeakMap();

function decode(base64) {
  const bin = atob(base64);
  const bytes = new Uint8Array(bin.length);
  for (let i = 0; i < bin.length; i++) {
    bytes[i] = bin.charCodeAt(i);
  }
  return createImageBitmap(new Blob([bytes]));
}

function drawFrame(el, seq, base64, x, y, w, h) {
  let state = frames.get(el);
  if (!state) {
    state = { next: 1, painted: Promise.resolve() };
    frames.set(el, state);
    // The browser dropped the bitmap (GPU reset); the restored canvas is blank.
    el.addEventListener('contextrestored', () => el.$server.requestFullFrame());
    if (seq !== 1) {
      // A new element for a surface that has already sent frames (reattach, resync): it has none.
      el.$server.requestFullFrame();
    }
  } else if (seq !== state.next) {
    el.$server.reportFrameGap(state.next, seq);
  }
  state.next = seq + 1;
  const image = Promise.resolve(base64).then(decode);
  state.painted = state.painted.then(() => image).then((img) => {
    const scale = parseFloat(el.getAttribute('data-scale')) || 1;
    const ctx = el.getContext('2d');
    if (w === undefined) {
      ctx.drawImage(img, x * scale, y * scale);
    } else {
      ctx.drawImage(img, x * scale, y * scale, w * scale, h * scale);
    }
    img.close();
  }, () => el.$server.requestFullFrame());
}

window.VaadinSwingBridge = window.VaadinSwingBridge || {};
window.VaadinSwingBridge.drawFrame = drawFrame;
