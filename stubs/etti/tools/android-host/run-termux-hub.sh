#!/usr/bin/env bash
# Stand-in for the ETTI gateway's Termux runner: start, stop and status of the gateway
# (server.js, port 4096) in the background. Not project code.
set -eu
cd "$(dirname "$0")/../.."
pidfile=.etti-hub.pid
running() { [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; }
case "${1:-}" in
  start)
    if running; then echo "ETTI gateway already running (pid $(cat "$pidfile"))"; exit 0; fi
    nohup node server.js > etti-hub.log 2>&1 &
    echo $! > "$pidfile"
    echo "ETTI gateway started (pid $!) on 127.0.0.1:4096";;
  stop)
    if running; then kill "$(cat "$pidfile")"; fi
    rm -f "$pidfile"
    echo "ETTI gateway stopped";;
  status)
    if running; then echo "ETTI gateway running (pid $(cat "$pidfile"))"; else echo "ETTI gateway not running"; exit 1; fi;;
  *) echo "usage: run-termux-hub.sh start|stop|status" >&2; exit 2;;
esac
