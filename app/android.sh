#!/usr/bin/env bash
# Android build steps that Maven has no plugin for.
#   resources MAIN LIBS TARGET FRAMEWORK: aapt makes R (app and every library package) and the resource APK.
#   test-classes TARGET: puts the classes of the test AARs (androidx.test) into target/test-classes.
set -euo pipefail
case "$1" in
  resources)
    main="$2"; libs="$3"; target="$4"; framework="$5"
    args=(-S "$main/res"); packages=()
    for dir in "$libs"/*/; do
      [ -d "$dir/res" ] || continue
      args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    done
    rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
    aapt package -f -m --auto-add-overlay --no-version-vectors -M "$main/AndroidManifest.xml" -I "$framework" \
      "${args[@]}" -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
      -F "$target/resources.ap_"
    ;;
  test-classes)
    target="$2"; mkdir -p "$target/test-classes"
    for aar in "$target"/test-aars/*.aar; do
      unzip -p "$aar" classes.jar > "$target/test-aar-classes.jar"
      unzip -q -o "$target/test-aar-classes.jar" -d "$target/test-classes"
    done
    ;;
esac
