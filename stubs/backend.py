#!/usr/bin/env python3
"""Stand-in for the app's REST backend, which cannot be had here. Not part of the app.

Serves every call of StickyNotesApi under /api/v1/ on 127.0.0.1, plain HTTP, data in memory,
Python's standard library only. It does the real work: accounts (register, login, guest, claim),
access tokens that expire after --token-ttl seconds and rotating refresh tokens, notes and chat
per user with sync cursors (changes and deletions after `since`), and AI settings per user.
The AI model behind the chat is itself a plain stand-in: with no API key saved the reply is an
error message, else a reply that says where it comes from and quotes the message.

usage: python3 stubs/backend.py [--port 8080] [--token-ttl 900]   (--port 0 picks a free port)
It prints the base URL to give the app (-Dstickynotes.baseUrl=...) once it listens.
"""
import argparse, json, re, secrets, threading, time, uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PREFIX = "/api/v1/"
lock = threading.Lock()
users = {}           # id -> {id, email, password, isGuest}
access = {}          # access token -> (user id, expiry epoch seconds)
refresh = {}         # refresh token -> user id
notes = {}           # user id -> {note id -> note}
chats = {}           # user id -> {message id -> message}
deleted = {}         # (kind, user id) -> [(id, ms)]
ai = {}              # user id -> {baseUrl, model, apiKey, updatedAt}
last_ms = 0
TOKEN_TTL = 900


class HttpError(Exception):
    def __init__(self, code, message):
        self.code, self.message = code, message


def tick():
    """A timestamp in ms, strictly after every one given before, so `> since` misses nothing."""
    global last_ms
    last_ms = max(int(time.time() * 1000), last_ms + 1)
    return last_ms


def iso(ms):
    return datetime.fromtimestamp(ms / 1000, timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.") + f"{ms % 1000:03d}Z"


def parse_ms(value):
    if not value:
        return None
    try:
        return int(datetime.fromisoformat(value.replace("Z", "+00:00")).timestamp() * 1000)
    except ValueError:
        raise HttpError(400, "Bad 'since' timestamp.")


def issue(user):
    token, rt = secrets.token_urlsafe(24), secrets.token_urlsafe(32)
    access[token] = (user["id"], time.time() + TOKEN_TTL)
    refresh[rt] = user["id"]
    return {"userId": user["id"], "email": user["email"], "accessToken": token, "refreshToken": rt,
            "expiresAt": iso(int((time.time() + TOKEN_TTL) * 1000)), "isGuest": user["isGuest"]}


def credentials(body):
    email, password = (body.get("email") or "").strip().lower(), body.get("password") or ""
    if not email or not password:
        raise HttpError(400, "Email and password are required.")
    return email, password


def email_taken(email):
    return any(u["email"] == email for u in users.values())


def changes(kind, store, uid, since):
    since_ms = parse_ms(since)
    items = [v for v in store.get(uid, {}).values() if since_ms is None or v["_ms"] > since_ms]
    gone = [i for i, ms in deleted.get((kind, uid), []) if since_ms is None or ms > since_ms]
    return {"serverTime": iso(tick()), "upserts": [public(v) for v in items], "deletedIds": gone}


def public(item):
    return {k: v for k, v in item.items() if not k.startswith("_")}


def remove(kind, store, uid, item_id):
    if item_id not in store.get(uid, {}):
        raise HttpError(404, "Not found.")
    del store[uid][item_id]
    deleted.setdefault((kind, uid), []).append((item_id, tick()))


def message(uid, role, content, is_error=False):
    ms = tick()
    msg = {"id": str(uuid.uuid4()), "role": role, "content": content, "isError": is_error,
           "createdAt": iso(ms), "updatedAt": iso(ms), "_ms": ms}
    chats.setdefault(uid, {})[msg["id"]] = msg
    return msg


def ai_view(uid):
    s = ai.get(uid, {})
    key = s.get("apiKey")
    masked = (key[:3] + "…" + key[-4:] if len(key) > 8 else "…" + key[-2:]) if key else None
    return {"baseUrl": s.get("baseUrl"), "model": s.get("model"), "hasApiKey": bool(key),
            "apiKeyMasked": masked, "updatedAt": s.get("updatedAt")}


def handle(method, path, query, body, auth_header):
    """Returns (status, json or None)."""
    def user_id():
        token = (auth_header or "").removeprefix("Bearer ")
        entry = access.get(token)
        if not entry or entry[1] < time.time():
            raise HttpError(401, "Your session has expired. Please sign in again.")
        return entry[0]

    if method == "POST" and path == "auth/register":
        email, password = credentials(body)
        if email_taken(email):
            raise HttpError(409, "That email is already registered.")
        user = {"id": str(uuid.uuid4()), "email": email, "password": password, "isGuest": False}
        users[user["id"]] = user
        return 200, issue(user)
    if method == "POST" and path == "auth/login":
        email, password = credentials(body)
        user = next((u for u in users.values() if u["email"] == email), None)
        if user is None or user["password"] != password:
            raise HttpError(401, "Wrong email or password.")
        return 200, issue(user)
    if method == "POST" and path == "auth/guest":
        user = {"id": str(uuid.uuid4()), "email": None, "password": None, "isGuest": True}
        users[user["id"]] = user
        return 200, issue(user)
    if method == "POST" and path == "auth/refresh":
        uid = refresh.pop(body.get("refreshToken") or "", None)
        if uid is None:
            raise HttpError(401, "Refresh token is invalid or revoked.")
        return 200, issue(users[uid])
    if method == "POST" and path == "auth/logout":
        refresh.pop(body.get("refreshToken") or "", None)
        return 204, None
    if method == "POST" and path == "auth/claim":
        user = users[user_id()]
        email, password = credentials(body)
        if not user["isGuest"]:
            raise HttpError(400, "This account is not a guest account.")
        if email_taken(email):
            raise HttpError(409, "That email is already registered.")
        user.update(email=email, password=password, isGuest=False)
        return 200, {"userId": user["id"], "email": email, "isGuest": False}

    uid = user_id()
    if method == "GET" and path == "notes/sync":
        return 200, changes("notes", notes, uid, query.get("since"))
    if method == "POST" and path == "notes":
        ms = tick()
        note = {"id": str(uuid.uuid4()), "text": body.get("text") or "", "color": body.get("color") or "Yellow",
                "positionX": None, "positionY": None, "width": None, "height": None,
                "createdAt": iso(ms), "updatedAt": iso(ms), "version": 1, "_ms": ms}
        notes.setdefault(uid, {})[note["id"]] = note
        return 201, public(note)
    m = re.fullmatch(r"notes/([^/]+)", path)
    if m and method == "PATCH":
        note = notes.get(uid, {}).get(m.group(1))
        if note is None:
            raise HttpError(404, "Note not found.")
        for field in ("text", "color"):
            if body.get(field) is not None:
                note[field] = body[field]
        ms = tick()
        note.update(version=note["version"] + 1, updatedAt=iso(ms), _ms=ms)
        return 200, public(note)
    if m and method == "DELETE":
        remove("notes", notes, uid, m.group(1))
        return 204, None
    if method == "GET" and path == "chat/sync":
        return 200, changes("chat", chats, uid, query.get("since"))
    if method == "POST" and path == "chat/messages":
        content = (body.get("content") or "").strip()
        if not content:
            raise HttpError(400, "A message needs some text.")
        user_msg = message(uid, "user", content)
        if ai_view(uid)["hasApiKey"]:
            reply = message(uid, "assistant", f'(reply from the backend stand-in) You said: "{content}"')
        else:
            reply = message(uid, "assistant", "No AI API key is saved. Add one in Settings.", is_error=True)
        return 200, {"userMessage": public(user_msg), "assistantMessage": public(reply)}
    if method == "DELETE" and path == "chat/messages":
        for msg_id in list(chats.get(uid, {})):
            remove("chat", chats, uid, msg_id)
        return 204, None
    m = re.fullmatch(r"chat/messages/([^/]+)", path)
    if m and method == "DELETE":
        remove("chat", chats, uid, m.group(1))
        return 204, None
    if path == "settings/ai" and method == "GET":
        return 200, ai_view(uid)
    if path == "settings/ai" and method == "PUT":
        s = ai.setdefault(uid, {})
        for field in ("baseUrl", "model", "apiKey"):
            if body.get(field) is not None:
                s[field] = body[field]
        s["updatedAt"] = iso(tick())
        return 200, ai_view(uid)
    if path == "settings/ai/key" and method == "DELETE":
        ai.setdefault(uid, {}).pop("apiKey", None)
        return 204, None
    raise HttpError(404, "No such endpoint.")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def serve(self):
        url = urlparse(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        try:
            if not url.path.startswith(PREFIX):
                raise HttpError(404, "No such endpoint.")
            raw = self.rfile.read(length) if length else b""
            body = json.loads(raw) if raw.strip() else {}
            query = {k: v[0] for k, v in parse_qs(url.query).items()}
            with lock:
                status, payload = handle(self.command, url.path[len(PREFIX):].rstrip("/"), query, body,
                                         self.headers.get("Authorization"))
        except HttpError as e:
            status, payload = e.code, {"error": e.message}
        except (ValueError, AttributeError):
            status, payload = 400, {"error": "Malformed request body."}
        data = json.dumps(payload).encode() if payload is not None else b""
        self.send_response(status)
        if payload is not None:
            self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = serve

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    ap = argparse.ArgumentParser(description="Stand-in for the sticky-notes backend")
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--token-ttl", type=int, default=900, help="access token lifetime in seconds")
    args = ap.parse_args()
    TOKEN_TTL = args.token_ttl
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"http://127.0.0.1:{server.server_port}{PREFIX}", flush=True)
    server.serve_forever()
