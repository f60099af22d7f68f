#!/usr/bin/env bash
# GPS 接收机的替身 (stand-in for the GPS receiver, a device: not rebuilt).
# 用 socat 在当前目录建一对虚拟串口: COM1 (程序端) 和 GPS (接收机端),
# 然后把给定 NMEA 文件的各行 (以 CR LF 结尾) 每秒一行写入接收机端, 到文件尾再从头开始, 直到被停止.
# Usage, from the folder the program runs in: stubs/gps-device.sh stubs/sample.nmea &
set -u
sFile=$1
socat pty,raw,echo=0,link=COM1 pty,raw,echo=0,link=GPS &
iSocat=$!
trap 'kill $iSocat 2>/dev/null' EXIT
trap 'exit 0' INT TERM
while [ ! -e GPS ]; do sleep 0.1; done
exec 3>GPS
while true; do
	while IFS= read -r sLine || [ -n "$sLine" ]; do
		printf '%s\r\n' "${sLine%$'\r'}" >&3
		sleep 1
	done < "$sFile"
done
