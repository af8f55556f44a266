#!/usr/bin/env python3
"""Stand-in for the scale portal (sign-in and record upload; a server not rebuilt here).

An HTTP server on 127.0.0.1, reached as the JVM's proxy (http.proxyHost/Port for plain http,
https.proxyHost/Port for https), so the app's URLs stay as they are. An https request comes as a
CONNECT; the tunnel ends here, in TLS with the certificate and key given (the JVM has to trust
that certificate). It prints every request it gets.
- POST .../Farm_GUID_Request.aspx {EMail, PW}: the farm GUID of the matching account, else char 21.
- POST .../Record_Records_JSON.aspx {DongleGUID, FarmGUID, GT460Record}: for a known farm GUID the
  record is appended to the records file and it answers OK, else char 21.

    python3 stubs/portal.py [--port 8080] [--accounts stubs/accounts.json] [--records records.jsonl]
                            [--cert portal.pem --key portal.key]
"""
import argparse
import json
import os
import ssl
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

REFUSED = "\x15"


class Portal(BaseHTTPRequestHandler):
    accounts = []
    records_file = ""
    tls = None

    def do_CONNECT(self):
        if self.tls is None:
            return self.answer(501, "")
        print("CONNECT %s" % self.path, flush=True)
        self.send_response(200, "Connection established")
        self.end_headers()
        Portal(self.tls.wrap_socket(self.connection, server_side=True), self.client_address, self.server)
        self.close_connection = True

    def do_POST(self):
        path = urlsplit(self.path).path
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        print("POST %s %s" % (path, body), flush=True)
        try:
            request = json.loads(body)
        except ValueError:
            return self.answer(400, "")
        if path.endswith("/Farm_GUID_Request.aspx"):
            match = [a for a in self.accounts if a["EMail"] == request.get("EMail") and a["PW"] == request.get("PW")]
            self.answer(200, match[0]["FarmGUID"] if match else REFUSED)
        elif path.endswith("/Record_Records_JSON.aspx"):
            if any(a["FarmGUID"] == request.get("FarmGUID") for a in self.accounts):
                with open(self.records_file, "a") as records:
                    records.write(json.dumps(request) + "\n")
                self.answer(200, "OK")
            else:
                self.answer(200, REFUSED)
        else:
            self.answer(404, "")

    def answer(self, status, text):
        data = text.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--accounts", default=os.path.join(here, "accounts.json"))
    parser.add_argument("--records", default="records.jsonl")
    parser.add_argument("--cert")
    parser.add_argument("--key")
    args = parser.parse_args()
    if args.cert:
        Portal.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        Portal.tls.load_cert_chain(args.cert, args.key)
    with open(args.accounts) as accounts:
        Portal.accounts = json.load(accounts)
    Portal.records_file = args.records
    print("portal on 127.0.0.1:%d" % args.port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", args.port), Portal).serve_forever()


if __name__ == "__main__":
    main()
