#!/usr/bin/env bash
# Records a server's heap with ServerMonitor: monitor.sh [-Dharness.KEY=VALUE ...] <pid|jmxServiceUrl>
# (keys: durationMs, sampleMs, label, tenants, outDir, forceGc; see ServerMonitor). Needs `mvn install` first.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
java=${JAVA_HOME:+$JAVA_HOME/bin/}java
props=()
while [[ $# -gt 0 && $1 == -D* ]]; do props+=("$1"); shift; done
exec "$java" "${props[@]}" -cp "$here"/target/swingbridge-memharness-*.jar \
    com.vaadin.swingbridge.memharness.ServerMonitor "$@"
