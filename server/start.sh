#!/bin/bash
# Starts the app's local backend: PostgreSQL and parse-server on http://127.0.0.1:1337/parse,
# installing what is missing first. Runs as root without input; running it again is harmless.
set -euo pipefail
cd "$(dirname "$0")"
export DEBIAN_FRONTEND=noninteractive

health() { curl -sf http://127.0.0.1:1337/parse/health >/dev/null 2>&1; }

if ! command -v pg_ctlcluster >/dev/null || [ -z "$(pg_lsclusters -h)" ]; then
  apt-get update -q && apt-get install -y -q postgresql curl
fi
# npm ci when node_modules is missing or older than package-lock.json
[ node_modules/.package-lock.json -nt package-lock.json ] || npm ci --no-audit --no-fund

read -r PGVER PGCLUSTER _ < <(pg_lsclusters -h | head -n1)
pg_ctlcluster "$PGVER" "$PGCLUSTER" status >/dev/null || pg_ctlcluster "$PGVER" "$PGCLUSTER" start

pg() { runuser -u postgres -- psql -qtAX "$@"; }
# The database and the files it refers to (var/files) go together: a checkout's first start begins
# with an empty database.
if ! health && [ ! -d var/files ]; then
  runuser -u postgres -- dropdb --if-exists --force mushroom
fi
if [ -z "$(pg -c "SELECT 1 FROM pg_roles WHERE rolname = 'parse'")" ]; then
  pg -v pw=parse <<'SQL'
CREATE ROLE parse LOGIN PASSWORD :'pw';
SQL
fi
if [ -z "$(pg -c "SELECT 1 FROM pg_database WHERE datname = 'mushroom'")" ]; then
  runuser -u postgres -- createdb -O parse mushroom
fi

if ! health; then
  mkdir -p var
  setsid nohup node index.js >>var/parse-server.log 2>&1 </dev/null &
  for _ in $(seq 120); do
    health && break
    sleep 0.5
  done
fi
health || { tail -n 30 var/parse-server.log >&2; echo "parse-server did not answer" >&2; exit 1; }

# The app leaves out removed and deleted entries with "not equal" queries. With PostgreSQL a row
# counts there only where its column exists, so these columns are made from the start.
column() {
  local url="http://127.0.0.1:1337/parse/schemas/$1" schema method=POST
  local headers=(-H "X-Parse-Application-Id: mushroomapp" -H "X-Parse-Master-Key: mushroom-local-master-key" -H "Content-Type: application/json")
  schema=$(curl -sf "${headers[@]}" "$url" || true)
  case "$schema" in *"\"$2\""*) return ;; *'"className"'*) method=PUT ;; esac
  curl -sf -X "$method" "${headers[@]}" -d "{\"fields\":{\"$2\":{\"type\":\"$3\"}}}" "$url" >/dev/null
}
column Findings deleted String
column ForumQuestions removed Boolean
column ForumAnswers deleted Boolean
echo "parse-server answers on http://127.0.0.1:1337/parse"
