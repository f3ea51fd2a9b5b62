#!/usr/bin/env bash
# Starts the replacement backend on this machine, runs the example host app under Robolectric,
# and prints what the screen it opens shows. Usage: example/run.sh [showElva|showConversation|
# showFAQList|showFAQSection|showSingleFAQ|showOPList|showURL|showVIPChat|showQACommunity]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false -Dshow="${1:-showElva}" 2>&1 \
  | sed -n '/^=== screen/,/^=== end/p'
