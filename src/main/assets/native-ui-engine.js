// The page half of io.github.miretia.engine. Each projection moves the element that its
// projectionSelector matches between "native" (the native view shows over the page), "web" (a
// snapshot of the native view shows inside the element) and "none". NativeUIProjection evaluates
// this file once per page, then calls start with each projection's configuration.
globalThis.WebViewNativeUIEngineRuntime = (() => {
  // One value per page load: a new one makes native drop the old page's tokens.
  const documentID = Math.random().toString(36).slice(2) + Date.now().toString(36);
  const projections = new Map();
  const pending = new Map();
  let sequence = 0;

  const delay = (ms) => new Promise((resolve) => setTimeout(resolve, ms));
  const nextFrame = () => new Promise((resolve) => requestAnimationFrame(() => resolve()));
  const loaded = () => document.readyState === 'loading'
    ? new Promise((resolve) => document.addEventListener('DOMContentLoaded', resolve, { once: true }))
    : Promise.resolve();
  const frameOf = (element) => {
    const { left, top, width, height } = element.getBoundingClientRect();
    return { x: left, y: top, width, height };
  };

  function request(p, action, fields = {}) {
    const key = `${p.config.id}:${documentID}:${++sequence}`;
    return new Promise((resolve, reject) => {
      pending.set(key, { resolve, reject });
      globalThis.nativeUIEngine.postMessage(JSON.stringify({ key, request: { action, ...fields } }));
    });
  }

  // Runs the projection's transitions one after another; a failed one is logged and the next runs.
  function enqueue(p, task) {
    p.queue = p.queue.then(() => (p.stopped ? undefined : task())).catch(console.error);
    return p.queue;
  }

  // The element's frame goes with the token that covers the native view, for placement handoff.
  function placed(p, fields) {
    return p.config.placementHandoff && p.cover ? { ...fields, token: p.cover, placement: frameOf(p.element) } : fields;
  }

  function parts(p) {
    return { parts: p.images.map(({ ids, image }) => ({ ids, ...frameOf(image) })), viewportWidth: innerWidth };
  }

  async function showImages(p, capture, hidden = false) {
    clearImages(p);
    const element = p.element;
    const box = element.getBoundingClientRect();
    if (getComputedStyle(element).position === 'static') element.style.position = 'relative';
    p.images = capture.parts.map((part) => {
      const image = document.createElement('img');
      image.src = p.config.runtime === 'capacitor' ? globalThis.Capacitor.convertFileSrc(part.url) : part.url;
      image.style.cssText = `position:absolute;left:${part.x - box.left}px;top:${part.y - box.top}px;`
        + `width:${part.width}px;height:${part.height}px;pointer-events:none;${hidden ? 'visibility:hidden' : ''}`;
      element.append(image);
      return { ids: part.ids, image };
    });
    await Promise.all(p.images.map(({ image }) => image.decode?.().catch(() => {})));
  }

  function clearImages(p) {
    p.images.forEach(({ image }) => image.remove());
    p.images = [];
  }

  async function capture(p, hidden) {
    await delay(p.config.captureDelayMs);
    const result = await request(p, 'prepare', { ids: ['view'], revision: p.revision, viewportWidth: innerWidth });
    if (!result.token) return null;
    await showImages(p, result, hidden);
    await request(p, 'prepared', { token: result.token });
    return result.token;
  }

  // A drag-started cover answers requiresPlacement, and the release is sent again with one.
  async function release(p, token, withPlacement) {
    const fields = withPlacement ? placed(p, { token }) : { token };
    const result = await request(p, 'release', fields);
    if (result.requiresPlacement) await request(p, 'release', { ...fields, placement: frameOf(p.element) });
  }

  async function dropReady(p) {
    const token = p.ready;
    p.ready = null;
    if (token) { clearImages(p); await release(p, token, false); }
  }

  // With nativeDragHandoff a hidden copy stays ready while native shows, so that a drag can cover.
  async function prepareReady(p) {
    await dropReady(p);
    if (!p.config.nativeDragHandoff || p.state !== 'native' || p.suspended) return;
    p.ready = await capture(p, true);
  }

  async function fallback(p) {
    clearImages(p);
    if (p.config.failedFallback !== 'web') return;
    await request(p, 'visibility', { visible: false });
    p.hidden = true;
  }

  async function toWeb(p) {
    await dropReady(p);
    const token = await capture(p, false);
    if (!token) return fallback(p);
    const { shown } = await request(p, 'cover', { token, ...parts(p) });
    if (shown) p.cover = token;
    try {
      if (!shown) throw new Error('Native UI was not covered');
      if (p.config.captureMode !== 'view') { await nextFrame(); await request(p, 'painted', { token }); }
    } catch (error) {
      await release(p, token, true);
      p.cover = null;
      return fallback(p);
    }
  }

  async function toNative(p) {
    const token = p.cover;
    if (!token) return;
    try {
      const { shown } = await request(p, 'restore', placed(p, { token, ...parts(p) }));
      if (shown) await request(p, 'resume');
      clearImages(p);
      if (shown && p.config.captureMode !== 'view') { await nextFrame(); await request(p, 'restored', { token }); }
    } finally {
      clearImages(p);
      await release(p, token, true);
      p.cover = null;
    }
  }

  async function apply(p) {
    const target = p.destination;
    if (p.suspended || !p.element) return;
    if (target === 'none' && p.state !== 'none') {
      await dropReady(p);
      await request(p, 'visibility', { visible: false });
      p.hidden = true;
      const token = p.cover;
      clearImages(p);
      p.cover = null;
      if (token) await release(p, token, false);
    } else if (target !== p.state) {
      if (p.hidden) { await request(p, 'visibility', placed(p, { visible: true })); p.hidden = false; }
      if (target === 'web') await toWeb(p); else await toNative(p);
    }
    p.state = target;
    if (!p.ready) await prepareReady(p);
  }

  async function readValues(p) {
    if (!p.config.values || !p.element) return;
    const { values } = await request(p, 'values');
    for (const [name, binding] of Object.entries(p.config.values)) {
      if (name in values) p.element[binding.property ?? name] = values[name];
    }
  }

  function route(p, name, data) {
    const { update, projection, match } = p.config.receiveListeners;
    if (!Object.entries(match).every(([path, expected]) => (data?.[path] ?? null) === expected)) return;
    const routes = ['native', 'web', 'none'].filter((destination) => projection[destination].includes(name));
    if (routes.length === 1) {
      p.destination = routes[0];
      enqueue(p, () => request(p, 'destination', { destination: routes[0] }));
    }
    if (update.includes(name)) {
      p.revision += 1;
      enqueue(p, () => readValues(p));
      // A new revision while the copy shows takes a new capture.
      if (p.state === 'web') enqueue(p, async () => { p.state = 'native'; await toNative(p); });
      else enqueue(p, () => prepareReady(p));
    }
    enqueue(p, () => apply(p));
  }

  // A touch on the window: track the scroll gesture, show a precovered copy, and hand the native
  // view back its placement once the touch ends.
  function interaction(p, { active, precovered }) {
    if (precovered && precovered === p.ready) {
      p.images.forEach(({ image }) => { image.style.visibility = ''; });
      p.cover = precovered;
      p.ready = null;
      p.precovered = true;
    } else if (active && p.config.nativeDragHandoff && p.state === 'native') {
      const root = document.scrollingElement ?? document.documentElement;
      request(p, 'track', {
        viewportWidth: innerWidth,
        gesture: {
          viewport: { x: 0, y: 0, width: innerWidth, height: innerHeight },
          offsetX: scrollX, offsetY: scrollY,
          rangeX: root.scrollWidth - innerWidth, rangeY: root.scrollHeight - innerHeight,
        },
      }).catch(console.error);
    } else if (!active && p.precovered) {
      p.precovered = false;
      enqueue(p, async () => { await nextFrame(); await toNative(p); await prepareReady(p); });
    }
  }

  addEventListener('resize', () => {
    for (const p of projections.values()) {
      enqueue(p, async () => {
        await request(p, 'reset', placed(p, {}));
        clearImages(p);
        p.cover = p.ready = null;
        p.state = p.hidden ? 'none' : 'native';
        await apply(p);
        await prepareReady(p);
      });
    }
  });

  return {
    start(configuration) {
      const p = {
        config: configuration, element: null, destination: 'native', state: 'native', revision: 0,
        images: [], cover: null, ready: null, hidden: false, suspended: false, stopped: false,
        precovered: false, listeners: [], queue: Promise.resolve(),
      };
      projections.set(configuration.id, p);
      return loaded().then(async () => {
        p.element = document.querySelector(configuration.projectionSelector);
        if (configuration.runtime === 'capacitor') {
          const { update, projection } = configuration.receiveListeners;
          const plugin = globalThis.Capacitor.Plugins[configuration.plugin];
          for (const name of new Set([...update, ...projection.native, ...projection.web, ...projection.none])) {
            p.listeners.push(plugin.addListener(name, (data) => route(p, name, data)));
          }
        }
        const { destination } = await request(p, 'connect');
        p.destination = destination;
        await readValues(p).catch(console.error);
        await enqueue(p, () => apply(p));
      });
    },

    receive(id, key, value, error) {
      if (key === null) {
        const p = projections.get(id);
        if (p && !p.stopped) interaction(p, value);
        return;
      }
      const entry = pending.get(key);
      if (!entry) return;
      pending.delete(key);
      if (error !== null && error !== undefined) entry.reject(new Error(error));
      else entry.resolve(value);
    },

    notify(id, eventName, data) {
      const p = projections.get(id);
      if (p && !p.stopped) route(p, eventName, data);
    },

    // Native has already hidden its views and dropped its copies; the page drops its own.
    hide(id) {
      const p = projections.get(id);
      if (!p || p.stopped) return false;
      p.suspended = true;
      p.hidden = true;
      p.state = 'none';
      const tokens = [p.cover, p.ready].filter(Boolean);
      clearImages(p);
      p.cover = p.ready = null;
      tokens.forEach((token) => request(p, 'release', { token }).catch(console.error));
      return true;
    },

    show(id) {
      const p = projections.get(id);
      if (!p || p.stopped) return;
      p.suspended = false;
      p.destination = 'native';
      enqueue(p, () => apply(p));
    },

    stop(id) {
      const p = projections.get(id);
      if (!p) return;
      p.stopped = true;
      clearImages(p);
      p.listeners.forEach((listener) => Promise.resolve(listener).then((handle) => handle?.remove?.()));
      projections.delete(id);
    },
  };
})();
