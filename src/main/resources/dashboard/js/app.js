(function () {
  'use strict';

  var token = localStorage.getItem('zaldaren.token');
  var user = {};
  try { user = JSON.parse(localStorage.getItem('zaldaren.user')) || {}; } catch (e) { user = {}; }
  var recentCache = [];

  function toLogin() {
    localStorage.removeItem('zaldaren.token');
    localStorage.removeItem('zaldaren.user');
    location.replace('/login');
  }
  if (!token || (user.expires_at && Date.now() > user.expires_at)) { toLogin(); return; }

  function $(id) { return document.getElementById(id); }

  // All DOM text goes through textContent; nothing is inserted as HTML.
  function el(tag, text, cls) {
    var e = document.createElement(tag);
    if (text !== undefined && text !== null) e.textContent = String(text);
    if (cls) e.className = cls;
    return e;
  }

  // Answers are JSON; a plain-text one (such as a server error) is kept as text.
  function parseBody(text) {
    if (!text) return null;
    try { return JSON.parse(text); } catch (e) { return text; }
  }

  async function api(method, path, body) {
    var opts = { method: method, headers: { 'Authorization': 'Bearer ' + token } };
    if (body !== undefined) {
      opts.headers['Content-Type'] = 'application/json';
      opts.body = JSON.stringify(body);
    }
    var res = await fetch(path, opts);
    var data = parseBody(await res.text());
    if (res.status === 401) { toLogin(); throw new Error('Session expired'); }
    if (!res.ok) {
      var msg = data && typeof data === 'object' ? (data.error || data.message) : data;
      throw new Error((msg ? String(msg) : 'Request failed') + ' (HTTP ' + res.status + ')');
    }
    return data;
  }

  function formatValue(key, v) {
    if (typeof v === 'number' && v > 1e12 && /(timestamp|_at|modified)$/.test(key || '')) {
      return new Date(v).toLocaleString();
    }
    return v;
  }

  function isPlainObject(v) { return v !== null && typeof v === 'object' && !Array.isArray(v); }

  // Generic JSON renderer: arrays of objects become tables, objects become key/value tables.
  function render(value, key) {
    if (value === null || value === undefined) return el('span', '—', 'muted');
    if (Array.isArray(value)) {
      if (value.length === 0) return el('span', '(none)', 'muted');
      if (value.every(isPlainObject)) {
        var cols = [];
        value.forEach(function (row) {
          Object.keys(row).forEach(function (k) { if (cols.indexOf(k) < 0) cols.push(k); });
        });
        var table = el('table'), head = table.insertRow();
        cols.forEach(function (c) { head.appendChild(el('th', c)); });
        value.forEach(function (row) {
          var tr = table.insertRow();
          cols.forEach(function (c) { tr.insertCell().appendChild(render(row[c], c)); });
        });
        return table;
      }
      var ul = el('ul');
      value.forEach(function (item) { ul.appendChild(el('li')).appendChild(render(item, key)); });
      return ul;
    }
    if (isPlainObject(value)) {
      var kv = el('table', null, 'kv');
      Object.keys(value).forEach(function (k) {
        var tr = kv.insertRow();
        tr.appendChild(el('th', k));
        tr.insertCell().appendChild(render(value[k], k));
      });
      return kv;
    }
    return el('span', formatValue(key, value), 'pre');
  }

  function show(target, node) { $(target).replaceChildren(node); }
  function showError(target, err) { show(target, el('p', err.message || String(err), 'error')); }

  async function load(target, method, path, body) {
    show(target, el('span', 'Loading…', 'muted'));
    try {
      var data = await api(method, path, body);
      show(target, data === null ? el('span', '(empty response)', 'muted') : render(data));
      return data;
    } catch (e) {
      showError(target, e);
      return null;
    }
  }

  function loadOverview() {
    load('stats', 'GET', '/api/stats');
    load('server', 'GET', '/api/server');
  }

  async function loadRecent(limit) {
    var data = await load('recent', 'GET', '/api/conversations/recent?limit=' + encodeURIComponent(limit));
    if (Array.isArray(data)) recentCache = data;
  }

  async function loadKBs() {
    var data = await load('kb', 'GET', '/api/kb/list');
    var select = $('kb-form').elements.id;
    select.replaceChildren();
    (Array.isArray(data) ? data : []).forEach(function (kb) {
      var opt = el('option', kb.name ? kb.name + ' (' + kb.id + ')' : kb.id);
      opt.value = kb.id;
      select.appendChild(opt);
    });
    $('kb-form').hidden = select.options.length === 0;
  }

  function loadConfig() {
    load('config', 'GET', '/api/config');
  }

  $('who').textContent = (user.username || 'Signed in') + (user.is_admin ? ' (admin)' : ' (player)');

  $('logout').addEventListener('click', async function () {
    try {
      await fetch('/auth/logout', { method: 'POST', headers: { 'Authorization': 'Bearer ' + token } });
    } catch (e) { /* leave anyway */ }
    toLogin();
  });

  $('overview-refresh').addEventListener('click', loadOverview);
  $('analytics-refresh').addEventListener('click', function () { load('analytics', 'GET', '/api/ai/analytics'); });
  $('kb-refresh').addEventListener('click', loadKBs);
  $('config-refresh').addEventListener('click', loadConfig);

  $('config-reload').addEventListener('click', async function () {
    var btn = this;
    btn.disabled = true;
    await load('config', 'POST', '/api/config/reload');
    btn.disabled = false;
  });

  $('recent-form').addEventListener('submit', function (ev) {
    ev.preventDefault();
    loadRecent(this.elements.limit.value || 20);
  });

  $('player-form').addEventListener('submit', function (ev) {
    ev.preventDefault();
    var input = this.elements.player.value.trim();
    var uuid = input;
    // The route matches player_uuid exactly; a name is looked up in the loaded recent conversations.
    if (!/^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$/i.test(input)) {
      var hit = recentCache.find(function (c) {
        return c.player_name && c.player_name.toLowerCase() === input.toLowerCase();
      });
      if (!hit) {
        show('player', el('p', 'Unknown name "' + input + '": enter the player UUID, or load recent conversations first.', 'error'));
        return;
      }
      uuid = hit.player_uuid;
    }
    load('player', 'GET', '/api/conversations/' + encodeURIComponent(uuid));
  });

  $('ai-form').addEventListener('submit', async function (ev) {
    ev.preventDefault();
    var f = this.elements, btn = this.querySelector('button');
    var body = { prompt: f.prompt.value };
    if (f.system_prompt.value.trim()) body.system_prompt = f.system_prompt.value;
    btn.disabled = true;
    await load('ai', 'POST', '/api/ai/test', body);
    btn.disabled = false;
  });

  $('kb-form').addEventListener('submit', function (ev) {
    ev.preventDefault();
    var id = this.elements.id.value;
    if (id) load('kb-files', 'GET', '/api/kb/' + encodeURIComponent(id) + '/files');
  });

  // Confirm the session and refresh the name/role shown; a 401 here goes back to login.
  api('GET', '/auth/validate').then(function (v) {
    if (v && typeof v === 'object' && v.username) {
      user.username = v.username;
      user.is_admin = !!v.is_admin;
      $('who').textContent = v.username + (v.is_admin ? ' (admin)' : ' (player)');
    }
  }).catch(function () { /* keep the stored name */ });

  $('kb-form').hidden = true;
  loadOverview();
  loadRecent(20);
  load('analytics', 'GET', '/api/ai/analytics');
  loadKBs();
  if (user.is_admin) loadConfig();
  else show('config', el('p', 'Configuration is available to the admin account only.', 'muted'));
})();
