// Browser focus for a bridge canvas: initCanvasFocus(el, host, {}), called again when the canvas is
// revealed or the mode changes. The canvas's attributes are read at each call:
// data-sb-focus="claim" focuses it once it is visible; "restore" focuses it only if focus was on a
// canvas of the same data-sb-owner when that canvas was removed (a rebuild).
let lastOwner = null;

document.addEventListener('focusin', (e) => {
  const target = e.composedPath()[0];
  lastOwner = target instanceof Element ? target.getAttribute('data-sb-owner') : null;
}, true);
document.addEventListener('focusout', (e) => {
  const target = e.composedPath()[0];
  // Focus that left for nowhere while the element stays in the page is given up; a removed canvas
  // keeps its owner for the rebuilt one.
  if (!e.relatedTarget) {
    setTimeout(() => {
      if (target.isConnected && document.activeElement !== target) {
        lastOwner = null;
      }
    });
  }
}, true);

function initCanvasFocus(el, host, options) {
  if (el.$sbFocusObserver) {
    el.$sbFocusObserver.disconnect();
    el.$sbFocusObserver = null;
  }
  const mode = el.getAttribute('data-sb-focus');
  if (mode === 'restore') {
    if (lastOwner !== null && lastOwner === el.getAttribute('data-sb-owner')) {
      el.focus({ preventScroll: true });
    }
  } else if (mode === 'claim') {
    const observer = new IntersectionObserver(() => {
      if (el.getAttribute('data-sb-focus') === 'claim' && el.checkVisibility({ visibilityProperty: true })) {
        observer.disconnect();
        el.focus({ preventScroll: true });
      }
    });
    observer.observe(el);
    el.$sbFocusObserver = observer;
  }
}

window.VaadinSwingBridge = window.VaadinSwingBridge || {};
window.VaadinSwingBridge.initCanvasFocus = initCanvasFocus;
