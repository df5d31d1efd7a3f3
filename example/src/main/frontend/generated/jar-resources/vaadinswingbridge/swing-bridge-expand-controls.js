// Expand buttons on a canvas container: one per axis that is expand-eligible
// (data-expand-eligible-X="true") and fixed (data-responsive-X="false"). A click calls
// el.$server.onExpandAxis(expandWidth, expandHeight). The buttons follow the attributes;
// el.$stopExpandControls removes them.
function initExpandControls(el, options) {
  if (el.$stopExpandControls) {
    el.$stopExpandControls();
  }
  const buttons = {};
  const update = () => {
    for (const axis of ['width', 'height']) {
      const show = el.getAttribute('data-expand-eligible-' + axis) === 'true'
        && el.getAttribute('data-responsive-' + axis) === 'false';
      if (show && !buttons[axis]) {
        const button = document.createElement('button');
        button.textContent = axis === 'width' ? '\u2194' : '\u2195';
        button.title = 'Expand ' + axis;
        button.style.cssText = 'position:absolute;z-index:2;'
          + (axis === 'width' ? 'right:0;top:50%' : 'bottom:0;left:50%');
        button.addEventListener('click', () => el.$server.onExpandAxis(axis === 'width', axis === 'height'));
        el.appendChild(button);
        buttons[axis] = button;
      } else if (!show && buttons[axis]) {
        buttons[axis].remove();
        delete buttons[axis];
      }
    }
  };
  const observer = new MutationObserver(update);
  observer.observe(el, { attributeFilter: ['data-responsive-width', 'data-responsive-height',
    'data-expand-eligible-width', 'data-expand-eligible-height'] });
  update();
  el.$stopExpandControls = () => {
    observer.disconnect();
    Object.values(buttons).forEach((button) => button.remove());
    delete el.$stopExpandControls;
  };
}

window.VaadinSwingBridge = window.VaadinSwingBridge || {};
window.VaadinSwingBridge.initExpandControls = initExpandControls;
