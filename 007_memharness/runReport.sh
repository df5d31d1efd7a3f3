#!/usr/bin/env bash
# Turns the CSVs that monitor.sh wrote into report.html: runReport.sh [dir] (default: reports).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
java=${JAVA_HOME:+$JAVA_HOME/bin/}java
exec "$java" -cp "$here"/target/swingbridge-memharness-*.jar \
    com.vaadin.swingbridge.memharness.ReportGenerator "$@"
