#!/usr/bin/env bash
# Makes the app's resources with Debian's aapt: R.java for the app's package and for every
# library package (one id set), the resource apk that Robolectric loads, BuildConfig, and the
# Robolectric test config that points at the manifest and the resource apk.
set -euo pipefail
root=$1 aars=$2 target=$3 framework=$4
gen="$target/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen/fi/jalriria/localdating" "$target/test-config/com/android/tools"

res_args=(-S "$root/src/main/res")
packages=""
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages="${packages:+$packages:}$pkg"
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
  -J "$gen" --extra-packages "$packages" \
  -F "$target/resources.ap_" --output-text-symbols "$target"

cat > "$gen/fi/jalriria/localdating/BuildConfig.java" <<JAVA
package fi.jalriria.localdating;

/** Build settings; an empty PROXY_HOST means the app connects without a proxy. */
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "fi.jalriria.localdating";
  public static final String PROXY_HOST = "";
  public static final String PROXY_PORT = "";
}
JAVA

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=fi.jalriria.localdating
PROPS
