#!/usr/bin/env python3
"""Stand-in for the osmai tile-archive host (the plug-in's `osmai.url`, which can't be reached here).

From an .osm file and a tile (x, y at zoom 18) it builds the tree the osmai plug-in downloads under
/osmai/unmapped/master (osmainnet asks under /example-owner instead: --owner example-owner):
    ZOOM_18/<d1>/<d2>/<d3>/<d4>.tar            holding <d4>/ and <d4>/<d5>.tar.gz
    <d5>.tar.gz                                holding <d5>/ and <d5>/UNMAPPED_ZOOM_18_TILEY_<y>_TILEX_<x>.osm
where each dk pairs the y and the x digit of one decimal place (hundred-thousands first), as the
plug-in's TilePathTools does, then serves the folder on localhost with `python3 -m http.server`.

    stubs/osmai-tile-server.py FILE.osm X Y [--port 8111] [--dir target/osmai-tiles] [--owner osmai]
"""
import argparse
import io
import os
import sys
import tarfile


def pair(x, y, place):
    return f"{y // place % 10}{x // place % 10}"


def add_dir(tar, name):
    info = tarfile.TarInfo(name + "/")
    info.type = tarfile.DIRTYPE
    info.mode = 0o755
    tar.addfile(info)


def add_file(tar, name, data):
    info = tarfile.TarInfo(name)
    info.size = len(data)
    info.mode = 0o644
    tar.addfile(info, io.BytesIO(data))


def build(osm, x, y, root, owner):
    d1, d2, d3, d4, d5 = (pair(x, y, p) for p in (100000, 10000, 1000, 100, 10))
    with open(osm, "rb") as f:
        data = f.read()
    inner = io.BytesIO()
    with tarfile.open(fileobj=inner, mode="w:gz") as tgz:
        add_dir(tgz, d5)
        add_file(tgz, f"{d5}/UNMAPPED_ZOOM_18_TILEY_{y}_TILEX_{x}.osm", data)
    folder = os.path.join(root, owner, "unmapped", "master", "ZOOM_18", d1, d2, d3)
    os.makedirs(folder, exist_ok=True)
    path = os.path.join(folder, d4 + ".tar")
    with tarfile.open(path, mode="w", format=tarfile.USTAR_FORMAT) as tar:
        add_dir(tar, d4)
        add_file(tar, f"{d4}/{d5}.tar.gz", inner.getvalue())
    return path


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("osm")
    parser.add_argument("x", type=int)
    parser.add_argument("y", type=int)
    parser.add_argument("--port", type=int, default=8111)
    parser.add_argument("--dir", default="target/osmai-tiles")
    parser.add_argument("--owner", default="osmai", help="first folder of the path (osmainnet: example-owner)")
    args = parser.parse_args()
    print("built", build(args.osm, args.x, args.y, args.dir, args.owner), flush=True)
    print(f"serving {args.dir} at http://localhost:{args.port} (set osmai.url or osmainnet.url to it)", flush=True)
    os.execvp(sys.executable, [sys.executable, "-m", "http.server", str(args.port),
                               "--bind", "127.0.0.1", "--directory", args.dir])


if __name__ == "__main__":
    main()
