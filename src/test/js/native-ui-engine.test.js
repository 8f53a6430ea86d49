// The page runtime in jsdom, with the native side played by answers to its requests.
const { test } = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const source = fs.readFileSync(path.join(__dirname, '../../main/assets/native-ui-engine.js'), 'utf8');
const part = { ids: ['view'], url: 'file:///cache/native-ui-engine/a-0.png', x: 0, y: 100, width: 300, height: 120 };

function page(overrides, answers = {}) {
  const dom = new JSDOM('<div id="slot" style="top:100px;width:300px;height:120px"></div>',
    { runScripts: 'outside-only', pretendToBeVisual: true });
  const { window } = dom;
  // jsdom lays nothing out: an element's frame is read from its style, an absolute one's from its parent's too.
  window.HTMLElement.prototype.getBoundingClientRect = function () {
    const value = (name) => parseFloat(this.style[name]) || 0;
    const parent = this.style.position === 'absolute' ? this.parentElement.getBoundingClientRect() : { left: 0, top: 0 };
    return { left: parent.left + value('left'), top: parent.top + value('top'), width: value('width'), height: value('height') };
  };
  const sent = [];
  const replies = { connect: [{ destination: 'native' }], prepare: [{ token: 't1', parts: [part] }], cover: [{ shown: true }],
    restore: [{ shown: true }], ...answers };
  window.nativeUIEngine = {
    postMessage(text) {
      const { key, request } = JSON.parse(text);
      sent.push(request);
      const [value, error] = replies[request.action] ?? [{}];
      setTimeout(() => window.WebViewNativeUIEngineRuntime.receive(key.split(':')[0], key, value, error ?? null));
    },
  };
  window.eval(`if (!globalThis.WebViewNativeUIEngineRuntime) { ${source} }`);
  const configuration = {
    runtime: 'cordova', id: 'nativeUI1', plugin: 'Game', projectionSelector: '#slot', captureDelayMs: 0,
    receiveListeners: { update: ['changed'], projection: { native: ['docked'], web: ['floating'], none: ['closed'] }, match: {} },
    failedFallback: 'web', captureMode: 'composited', ...overrides,
  };
  const runtime = window.WebViewNativeUIEngineRuntime;
  return { window, sent, runtime, started: runtime.start(configuration), actions: () => sent.map((r) => r.action) };
}

// Waits until the page has sent nothing for a while.
async function settled(sent) {
  for (let count = -1; count !== sent.length;) {
    count = sent.length;
    await new Promise((resolve) => setTimeout(resolve, 80));
  }
}

test('goes to the page copy and back to native, with values written to the element', async () => {
  const { window, sent, runtime, started, actions } = page(
    { values: { score: { property: 'title' } } }, { values: [{ values: { score: '12' } }] });
  await started;
  const slot = window.document.getElementById('slot');
  assert.deepStrictEqual(actions(), ['connect', 'values']);
  assert.strictEqual(slot.title, '12');

  runtime.notify('nativeUI1', 'floating', {});
  await settled(sent);
  assert.deepStrictEqual(actions().slice(2), ['destination', 'prepare', 'prepared', 'cover', 'painted']);
  assert.deepStrictEqual(sent[3], { action: 'prepare', ids: ['view'], revision: 0, viewportWidth: window.innerWidth });
  assert.deepStrictEqual(sent[5].parts, [{ ids: ['view'], x: 0, y: 100, width: 300, height: 120 }]);
  const image = slot.querySelector('img');
  assert.strictEqual(image.src, part.url);
  assert.strictEqual(image.style.visibility, '');

  runtime.notify('nativeUI1', 'docked', {});
  await settled(sent);
  assert.deepStrictEqual(actions().slice(7), ['destination', 'restore', 'resume', 'restored', 'release']);
  assert.strictEqual(sent[8].token, 't1');
  assert.strictEqual(slot.querySelector('img'), null);
});

test('a failed capture hides native under the web fallback and leaves it under the native one', async () => {
  for (const failedFallback of ['web', 'native']) {
    const { sent, runtime, started, actions } = page({ failedFallback }, { prepare: [{}] });
    await started;
    runtime.notify('nativeUI1', 'floating', {});
    await settled(sent);
    const hidden = failedFallback === 'web' ? ['visibility'] : [];
    assert.deepStrictEqual(actions(), ['connect', 'destination', 'prepare', ...hidden]);
    if (hidden.length) assert.strictEqual(sent[3].visible, false);
    runtime.notify('nativeUI1', 'docked', {});
    await settled(sent);
    assert.deepStrictEqual(actions().slice(3 + hidden.length), ['destination', ...hidden]);
  }
});

test('routes plug-in events through Capacitor only when match holds', async () => {
  const listeners = {};
  const { window, sent, started, actions } = page({ runtime: 'capacitor', receiveListeners: {
    update: [], projection: { native: [], web: ['floating'], none: ['closed'] }, match: { seat: 2, room: null } } });
  window.Capacitor = {
    Plugins: { Game: { addListener: (name, listener) => { listeners[name] = listener; return { remove() {} }; } } },
    convertFileSrc: (url) => url.replace('file://', 'https://localhost/_capacitor_file_'),
  };
  await started;
  listeners.floating({ seat: 1 });
  listeners.floating({ seat: 2, room: 'a' });
  await settled(sent);
  assert.deepStrictEqual(actions(), ['connect']);
  listeners.closed({ seat: 2 });
  await settled(sent);
  assert.deepStrictEqual(actions(), ['connect', 'destination', 'visibility']);
  assert.deepStrictEqual(sent[1], { action: 'destination', destination: 'none' });
  listeners.floating({ seat: 2 });
  await settled(sent);
  assert.deepStrictEqual(actions().slice(3), ['destination', 'visibility', 'prepare', 'prepared', 'cover', 'painted']);
  assert.strictEqual(window.document.querySelector('img').src, 'https://localhost/_capacitor_file_/cache/native-ui-engine/a-0.png');
});

test('hide answers true only for a projection it hid, and show brings native back', async () => {
  const { sent, runtime, started, actions } = page();
  await started;
  assert.strictEqual(runtime.hide('nativeUI2'), false);
  assert.strictEqual(runtime.hide('nativeUI1'), true);
  runtime.show('nativeUI1');
  await settled(sent);
  assert.deepStrictEqual(actions(), ['connect', 'visibility']);
  assert.strictEqual(sent[1].visible, true);
  runtime.stop('nativeUI1');
  assert.strictEqual(runtime.hide('nativeUI1'), false);
});

test('keeps a hidden copy ready for a drag, shows it when precovered and hands the placement back', async () => {
  const { window, sent, runtime, started, actions } = page({ captureMode: 'view', placementHandoff: true, nativeDragHandoff: true });
  await started;
  await settled(sent);
  assert.deepStrictEqual(actions(), ['connect', 'prepare', 'prepared']);
  const image = window.document.querySelector('img');
  assert.strictEqual(image.style.visibility, 'hidden');
  runtime.receive('nativeUI1', null, { active: true }, null);
  assert.deepStrictEqual(sent[3].gesture.viewport, { x: 0, y: 0, width: window.innerWidth, height: window.innerHeight });
  runtime.receive('nativeUI1', null, { active: true, precovered: 't1' }, null);
  assert.strictEqual(image.style.visibility, '');
  runtime.receive('nativeUI1', null, { active: false }, null);
  await settled(sent);
  assert.deepStrictEqual(actions().slice(3), ['track', 'restore', 'resume', 'release', 'prepare', 'prepared']);
  assert.deepStrictEqual(sent[4].placement, { x: 0, y: 100, width: 300, height: 120 });
  assert.strictEqual(sent[4].token, 't1');
});
