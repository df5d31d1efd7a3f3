// Reports the size of a canvas container through el.$server.onResize(width, height, false, false),
// first when observed and then on every change. A responsive axis reports the container's size,
// the other axis the canvas's data-logical-width/height. el.$stopResponsiveObserver ends it; it
// also ends when the container leaves the page.
function initResponsiveObserver(el, { responsiveWidth, responsiveHeight }) {
  if (el.$stopResponsiveObserver) {
    el.$stopResponsiveObserver();
  }
  const logical = (axis) => {
    const canvas = el.querySelector('canvas');
    return canvas ? parseInt(canvas.getAttribute('data-logical-' + axis)) || 0 : 0;
  };
  const observer = new ResizeObserver(() => {
    if (!el.isConnected) {
      el.$stopResponsiveObserver();
      return;
    }
    const r = el.getBoundingClientRect();
    // A hidden container has no size to give.
    if (r.width && r.height) {
      el.$server.onResize(responsiveWidth ? Math.round(r.width) : logical('width'),
        responsiveHeight ? Math.round(r.height) : logical('height'), false, false);
    }
  });
  observer.observe(el);
  el.$stopResponsiveObserver = () => {
    observer.disconnect();
    delete el.$stopResponsiveObserver;
  };
}

window.VaadinSwingBridge = window.VaadinSwingBridge || {};
window.VaadinSwingBridge.initResponsiveObserver = initResponsiveObserver;
