#!/usr/bin/env bash
# Starts the stand-in servers (stubs/), then the app under Robolectric as its host, until Ctrl-C
# or for the minutes given: bash run.sh [minutes]
set -e
cd "$(dirname "$0")"
java stubs/StubServer.java &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
mvn -B -q test -Dtest=AppRunner -Dminutes="${1:-0}" -Dsurefire.failIfNoSpecifiedTests=false
