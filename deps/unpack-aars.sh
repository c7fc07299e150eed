#!/usr/bin/env bash
# Unpacks each downloaded AAR into target/aars/<artifactId>/ (classes.jar, libs/, res/, R.txt,
# AndroidManifest.xml). aapt v1 rejects the <id name="x"/> tag of newer AARs, so those lines are
# rewritten as <item type="id" name="x"/>.
set -euo pipefail
target=$1
mkdir -p "$target/aars"
for aar in "$target"/aar-files/*.aar; do
  dir="$target/aars/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' || true)
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  fi
done
