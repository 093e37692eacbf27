#!/usr/bin/env bash
# Compiles the app's resources with Debian's aapt: R.java for the app and every library package,
# and a resource apk that Robolectric reads. Args: <src/main> <unpacked AARs> <target>
set -euo pipefail
main=$1 aars=$2 target=$3
mkdir -p "$target/generated-sources/r"
args=(-S "$main/res")
packages=com.evlelor.netprinter
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
[ -d "$main/assets" ] && args+=(-A "$main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$main/AndroidManifest.xml" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$packages"
