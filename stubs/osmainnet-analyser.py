#!/usr/bin/env python3
"""Stand-in for the outside analyser that the osmainnet plug-in shares its data folder with.

It watches <data>/REQUEST (default: the plug-in's folder /home/user/sha2/osm/requests_and_responses)
and answers each request file (`lat,lon`, written by AnalyseTile / AnalyseVisibleArea) that has no
response yet: under <data>/RESPONSE, in the same tree and with the same name but the prefix RESPONSE
and the extension .osm, it writes the analysed tile (no suffix) and the five shape responses
(_rect, _orthogfit, _prune, _orthog, _lightprune). Each is a small OSM XML file with one closed
building=yes way placed around the requested point; the shapes differ in size.

    stubs/osmainnet-analyser.py [DATA_FOLDER] [--once]
"""
import os
import re
import sys
import time

SHAPES = {"": 1.0, "rect": 0.9, "orthogfit": 0.8, "prune": 0.7, "orthog": 0.6, "lightprune": 0.5}
REQUEST = re.compile(r"REQUEST(_ZOOM_\d+_TILEY_\d+_TILEX_\d+)\.txt$")


def building(lat, lon, scale):
    """A closed building=yes way, about 10 m by 8 m times the scale, centred on the point."""
    dlat, dlon = 0.00004 * scale, 0.00005 * scale
    corners = [(lat + dlat, lon - dlon), (lat + dlat, lon + dlon), (lat - dlat, lon + dlon), (lat - dlat, lon - dlon)]
    nodes = "".join(f"  <node id='-{i + 1}' lat='{a:.7f}' lon='{o:.7f}'/>\n" for i, (a, o) in enumerate(corners))
    refs = "".join(f"<nd ref='-{i + 1}'/>" for i in range(4)) + "<nd ref='-1'/>"
    return ("<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6' generator='osmainnet-analyser stand-in'>\n"
            f"{nodes}  <way id='-5'>{refs}<tag k='building' v='yes'/></way>\n</osm>\n")


def answer(data):
    requests = os.path.join(data, "REQUEST")
    for folder, _, names in os.walk(requests):
        for name in names:
            match = REQUEST.match(name)
            if not match:
                continue
            request = os.path.join(folder, name)
            out = os.path.join(data, "RESPONSE", os.path.relpath(folder, requests))
            tile = os.path.join(out, "RESPONSE" + match.group(1) + ".osm")
            if os.path.exists(tile) and os.path.getmtime(tile) >= os.path.getmtime(request):
                continue
            with open(request, encoding="utf-8") as f:
                lat, lon = (float(v) for v in f.read().strip().split(","))
            os.makedirs(out, exist_ok=True)
            for suffix, scale in SHAPES.items():
                path = os.path.join(out, "RESPONSE" + match.group(1) + ("_" + suffix if suffix else "") + ".osm")
                with open(path, "w", encoding="utf-8") as f:
                    f.write(building(lat, lon, scale))
            print("answered", request, flush=True)


def main():
    args = [a for a in sys.argv[1:] if not a.startswith("--")]
    data = args[0] if args else "/home/user/sha2/osm/requests_and_responses"
    print("watching", os.path.join(data, "REQUEST"), flush=True)
    while True:
        answer(data)
        if "--once" in sys.argv:
            break
        time.sleep(1)


if __name__ == "__main__":
    main()
