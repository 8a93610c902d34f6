#!/usr/bin/env bash
# Stand-in for the ETTI gateway's Termux setup: with --install, installs what the gateway needs
# when absent (Node, and the bundle's node_modules, which the stand-in leaves empty). Not project code.
set -eu
[ "${1:-}" = --install ] || { echo "usage: setup-termux.sh --install" >&2; exit 2; }
cd "$(dirname "$0")/../.."
command -v node >/dev/null 2>&1 || pkg install -y nodejs
mkdir -p node_modules
