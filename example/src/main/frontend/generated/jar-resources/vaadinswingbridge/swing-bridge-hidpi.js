// Reports devicePixelRatio changes (browser zoom, moving to another screen) through
// el.$server.onDevicePixelRatioChanged(ratio). el.$stopDprObserver ends it; it also ends when the
// element leaves the page.
function initDprObserver(el, options) {
  if (el.$stopDprObserver) {
    el.$stopDprObserver();
  }
  let query;
  const onChange = () => {
    if (!el.isConnected) {
      return;
    }
    el.$server.onDevicePixelRatioChanged(window.devicePixelRatio);
    watch();
  };
  // A query for the current ratio changes once, when the ratio does.
  const watch = () => {
    query = window.matchMedia(`(resolution: ${window.devicePixelRatio}dppx)`);
    query.addEventListener('change', onChange, { once: true });
  };
  watch();
  el.$stopDprObserver = () => {
    query.removeEventListener('change', onChange);
    delete el.$stopDprObserver;
  };
}

window.VaadinSwingBridge = window.VaadinSwingBridge || {};
window.VaadinSwingBridge.initDprObserver = initDprObserver;
