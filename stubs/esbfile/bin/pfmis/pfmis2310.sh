#!/bin/sh
# Stand-in for the site script /home/esb/esbfile/bin/pfmis/pfmis2310.sh (PFMIS special
# conversion before/after the key-file conversion): leaves the file $1 as it is.
[ -f "$1" ] || { echo "pfmis2310.sh: no file $1" >&2; exit 1; }
