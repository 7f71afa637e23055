#!/usr/bin/env python3
"""Stand-in for Jarvice's backend servers: the subscription hosts (links-a..d.example) and the
pairing / update host (pairing-service.example), over HTTPS from the data files beside it.

Subscriptions come from DIR/subscriptions.json (token -> title, expiresAt, profiles); registered
devices and pairing codes live in memory; the release JSON is re-read on every request.
"""
import argparse
import json
import os
import re
import ssl
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

LINKS_HOSTS = {"links-a.example", "links-b.example", "links-c.example", "links-d.example"}
PAIRING_HOST = "pairing-service.example"
TOKEN_RE = re.compile(r"^[A-Za-z0-9_-]{8,128}$")
CODE_RE = re.compile(r"^[A-Za-z0-9]{4,32}$")

NOT_FOUND = "Не найдено"
SUBSCRIPTION_NOT_FOUND = "Подписка не найдена"
NOT_REGISTERED = "Устройство не зарегистрировано"


class State:
    def __init__(self, data_dir, release_file, pair_ttl):
        self.data_dir = data_dir
        self.release_file = release_file
        self.pair_ttl = pair_ttl
        with open(os.path.join(data_dir, "subscriptions.json"), encoding="utf-8") as f:
            self.subscriptions = json.load(f)
        self.devices = {}  # token -> set of hwids
        self.pairs = {}  # code -> {"created", "ttl", "url"}
        self.lock = threading.Lock()

    def pair_status(self, pair):
        if time.time() - pair["created"] >= pair["ttl"]:
            return "expired"
        return "ready" if pair["url"] else "pending"


class Handler(BaseHTTPRequestHandler):
    server_version = "JarviceStub/1"
    timeout = 30

    def handle(self):
        # The TLS handshake runs here, in the request's thread, so a client that connects and
        # leaves (a TCP ping) does not hold up the accept loop.
        try:
            self.request.do_handshake()
        except (ssl.SSLError, OSError):
            return
        super().handle()

    def log_request(self, code="-", size="-"):
        sys.stderr.write(f"{time.strftime('%H:%M:%S')} {self.headers.get('Host', '-')} "
                         f"{self.command} {self.path} {code}\n")

    def log_message(self, format, *args):
        sys.stderr.write(f"{time.strftime('%H:%M:%S')} {format % args}\n")

    @property
    def state(self):
        return self.server.state

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        parts = [unquote(p) for p in urlsplit(self.path).path.split("/") if p]
        if host in LINKS_HOSTS and len(parts) == 2:
            return self.subscription(method, parts[0], parts[1])
        if host == PAIRING_HOST:
            if method == "POST" and parts == ["api", "tv-pair", "create"]:
                return self.pair_create()
            if method == "GET" and len(parts) == 4 and parts[:3] == ["api", "tv-pair", "status"]:
                return self.pair_get(parts[3])
            if method == "POST" and parts == ["api", "tv-pair", "bind"]:
                return self.pair_bind()
            if method == "GET" and parts == ["api", "app", "update"]:
                return self.release()
            if method == "GET" and len(parts) == 2 and parts[0] == "downloads":
                return self.download(parts[1])
        self.send_json(404, {"error": NOT_FOUND})

    def subscription(self, method, token, action):
        sub = self.state.subscriptions.get(token) if TOKEN_RE.match(token) else None
        if sub is None:
            return self.send_json(404, {"error": SUBSCRIPTION_NOT_FOUND})
        if method == "POST" and action == "register":
            body = self.read_json()
            hwid = body.get("hwid") if isinstance(body, dict) else None
            if not isinstance(hwid, str) or not hwid:
                return self.send_json(400, {"error": "Некорректные данные устройства"})
            with self.state.lock:
                devices = self.state.devices.setdefault(token, set())
                devices.add(hwid)
                count = len(devices)
            return self.send_json(200, {"registered": True, "devices": count})
        if method == "GET" and action in ("profiles", "overview"):
            hwid = self.headers.get("X-HWID", "")
            with self.state.lock:
                devices = self.state.devices.get(token, set())
                registered = hwid in devices
                count = len(devices)
            if not registered:
                return self.send_json(403, {"error": NOT_REGISTERED})
            if action == "profiles":
                return self.send_json(200, sub.get("profiles", []))
            return self.send_json(200, {
                "title": sub.get("title", ""),
                "expiresAt": sub.get("expiresAt", ""),
                "devices": count,
            })
        self.send_json(404, {"error": NOT_FOUND})

    def pair_create(self):
        body = self.read_json()
        code = body.get("code") if isinstance(body, dict) else None
        ttl = body.get("ttl", self.state.pair_ttl) if isinstance(body, dict) else None
        if not isinstance(code, str) or not CODE_RE.match(code):
            return self.send_json(400, {"error": "Некорректный код"})
        if isinstance(ttl, bool) or not isinstance(ttl, (int, float)) or ttl < 0:
            return self.send_json(400, {"error": "Некорректный срок действия"})
        with self.state.lock:
            if code in self.state.pairs:
                return self.send_json(409, {"error": "Код уже существует"})
            self.state.pairs[code] = {"created": time.time(), "ttl": ttl, "url": ""}
        self.send_json(200, {"code": code, "status": "pending"})

    def pair_get(self, code):
        with self.state.lock:
            pair = self.state.pairs.get(code)
            if pair is None:
                return self.send_json(404, {"error": "Код не найден"})
            status = self.state.pair_status(pair)
            url = pair["url"] if status == "ready" else ""
        self.send_json(200, {"status": status, "subscriptionUrl": url})

    def pair_bind(self):
        body = self.read_json()
        code = body.get("code") if isinstance(body, dict) else None
        url = body.get("subscriptionUrl") if isinstance(body, dict) else None
        if not isinstance(code, str) or not isinstance(url, str) or not url:
            return self.send_json(400, {"error": "Нужны code и subscriptionUrl"})
        with self.state.lock:
            pair = self.state.pairs.get(code)
            if pair is None:
                return self.send_json(404, {"error": "Код не найден"})
            if self.state.pair_status(pair) == "expired":
                return self.send_json(410, {"error": "Код истёк"})
            pair["url"] = url
        self.send_json(200, {"code": code, "status": "ready"})

    def release(self):
        try:
            with open(self.state.release_file, "rb") as f:
                data = f.read()
        except OSError:
            return self.send_json(404, {"error": NOT_FOUND})
        self.send_bytes(200, data, "application/json; charset=utf-8")

    def download(self, name):
        path = os.path.join(self.state.data_dir, "downloads", name)
        if name != os.path.basename(name) or name.startswith(".") or not os.path.isfile(path):
            return self.send_json(404, {"error": "Файл не найден"})
        with open(path, "rb") as f:
            data = f.read()
        self.send_bytes(200, data, "application/vnd.android.package-archive")

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(length).decode("utf-8")) if length else {}
        except ValueError:
            return None

    def send_json(self, code, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_bytes(code, data, "application/json; charset=utf-8")

    def send_bytes(self, code, data, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


class TlsServer(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, address, state, context):
        super().__init__(address, Handler)
        self.state = state
        self.context = context

    def get_request(self):
        sock, addr = self.socket.accept()
        return self.context.wrap_socket(sock, server_side=True, do_handshake_on_connect=False), addr


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--data", default=os.path.join(here, "data"))
    parser.add_argument("--release")
    parser.add_argument("--cert", required=True)
    parser.add_argument("--key", required=True)
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--pair-ttl", type=float, default=600)
    args = parser.parse_args()

    state = State(args.data, args.release or os.path.join(args.data, "update.json"), args.pair_ttl)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    server = TlsServer(("0.0.0.0", args.port), state, context)
    sys.stderr.write(f"stub server on port {args.port}, data {args.data}\n")
    server.serve_forever()


if __name__ == "__main__":
    main()
