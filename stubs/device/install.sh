#!/bin/sh
# Installs the device stand-in (needs root): its tools into /system/bin, where the app and the libsu
# stand-in call them, and a property store in /data/property with adbd stopped on port 5555.
set -e
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p /system/bin /data/property
for tool in getprop setprop start stop reboot adbd; do
  install -m 755 "$here/$tool" /system/bin/$tool
done
PATH=/system/bin:$PATH
stop adbd
setprop service.adb.tcp.port 5555
