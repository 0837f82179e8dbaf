(function () {
  'use strict';

  var errorBox = document.getElementById('login-error');

  // Answers are JSON; a plain-text one (such as a server error) is kept as text.
  function parseBody(text) {
    if (!text) return null;
    try { return JSON.parse(text); } catch (e) { return text; }
  }

  function showError(message) {
    errorBox.textContent = message;
    errorBox.hidden = false;
  }

  async function login(body, button) {
    errorBox.hidden = true;
    button.disabled = true;
    try {
      var res = await fetch('/auth/login', {
        method: 'POST',
        headers: { 'Content-Type': 'application/json' },
        body: JSON.stringify(body)
      });
      var data = parseBody(await res.text());
      if (res.ok && data && typeof data === 'object' && data.success && data.session_token) {
        localStorage.setItem('zaldaren.token', data.session_token);
        localStorage.setItem('zaldaren.user', JSON.stringify({
          username: data.username, is_admin: !!data.is_admin, expires_at: data.expires_at
        }));
        location.href = '/';
        return;
      }
      var msg = data && typeof data === 'object' ? (data.message || data.error) : data;
      showError(msg ? String(msg) : 'Login failed (HTTP ' + res.status + ')');
    } catch (e) {
      showError('Could not reach the server: ' + e.message);
    } finally {
      button.disabled = false;
    }
  }

  function bind(formId, buildBody) {
    var form = document.getElementById(formId);
    form.addEventListener('submit', function (ev) {
      ev.preventDefault();
      login(buildBody(form.elements), form.querySelector('button'));
    });
  }

  bind('form-code', function (f) {
    return { type: 'access_code', code: f.code.value.trim().toUpperCase() };
  });
  bind('form-admin', function (f) {
    return { type: 'admin', username: f.username.value.trim(), password: f.password.value };
  });
  bind('form-credentials', function (f) {
    return { type: 'credentials', username: f.username.value.trim(), password: f.password.value };
  });
})();
