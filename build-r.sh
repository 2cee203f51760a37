#!/usr/bin/env bash
# Build step run by maven-antrun-plugin from target/: unpacks each AAR into aar/<its repository
# path>, merges its classes into classes/, and makes R for the app and every AAR with aapt.
# Arguments: local repository, src/main, framework-res.apk, then each AAR's repository path.
set -euo pipefail
repo=$1 main=$2 framework=$3
shift 3
mkdir -p classes generated-sources/r
res=() packages=()
for aar in "$@"; do
  dir=aar/$aar
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$repo/$aar" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d classes -x 'META-INF/*'
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" "${res[@]}" \
  -I "$framework" -J generated-sources/r -F resources.ap_ --extra-packages "$extra"
