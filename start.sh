#!/usr/bin/env bash
# The app's start under Robolectric: opens URL in the light web page and hands it the bridge calls
# read from standard input, one JSON a line. See README.md.
# Usage: bash start.sh URL [TITLE] [SHOWTOOLBAR] < calls.txt
# BACKEND=folder starts the backend stand-in; GRANT=false leaves the manifest's permissions ungranted.
set -euo pipefail
cd "$(dirname "$0")"
input=$(mktemp)
trap 'rm -f "$input"' EXIT
cat > "$input"
mvn -B -q -Dstyle.color=never test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false \
    -Duri="${1:?URL}" -Dtitle="${2:-}" -DshowToolbar="${3:-1}" -Dinput="$input" ${BACKEND:+-Dbackend="$BACKEND"} ${GRANT:+-Dgrant="$GRANT"} \
    2> >(grep -v '^\s*at \|^Caused by\|^\s*\.\.\. [0-9]* more\|UnknownHostException\|JSONException\|getprop\|NameNotFoundException\|WARN: Android SDK' >&2)
