#!/usr/bin/env bash
# Installs what the build needs from Debian (aapt, the framework resources it links against, unzip) when missing.
set -euo pipefail
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null \
   || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq --no-install-recommends aapt android-framework-res unzip >/dev/null
fi
