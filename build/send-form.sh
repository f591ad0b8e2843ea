#!/usr/bin/env bash
# Example for the README's walk: Bob, through the server stand-in's API (the URL that
# build/run-app.sh prints), sends ANN_EMAIL a one-page form with a text field "name" and a
# signature field "sign" for her to fill. The fields are written in the PDF engine stand-in's
# own saved form (stubs/kmpdf/kmpdf.c), as a sender's app saves them. With ATTACHMENT, the form
# also asks her for a required attachment of that name. Bob signs up at the first run and signs
# in at the next, so that a try can send several forms. With NEXT_EMAIL, that signer signs after
# her, in a text field "next" of their own.
#   bash build/send-form.sh SERVER_URL [ANN_EMAIL [ATTACHMENT [NEXT_EMAIL]]]
set -euo pipefail
url=${1%/}/ ann=${2:-ann@example.org} asks=${3:+"[{\"file_name\":\"$3\",\"force\":true}]"}
after=${4:+",{\"email\":\"$4\",\"pdf_object_info\":[\"next\"],\"xfdf_info\":[{\"object_id\":\"next\",\"page\":0}]}"} nl=$'\n'
hex() { printf %s "$1" | od -An -tx1 | tr -d ' \n'; }
pdf=$(mktemp)
printf '%%PDF-1.4\n1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 612 792] >>\nendobj\n3 0 obj\n<< /Type /Page /Parent 2 0 R >>\nendobj\ntrailer\n<< /Size 4 /Root 1 0 R >>\n%%%%EOF\n' > "$pdf"
printf '\n%%KMPDF-STANDIN v1\n%%A page=0 type=20 wtype=3 rect=100,300,300,340 fs=14 fname=%s\n%%A page=0 type=20 wtype=6 rect=100,100,300,160 fname=%s\n%s%%KMPDF-STANDIN end\n' "$(hex name)" "$(hex sign)" "${4:+%A page=0 type=20 wtype=3 rect=100,500,300,540 fs=14 fname=$(hex next)$nl}" >> "$pdf"
json() { curl -sf -H 'Content-Type: application/json' ${auth:+-H "Authorization: $auth"} -X "$1" "$url$2" -d "$3"; }
field() { sed -n "s/.*\"$1\":\"\([^\"]*\)\".*/\1/p"; }
login=$(json POST api/v1/members '{"name":"Bob","email":"bob@example.org","password":"secret123"}' || json POST api/v1/login '{"email":"bob@example.org","password":"secret123"}') # signs in once signed up
auth="$(echo "$login" | field token_type) $(echo "$login" | field access_token)"
task=$(json POST api/v1/tasks "{\"file_name\":\"Lease.pdf\",\"stages\":[{\"email\":\"$ann\",\"name\":\"Ann\",\"pdf_object_info\":[\"name\",\"sign\"],\"xfdf_info\":[{\"object_id\":\"name\",\"page\":0},{\"object_id\":\"sign\",\"page\":0}],\"attachment_setting\":${asks:-[]}}$after]}")
id=$(echo "$task" | sed -n 's/.*"task_id":\([0-9]*\).*/\1/p')
put=$url"storage/$(echo "$task" | field bucket_name)/$(echo "$task" | field object_key)?X-Amz-Credential=$(echo "$task" | field access_key_id)%2F20260101%2Fus-east-1%2Fs3%2Faws4_request&X-Amz-Security-Token=$(echo "$task" | field session_token)"
curl -sf -X PUT --data-binary @"$pdf" "$put" >/dev/null
json POST "api/v1/tasks/$id/start" '{}' >/dev/null
rm -f "$pdf"
echo "task $id sent to $ann${4:+, then $4}"
