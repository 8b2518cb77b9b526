// Connects the page to the app's native side: what the page posts with window.postMessage goes
// to the app as {data}, and the {injectJs} the app sends runs in the page.
const port = browser.runtime.connectNative("grestBridge");
port.onMessage.addListener((message) => {
  if (message.injectJs) window.eval(message.injectJs);
});
window.addEventListener("message", (event) => {
  if (event.source === window) port.postMessage({ data: event.data });
});
