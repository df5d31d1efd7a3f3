import { injectGlobalCss } from 'Frontend/generated/jar-resources/theme-util.js';

import { css, unsafeCSS, registerStyles } from '@vaadin/vaadin-themable-mixin';
import $cssFromFile_3 from 'Frontend/generated/jar-resources/vaadinswingbridge/swing-bridge-loading.css?inline';
import '@vaadin/notification/src/vaadin-notification.js';
import 'Frontend/generated/jar-resources/flow-component-renderer.js';
import 'Frontend/generated/jar-resources/flow-component-directive.js';
import 'lit';
import '@vaadin/icons/vaadin-iconset.js';
import '@vaadin/icon/src/vaadin-icon.js';
import '@vaadin/tooltip/src/vaadin-tooltip.js';
import 'Frontend/generated/jar-resources/vaadinswingbridge/swing-bridge-batched-input.js';
import 'Frontend/generated/jar-resources/vaadinswingbridge/swing-bridge-focus.js';
import 'Frontend/generated/jar-resources/vaadinswingbridge/swing-bridge-frames.js';
import '@vaadin/dialog/src/vaadin-dialog.js';
import '@vaadin/upload/src/vaadin-upload.js';
import '@vaadin/button/src/vaadin-button.js';
import 'Frontend/generated/jar-resources/disableOnClickFunctions.js';
import 'Frontend/generated/jar-resources/vaadin-upload-manager-connector.ts';
import '@vaadin/upload/vaadin-upload-manager.js';
import '@vaadin/text-field/src/vaadin-text-field.js';
import 'Frontend/generated/jar-resources/vaadinswingbridge/swing-bridge-resize.js';
import 'Frontend/generated/jar-resources/vaadinswingbridge/swing-bridge-responsive.js';
import 'Frontend/generated/jar-resources/vaadinswingbridge/swing-bridge-expand-controls.js';
import 'Frontend/generated/jar-resources/vaadinswingbridge/swing-bridge-hidpi.js';
import '@vaadin/details/src/vaadin-details.js';
import '@vaadin/email-field/src/vaadin-email-field.js';
import '@vaadin/common-frontend/ConnectionIndicator.js';

injectGlobalCss($cssFromFile_3.toString(), 'CSSImport end', document);

const loadOnDemand = (key) => {
  const pending = [];
  if (key === 'b6543074030afce98ec07d3a559671c93278ede61a44b902fcf57db481ab3094') {
    pending.push(import('./chunks/chunk-f28538664dfb8940259e18f3afe3de7ebf1b7c8f3c15cae4a39caafd8751cc2d.js'));
  }
  return Promise.all(pending);
}

window.Vaadin = window.Vaadin || {};
window.Vaadin.Flow = window.Vaadin.Flow || {};
window.Vaadin.Flow.loadOnDemand = loadOnDemand;
window.Vaadin.Flow.resetFocus = () => {
 let ae=document.activeElement;
 while(ae&&ae.shadowRoot) ae = ae.shadowRoot.activeElement;
 return !ae || ae.blur() || ae.focus() || true;
}