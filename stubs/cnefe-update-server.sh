#!/bin/sh
# Stand-in for the cnefe plug-in's update server, which can't be reached here: serves a folder holding
# a cnefe.jar with Python's static file server. Point the plug-in at it with
# plugins.cnefe.update.url = http://localhost:<port>/cnefe.jar
#     stubs/cnefe-update-server.sh [JAR] [PORT]    (defaults: cnefe/target/cnefe.jar, 8113)
set -e
dir=$(mktemp -d)
cp "${1:-cnefe/target/cnefe.jar}" "$dir/cnefe.jar"
exec python3 -m http.server "${2:-8113}" --bind 127.0.0.1 --directory "$dir"
