#!/bin/sh
# Run by pom.xml: unpacks the AARs in target/aar into target/classes, compiles src/main/res with
# theirs by Debian's aapt into target/resources.ap_ (for Robolectric) and the libraries' R classes.
set -e
t=target
rm -rf $t/aar-x $t/gen
mkdir -p $t/classes $t/gen $t/aar-x
res=""
packages=""
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
    if [ -d "$d/res" ]; then
        # aapt 1 takes ids only in the form <item type="id" .../>.
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $d/res"
    fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -S src/main/res $res -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/gen -F $t/resources.ap_ --extra-packages "${packages#:}"
javac -nowarn -d $t/classes $(find $t/gen/androidx -name R.java)
