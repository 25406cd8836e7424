#!/usr/bin/env python3
# Stand-in for the timer service, which can't be had here: users, workspaces and projects from
# seed.json, random session tokens, time entries in memory. Run: python3 stubs/server.py PORT
import json, os, secrets, sys, uuid
from datetime import datetime
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

seed = json.load(open(os.path.join(sys.path[0], "seed.json"), encoding="utf-8"))
tokens, entries, answers = {}, {}, {}


def mutate(user, m):
    entry, old, ws = m["entry"], entries.get(m["entity_id"]), m["workspace_id"]
    if ws not in user["workspaces"]:
        return "rejected", None
    if m["op"] == "start":
        if old:
            return "conflict", old
        if entry.get("project_id") not in [None] + [p["id"] for p in seed["projects"] if p["workspace_id"] == ws]:
            return "rejected", None
        old = entries[m["entity_id"]] = dict(entry, id=m["entity_id"], workspace_id=ws, user_id=user["id"],
                                             stop_at=None, deleted_at=None, version=1)
        return "accepted", old
    if m["op"] != "stop" or not old or old["user_id"] != user["id"]:
        return "rejected", None
    if old["stop_at"]:
        return "conflict", old
    if datetime.fromisoformat(entry["stop_at"]) < datetime.fromisoformat(old["start_at"]):
        return "rejected", None
    old.update(stop_at=entry["stop_at"], version=old["version"] + 1)
    return "accepted", old


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def user(self):
        user_id = tokens.get(self.headers.get("Authorization", "").removeprefix("Bearer "))
        return next((u for u in seed["users"] if u["id"] == user_id), None)

    def do_GET(self):
        user, url = self.user(), urlparse(self.path)
        ws = parse_qs(url.query).get("workspace_id", [""])[0]
        if not user:
            return self.answer(401, {"error": "unauthorized"})
        if ws and ws not in user["workspaces"]:
            return self.answer(403, {"error": "forbidden workspace"})
        self.answer(200, {
            "me": {"id": user["id"], "name": user["name"]},
            "workspaces": [w for w in seed["workspaces"] if w["id"] in user["workspaces"]],
            "projects": [{"id": p["id"], "name": p["name"]} for p in seed["projects"] if p["workspace_id"] == ws],
            "time_entries": [e for e in entries.values() if e["workspace_id"] == ws]})

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        if self.path == "/api/v1/sessions":
            user = next((u for u in seed["users"] if (u["email"], u["password"]) == (body["email"], body["password"])), None)
            if not user:
                return self.answer(401, {"error": "דוא״ל או סיסמה שגויים"})
            token = secrets.token_hex(32)
            tokens[token] = user["id"]
            return self.answer(200, {"session": {"id": str(uuid.uuid4()), "user_id": user["id"]}, "session_token": token})
        user = self.user()
        if not user:
            return self.answer(401, {"error": "unauthorized"})
        if body["mutation_id"] not in answers:
            status, canonical = mutate(user, body)
            answers[body["mutation_id"]] = {"mutation_id": body["mutation_id"], "status": status,
                                            **({"canonical": dict(canonical)} if canonical else {})}
        self.answer(200, answers[body["mutation_id"]])


HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
