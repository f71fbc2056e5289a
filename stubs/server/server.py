#!/usr/bin/env python3
"""Stand-in for the app's server (https://app-server.example can't be had here).

A small working server with its data in memory: sign-in by a code (printed here instead of
mailed), consents, rooms with members and their newest positions, room chat, push tokens and the
admin's user list. JSON in and out; errors are {"error": "..."} with a 4xx status (an unknown
path is a bare 404, and GET / a plain-text page).

    python3 stubs/server/server.py --port 8080 [--admin EMAIL] [--test-clock]

Point the app at it with the Java system property tortavan.server=http://127.0.0.1:8080.
--test-clock adds POST /debug/clock {"advance_ms": N}, which moves the server's clock forward.
"""
import argparse
import json
import random
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.Lock()
USERS = {}      # uid -> user
CODES = {}      # email -> (code, terms_version, pd_version)
TOKENS = {}     # token -> uid
ROOMS = {}      # id -> {id, code, name, owner, is_public, members: set(uid), messages: []}
POSITIONS = {}  # uid -> newest position
SEEN = {}       # uid -> server time of the user's newest request
CLOCK = {"offset": 0}
ADMINS = set()


def now_ms():
    return int(time.time() * 1000) + CLOCK["offset"]


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def public_user(u):
    return {k: u[k] for k in ("uid", "email", "nick", "role", "terms_version", "pd_version")}


def room_view(room, uid):
    return {"id": room["id"], "code": room["code"], "name": room["name"],
            "is_owner": room["owner"] == uid, "is_public": room["is_public"]}


def member_room(uid, room_id):
    room = ROOMS.get(room_id)
    if room is None or uid not in room["members"]:
        raise ApiError(404, "Комната не найдена")
    return room


def handle(method, path, body, uid, test_clock):
    if method == "POST" and path == "/auth/request-code":
        email = str(body.get("email", "")).strip().lower()
        if not re.match(r"^[^@\s]+@[^@\s]+$", email):
            raise ApiError(400, "Неверный адрес почты")
        code = "%06d" % random.randint(0, 999999)
        CODES[email] = (code, body.get("terms_version", ""), body.get("pd_version", ""))
        print("code for %s: %s" % (email, code), flush=True)
        return {}
    if method == "POST" and path == "/auth/verify":
        email = str(body.get("email", "")).strip().lower()
        sent = CODES.get(email)
        if sent is None or sent[0] != str(body.get("code", "")).strip():
            raise ApiError(400, "Неверный код")
        del CODES[email]
        user = next((u for u in USERS.values() if u["email"] == email), None)
        if user is None:
            user = {"uid": secrets.token_hex(6), "email": email, "nick": email.split("@")[0],
                    "role": "admin" if email in ADMINS else "user", "enabled": True,
                    "created": now_ms(), "fcm_token": ""}
            USERS[user["uid"]] = user
        user["terms_version"], user["pd_version"] = sent[1], sent[2]
        token = secrets.token_hex(16)
        TOKENS[token] = user["uid"]
        return {"token": token, "user": public_user(user)}
    if method == "POST" and path == "/debug/clock" and test_clock:
        CLOCK["offset"] += int(body.get("advance_ms", 0))
        return {"serverTime": now_ms()}

    if uid is None:
        raise ApiError(401, "Требуется вход")
    user = USERS[uid]
    SEEN[uid] = now_ms()  # any request of a signed-in user confirms the presence
    if method == "GET" and path == "/users/me":
        return public_user(user)
    if method == "PUT" and path == "/users/me/consents":
        user["terms_version"] = body.get("terms_version", "")
        user["pd_version"] = body.get("pd_version", "")
        return public_user(user)
    if method == "PUT" and path == "/users/me/fcm-token":
        user["fcm_token"] = str(body.get("token", ""))
        print("push token for %s: %s" % (user["email"], user["fcm_token"]), flush=True)
        return {}
    if method == "GET" and path == "/admin/users":
        if user["role"] != "admin":
            raise ApiError(403, "Только для администратора")
        return {"users": [{"uid": u["uid"], "email": u["email"], "nick": u["nick"], "role": u["role"],
                           "enabled": u["enabled"], "created": u["created"]} for u in USERS.values()]}
    if method == "POST" and path == "/rooms":
        name = str(body.get("name", "")).strip()
        if not name:
            raise ApiError(400, "Нужно название комнаты")
        room = {"id": secrets.token_hex(6), "code": "%06d" % random.randint(0, 999999), "name": name,
                "owner": uid, "is_public": bool(body.get("is_public", False)), "members": {uid}, "messages": []}
        ROOMS[room["id"]] = room
        return room_view(room, uid)
    if method == "POST" and path == "/rooms/join":
        room = next((r for r in ROOMS.values() if r["code"] == str(body.get("code", "")).strip()), None)
        if room is None:
            raise ApiError(404, "Комната не найдена")
        room["members"].add(uid)
        return room_view(room, uid)
    if method == "GET" and path == "/rooms":
        return {"rooms": [{"id": r["id"], "name": r["name"]} for r in ROOMS.values() if uid in r["members"]]}
    if method == "POST" and path == "/positions":
        batch = body.get("batch") or []
        if not isinstance(batch, list):
            raise ApiError(400, "Нужен список позиций")
        for p in batch:
            if not isinstance(p, dict) or "lat" not in p or "lon" not in p:
                raise ApiError(400, "Позиция без координат")
            old = POSITIONS.get(uid)
            if old is None or int(p.get("ts", 0)) >= int(old.get("ts", 0)):
                POSITIONS[uid] = p
        return {"stored": len(batch)}
    m = re.match(r"^/rooms/([0-9a-f]+)/(leave|members|messages)$", path)
    if m:
        room = member_room(uid, m.group(1))
        if m.group(2) == "leave" and method == "POST":
            room["members"].discard(uid)
            return {}
        if m.group(2) == "members" and method == "GET":
            members = []
            for mid in sorted(room["members"]):
                p = POSITIONS.get(mid) or {}
                members.append({"uid": mid, "nick": USERS[mid]["nick"], "sharing": mid in POSITIONS,
                                "positions_hidden": False, "lastPosTs": int(p.get("ts", 0)),
                                "lastSeenTs": SEEN.get(mid, 0), "lat": p.get("lat"), "lon": p.get("lon"),
                                "emoji": p.get("emoji", ""), "color": p.get("color", "")})
            return {"serverTime": now_ms(), "members": members}
        if m.group(2) == "messages" and method == "GET":
            return {"messages": room["messages"]}
        if m.group(2) == "messages" and method == "POST":
            text = str(body.get("text", "")).strip()
            if not text:
                raise ApiError(400, "Пустое сообщение")
            msg = {"id": secrets.token_hex(6), "uid": uid, "nick": user["nick"], "text": text, "ts": now_ms()}
            room["messages"].append(msg)
            return msg
    raise ApiError(404, "")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def _serve(self, method):
        if method == "GET" and self.path == "/":
            page = b"TortaVan app server stand-in\n"
            self.send_response(200)
            self.send_header("Content-Type", "text/plain")
            self.send_header("Content-Length", str(len(page)))
            self.end_headers()
            self.wfile.write(page)
            return
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        status, out = 200, {}
        try:
            try:
                body = json.loads(raw.decode("utf-8")) if raw else {}
            except ValueError:
                raise ApiError(400, "Тело запроса не JSON")
            if not isinstance(body, dict):
                raise ApiError(400, "Тело запроса не JSON-объект")
            auth = self.headers.get("Authorization", "")
            with LOCK:
                uid = TOKENS.get(auth[7:]) if auth.startswith("Bearer ") else None
                out = handle(method, self.path.split("?")[0], body, uid, self.server.test_clock)
        except ApiError as e:
            status, out = e.status, ({"error": str(e)} if str(e) else None)
        data = json.dumps(out, ensure_ascii=False).encode("utf-8") if out is not None else b""
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self._serve("GET")

    def do_POST(self):
        self._serve(self.headers.get("X-HTTP-Method-Override", "POST"))

    def do_PUT(self):
        self._serve("PUT")

    def do_DELETE(self):
        self._serve("DELETE")

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--admin", action="append", default=[])
    ap.add_argument("--test-clock", action="store_true")
    args = ap.parse_args()
    ADMINS.update(a.lower() for a in args.admin)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.test_clock = args.test_clock
    print("app server stand-in on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
