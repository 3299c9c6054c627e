#!/usr/bin/env bash
# Build steps Maven has no plugin for: the AARs' classes and resources, Debian's aapt, and the JNI libraries.
#   resources: unpack every AAR, merge its classes into target/classes (test-only AARs into target/test-classes),
#              pack the app's and the libraries' resources into target/resources.ap_ with one R class per library
#              package, and check that aapt's ids for the app equal the committed R.java.
#   native:    compile src/main/cpp (with the NDK stand-in of stubs/c) and the GL bridge for this machine.
#   platform:  before Maven resolves the project: the Android 16 classes the main sources compile against
#              (Build.VERSION_CODES, android.widget.photopicker) as a jar of their own in the local repository.
#              Only those: javac 17 can't read the rest of android-all 16 (class files of Java 21).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
case "${1:-}" in
resources)
  rm -rf "$target/aar/unpacked" "$target/aar/res" "$target/generated-sources/aapt"
  mkdir -p "$target/aar/unpacked" "$target/aar/res" "$target/generated-sources/aapt" "$target/classes" "$target/test-classes"
  packages=()
  resdirs=()
  for aar in "$target"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/unpacked/$name"
    unzip -q -o "$aar" -d "$dir"
    classes="$target/test-classes"
    [ -f "$target/aar/main/$name.aar" ] && classes="$target/classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$package" ] && packages+=("$package")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # Debian's aapt (v1) reads neither <id name=".."/> inside values nor the API 31 attribute android:lStar.
      cp -r "$dir/res" "$target/aar/res/$name"
      find "$target/aar/res/$name" -path '*values*' -name '*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//g' {} +
      resdirs+=(-S "$target/aar/res/$name")
    fi
  done
  extra=$(IFS=:; echo "${packages[*]}")
  aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${resdirs[@]}" -A src/main/assets \
    -J "$target/generated-sources/aapt" --extra-packages "$extra" -F "$target/resources.ap_"
  # androidx.core reads ColorStateListItem_android_lStar; put the field back with the framework's id.
  for r in $(grep -rl 'int\[\] ColorStateListItem' "$target/generated-sources/aapt"); do
    grep -q 'ColorStateListItem_android_lStar' "$r" ||
      sed -i 's/\(public static final int ColorStateListItem_android_alpha\b\)/public static final int ColorStateListItem_android_lStar = 0x01010647;\n        \1/' "$r"
  done
  ids() { grep -oE 'int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+' "$1" | tr -d ' ' | sort; }
  app="$target/generated-sources/aapt/com/lorreno/prototype/R.java"
  declared=$(python3 - src/main/java/com/lorreno/prototype/R.java "$app" <<'PY'
import re, sys
def ids(path):
    out, kind = set(), None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m: kind = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+)', line)
        if m: out.add((kind, m.group(1), int(m.group(2), 16)))
    return out
committed, packed = ids(sys.argv[1]), ids(sys.argv[2])
missing = sorted(committed - packed)
print("\n".join(f"{k}.{n} = {hex(i)}" for k, n, i in missing))
PY
)
  if [ -n "$declared" ]; then
    echo "aapt's ids differ from the committed R.java at:" >&2
    echo "$declared" >&2
    exit 1
  fi
  rm "$app"
  ;;
native)
  mkdir -p "$target/native"
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  # No fused multiply-add, so x86 and Arm compute the same bytes (the reference fixtures compare them).
  cflags=(-std=gnu11 -O2 -ffp-contract=off -fPIC -shared -I"$jdk/include" -I"$jdk/include/linux" -Istubs/c)
  gcc "${cflags[@]}" -o "$target/native/liblorreno.so" src/main/cpp/*.c stubs/c/ndk_camera.c -lm
  gcc "${cflags[@]}" -o "$target/native/libglbridge.so" stubs/c/glbridge.c -lEGL -lGLESv2
  ;;
platform)
  version=16-robolectric-13921718-2
  repository="$HOME/.m2/repository"
  mvn -B -q dependency:get -Dartifact=org.robolectric:android-all:$version
  work=$(mktemp -d)
  unzip -q "$repository/org/robolectric/android-all/$version/android-all-$version.jar" \
    'android/os/Build$VERSION_CODES.class' 'android/widget/photopicker/*' -d "$work"
  mkdir -p "$repository/local/android/android-platform-16/16"
  (cd "$work" && jar cf "$repository/local/android/android-platform-16/16/android-platform-16-16.jar" android)
  rm -rf "$work"
  ;;
*)
  echo "usage: $0 resources|native|platform" >&2
  exit 2
  ;;
esac
