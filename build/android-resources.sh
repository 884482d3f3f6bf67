#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the AARs' classes on the class path, compiles the resources with
# Debian's aapt into one resource package, writes R for the app and every library package, copies the
# sources that compile (src/main/java less build/left-out.txt) and tells Robolectric where all of it is.
set -euo pipefail
base=$1 target=$2
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "missing $framework: apt-get install aapt android-framework-res" >&2; exit 1; }

# aapt1 reads none of these aapt2 forms: <id name>, format= on android: attrs, forward "@id/" references.
fix_res() {
  local res=$1
  find "$res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
    's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g; s#(<attr) format="[^"]*" (name="android:[^"]*")#$1 $2#g; s#(<attr name="android:[^"]*") format="[^"]*"#$1#g' {} +
  find "$res" \( -path '*/layout*' -o -path '*/menu*' -o -path '*/xml*' \) -name '*.xml' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +
}

stamps=$target/classes/.aar-stamps
mkdir -p "$stamps" "$target/test-classes"
unpack() {  # unpack <aar dir> <classes dir>
  local dir=$1 out=$2 aar name
  for aar in "$dir"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ -f "$stamps/$name" ] && continue
    rm -rf "${aar%.aar}" && mkdir -p "${aar%.aar}"
    unzip -qo "$aar" -d "${aar%.aar}"
    [ -d "${aar%.aar}/res" ] && fix_res "${aar%.aar}/res"
    for jar in "${aar%.aar}/classes.jar" "${aar%.aar}"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d "$out"
    done
    touch "$stamps/$name"
  done
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

# The sources that compile; build/left-out.txt names the others (README says why).
rm -rf "$target/app-sources" && cp -a "$base/src/main/java" "$target/app-sources"
grep -v '^\s*\(#\|$\)' "$base/build/left-out.txt" | while read -r path; do rm -rf "$target/app-sources/${path%%[[:space:]]*}"; done

# View ids keep the values that com/aldatix/ViewIds.java gives them.
gen=$target/res-gen/values && mkdir -p "$gen"
perl -ne 'BEGIN { print "<resources>\n" } printf "  <item type=\"id\" name=\"%s\"/>\n", $1 if /int (\w+) = \d+;/; END { print "</resources>\n" }' \
  "$base/src/main/java/com/aldatix/ViewIds.java" > "$gen/ids.xml"
perl -ne 'BEGIN { print "<resources>\n" } printf "  <public type=\"id\" name=\"%s\" id=\"0x%08x\"/>\n", $1, $2 if /int (\w+) = (\d+);/; END { print "</resources>\n" }' \
  "$base/src/main/java/com/aldatix/ViewIds.java" > "$gen/public.xml"

res_args=(-S "$target/res-gen" -S "$base/src/main/res")
packages=()
for dir in "$target"/aar/*/; do
  name=$(basename "$dir")
  grep -qx "$name" "$base/build/aar-classes-only.txt" && continue
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  [ -d "$dir/res" ] && packages+=("$(perl -ne 'if (/package="([^"]+)"/) { print $1; exit }' "$dir/AndroidManifest.xml")")
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
find "$target/generated-sources/r" -name R.java -exec perl -0pi -e 's#/\*\*.*?\*/\s*##gs' {} +

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.baktat.blgstuttgart
EOF
