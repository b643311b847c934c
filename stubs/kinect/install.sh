#!/bin/bash
# Stand-in for the Kinect: builds the stand-in OpenNI module from every stubs/kinect/*.cpp, registers it with
# OpenNI, and installs /etc/kinect.conf and macOS's /usr/sbin/system_profiler for the two stand-in Kinects.
# Run as root; running it again rebuilds and re-registers.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
lib=/usr/lib/libnimKinectStandIn.so
packages=(libopenni-java libopenni-dev openni-utils g++)

if ! dpkg-query -W -f='${Status}\n' "${packages[@]}" 2>/dev/null | grep -c '^install ok installed$' | grep -qx "${#packages[@]}"; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends "${packages[@]}"
fi

# KinectModule.cpp holds the module itself (XN_EXPORT_MODULE), so it comes first: the other files' nodes add
# themselves to it as the library is loaded. Every file may include XnModuleCppRegistratration.h, whose
# functions are the same in all of them, hence --allow-multiple-definition.
sources=("$here/KinectModule.cpp")
for f in "$here"/*.cpp; do
    [ "$f" = "$here/KinectModule.cpp" ] || sources+=("$f")
done
g++ -std=c++17 -O2 -shared -fPIC -pthread -w -I/usr/include/ni -I"$here" "${sources[@]}" \
    -Wl,--allow-multiple-definition -lOpenNI -o "$lib.new"
mv -f "$lib.new" "$lib"

niReg -u "$lib" >/dev/null 2>&1 || true
niReg "$lib"

install -m 644 "$here/kinect.conf" /etc/kinect.conf
install -m 755 "$here/system_profiler" /usr/sbin/system_profiler
