// Drag handles on the right edge, bottom edge and bottom-right corner of a canvas container. The
// container follows the pointer; on release its size goes to
// el.$server.onResize(width, height, widthDragged, heightDragged). el.$stopResizeHandles removes them.
function initResizeHandles(el, options) {
  if (el.$stopResizeHandles) {
    el.$stopResizeHandles();
  }
  const handles = [
    [true, false, 'top:0;right:-3px;width:6px;height:100%;cursor:ew-resize'],
    [false, true, 'left:0;bottom:-3px;width:100%;height:6px;cursor:ns-resize'],
    [true, true, 'right:-5px;bottom:-5px;width:12px;height:12px;cursor:nwse-resize'],
  ].map(([widthDragged, heightDragged, css]) => {
    const handle = document.createElement('div');
    handle.style.cssText = 'position:absolute;z-index:1;' + css;
    handle.addEventListener('pointerdown', (down) => {
      down.preventDefault();
      handle.setPointerCapture(down.pointerId);
      const start = el.getBoundingClientRect();
      let width = Math.round(start.width);
      let height = Math.round(start.height);
      const move = (e) => {
        if (widthDragged) {
          width = Math.max(1, Math.round(start.width + e.clientX - down.clientX));
          el.style.width = width + 'px';
        }
        if (heightDragged) {
          height = Math.max(1, Math.round(start.height + e.clientY - down.clientY));
          el.style.height = height + 'px';
        }
      };
      const up = () => {
        handle.removeEventListener('pointermove', move);
        handle.removeEventListener('pointerup', up);
        el.$server.onResize(width, height, widthDragged, heightDragged);
      };
      handle.addEventListener('pointermove', move);
      handle.addEventListener('pointerup', up);
    });
    el.appendChild(handle);
    return handle;
  });
  el.$stopResizeHandles = () => {
    handles.forEach((handle) => handle.remove());
    delete el.$stopResizeHandles;
  };
}

window.VaadinSwingBridge = window.VaadinSwingBridge || {};
window.VaadinSwingBridge.initResizeHandles = initResizeHandles;
