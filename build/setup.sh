#!/usr/bin/env bash
# Installs what the build and the tests need on a fresh machine (Debian's aapt and framework-res)
# and starts the local Parse backend (PostgreSQL and parse-server, see server/).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res
fi
bash server/start.sh
