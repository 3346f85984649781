"""Local stand-in for the statistics server behind AppAnalytics.ENDPOINT, which can't be had here.

POST /zalrivel-event takes {"events": [...]} as AnalyticsWorker sends it, keeps each valid event
(deduplicated by event_id) and answers {"accepted": [...], "rejected": [...]}.
GET /zalrivel-event lists what it holds: {"events": [...]}.
Usage: python3 stubs/stats_server.py [--port N]   (0 = any free port; binds 127.0.0.1)
"""
import argparse
import json
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PATH = "/zalrivel-event"
EVENT_TYPES = {"first_open", "app_active", "guard_state", "alert_normal", "alert_urgent",
               "alert_failed", "quota_blocked", "share_reward"}
kept = {}  # event_id -> event, in arrival order
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, payload):
        data = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path != PATH:
            return self.reply(404, {"error": "not found"})
        with lock:
            self.reply(200, {"events": list(kept.values())})

    def do_POST(self):
        if self.path != PATH:
            return self.reply(404, {"error": "not found"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)))
            events = body["events"]
            if not isinstance(events, list):
                raise ValueError("events is not a list")
        except (ValueError, KeyError, TypeError):
            return self.reply(400, {"error": "malformed request"})
        accepted, rejected = [], []
        with lock:
            for event in events:
                event_id = event.get("event_id") if isinstance(event, dict) else None
                event_type = event.get("event_type") if isinstance(event, dict) else None
                if isinstance(event_id, str) and event_id and isinstance(event_type, str) \
                        and event_type in EVENT_TYPES:
                    kept.setdefault(event_id, event)
                    accepted.append(event_id)
                elif isinstance(event_id, str) and event_id:
                    rejected.append(event_id)
        self.reply(200, {"accepted": accepted, "rejected": rejected})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="stand-in statistics server")
    parser.add_argument("--port", type=int, default=0, help="0 = any free port")
    server = ThreadingHTTPServer(("127.0.0.1", parser.parse_args().port), Handler)
    print(f"listening on http://127.0.0.1:{server.server_address[1]}{PATH}", flush=True)
    server.serve_forever()
