#!/usr/bin/env python3
"""Small working replacement for the Overpass API, which can't be reached here.

Answers /api/interpreter (GET ?data= or POST form data=): it takes the bounding box out of the
query JOSM sends ([bbox:s,w,n,e] or a (s,w,n,e) filter) and returns, from the .osm file given at
start, the nodes inside it and the ways with a node inside, plus all their nodes, as OSM XML.
JOSM points at it with download.overpass.server = http://localhost:<port>/api/

    stubs/overpass-api.py FILE.osm [--port 8114]
"""
import argparse
import re
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

NUMBER = r"\s*(-?\d+(?:\.\d+)?)\s*"
BBOX = [re.compile(r"bbox:" + ",".join([NUMBER] * 4)), re.compile(r"\(" + ",".join([NUMBER] * 4) + r"\)")]


def bbox_of(query):
    for pattern in BBOX:
        match = pattern.search(query)
        if match:
            return [float(v) for v in match.groups()]
    return None


def extract(root, south, west, north, east):
    nodes = {n.get("id"): n for n in root.iter("node")}
    inside = {i for i, n in nodes.items()
              if south <= float(n.get("lat")) <= north and west <= float(n.get("lon")) <= east}
    ways = [w for w in root.iter("way") if any(nd.get("ref") in inside for nd in w.iter("nd"))]
    wanted = set(inside)
    for way in ways:
        wanted.update(nd.get("ref") for nd in way.iter("nd"))
    out = ET.Element("osm", {"version": "0.6", "generator": "overpass stand-in"})
    ET.SubElement(out, "bounds", {"minlat": str(south), "minlon": str(west), "maxlat": str(north), "maxlon": str(east)})
    out.extend(n for i, n in nodes.items() if i in wanted)
    out.extend(ways)
    return ET.tostring(out, encoding="utf-8", xml_declaration=True)


class Handler(BaseHTTPRequestHandler):
    root = None

    def answer(self, query):
        box = bbox_of(query or "")
        if box is None:
            body = b"no bounding box in the query"
            self.send_response(400)
        else:
            body = extract(self.root, *box)
            self.send_response(200)
        self.send_header("Content-Type", "application/osm3s+xml; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        if not url.path.endswith("/interpreter"):
            self.send_error(404)
            return
        self.answer(parse_qs(url.query).get("data", [""])[0])

    def do_POST(self):
        length = int(self.headers.get("Content-Length", "0"))
        body = self.rfile.read(length).decode("utf-8")
        self.answer(parse_qs(body).get("data", [body])[0])


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("osm")
    parser.add_argument("--port", type=int, default=8114)
    args = parser.parse_args()
    Handler.root = ET.parse(args.osm).getroot()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"port {server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
