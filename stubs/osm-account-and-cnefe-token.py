#!/usr/bin/env python3
"""Stand-in for the OSM account (a sign-in service) and for the CNEFE token service, which can't be
reached here. One small HTTP server on localhost:

  GET /api/capabilities, /api/0.6/capabilities   JOSM's capabilities request
  GET /api/0.6/user/details                       details of the user named in the request's basic-auth
                                                  credentials (any password); 401 without credentials.
                                                  The user id is derived from the user name.
  GET /token?uid=<uid>                            200 with the MVT URL approved for that uid: a
                                                  {z}/{x}/{y} template on this machine carrying a token
                                                  made from the uid; 403 without a uid or for a uid
                                                  that is not approved (see --approved)

JOSM points at it with osm-server.url = http://localhost:<port>/api (basic auth) and the cnefe
plug-in with plugins.cnefe.mvt.token_url = http://localhost:<port>/token.

    stubs/osm-account-and-cnefe-token.py [--port 8112] [--approved UID,UID]   (default: every uid)
"""
import argparse
import base64
import hashlib
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

CAPABILITIES = """<?xml version="1.0" encoding="UTF-8"?>
<osm version="0.6" generator="osm-account stand-in">
  <api>
    <version minimum="0.6" maximum="0.6"/>
    <area maximum="0.25"/>
    <note_area maximum="25"/>
    <tracepoints per_page="5000"/>
    <waynodes maximum="2000"/>
    <relationmembers maximum="32000"/>
    <changesets maximum_elements="10000"/>
    <timeout seconds="300"/>
    <status database="online" api="online" gpx="online"/>
  </api>
  <policy><imagery></imagery></policy>
</osm>
"""


def user_id(name):
    """A stable id made from the user name."""
    return 1000000 + zlib.crc32(name.encode("utf-8")) % 9000000


def user_details(name):
    return f"""<?xml version="1.0" encoding="UTF-8"?>
<osm version="0.6" generator="osm-account stand-in">
  <user id="{user_id(name)}" display_name="{name}" account_created="2020-01-01T00:00:00Z">
    <description></description>
    <contributor-terms agreed="true" pd="false"/>
    <roles></roles>
    <changesets count="0"/>
    <traces count="0"/>
    <blocks><received count="0" active="0"/></blocks>
    <languages><lang>pt-BR</lang></languages>
    <messages><received count="0" unread="0"/><sent count="0"/></messages>
  </user>
</osm>
"""


class Handler(BaseHTTPRequestHandler):
    approved = None
    port = 0

    def reply(self, status, body="", content_type="text/plain; charset=utf-8", headers=()):
        data = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        for key, value in headers:
            self.send_header(key, value)
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path in ("/api/capabilities", "/api/0.6/capabilities"):
            return self.reply(200, CAPABILITIES, "application/xml; charset=utf-8")
        if url.path == "/api/0.6/user/details":
            auth = self.headers.get("Authorization", "")
            if not auth.startswith("Basic "):
                return self.reply(401, "Couldn't authenticate you", headers=[("WWW-Authenticate", 'Basic realm="OSM"')])
            name = base64.b64decode(auth[6:]).decode("utf-8").split(":", 1)[0]
            return self.reply(200, user_details(name), "application/xml; charset=utf-8")
        if url.path == "/token":
            uid = parse_qs(url.query).get("uid", [""])[0].strip()
            if not uid or (self.approved is not None and uid not in self.approved):
                return self.reply(403, "not approved")
            token = hashlib.sha256(f"cnefe-mvt:{uid}".encode("utf-8")).hexdigest()[:24]
            return self.reply(200, f"http://localhost:{self.port}/mvt/{{z}}/{{x}}/{{y}}.pbf?token={token}")
        return self.reply(404, "not found")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8112)
    parser.add_argument("--approved", help="comma-separated uids the token service approves (default: all)")
    args = parser.parse_args()
    Handler.approved = set(args.approved.split(",")) if args.approved else None
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    Handler.port = server.server_address[1]
    print(f"port {Handler.port}", flush=True)
    sys.stderr.flush()
    server.serve_forever()


if __name__ == "__main__":
    main()
