#!/usr/bin/env bash
# Stand-in for the site's CpuThreadDump.sh, which this machine lacks. Given a WebLogic server name
# as $1, it writes that server's per-thread CPU snapshot and a thread dump into one file in the
# working folder and prints the file's name. Install it with
#   install -D stubs/CpuThreadDump.sh /u01/setup/scripts/CpuThreadDump.sh
name="$1"
pid=$(ps -ef | NAME="$name" awk '{ for (i = 8; i <= NF; i++) if ($i == "-Dweblogic.Name=" ENVIRON["NAME"]) { print $2; exit } }')
if [ -z "$pid" ]; then
	echo "No WebLogic server named '$name' is running" >&2
	exit 1
fi
file="${name}_$(date +%Y%m%d_%H%M%S).cpu"
{
	top -H -b -n 1 -p "$pid"
	jstack "$pid"
} > "$file"
echo "$file"
