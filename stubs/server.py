#!/usr/bin/env python3
"""Stand-in for the CMS server, which can't be had here.

One process on localhost, port 80 by default (the libraries keep only scheme and host of their URLs):
- GET /cms/config: the CMS. Signs the configuration in cms_config.json with the test key (RS256,
  through openssl) and answers {"configfile": "<JWT>"}; the file is read on every request.
"""
import argparse
import base64
import json
import subprocess
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

HERE = Path(__file__).resolve().parent


def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def sign_jwt(claims, key_file):
    signing_input = b64url(json.dumps({"alg": "RS256", "typ": "JWT"}).encode()) + "." + b64url(json.dumps(claims).encode())
    signature = subprocess.run(["openssl", "dgst", "-sha256", "-sign", str(key_file)], input=signing_input.encode(),
                               capture_output=True, check=True).stdout
    return signing_input + "." + b64url(signature)


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path == "/cms/config":
            claims = json.loads(Path(self.server.args.config).read_text())
            return self.answer(200, {"configfile": sign_jwt(claims, self.server.args.key)})
        self.answer(404, {"error": "not found"})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=80)
    parser.add_argument("--config", default=HERE / "cms_config.json", help="configuration the CMS signs")
    parser.add_argument("--key", default=HERE / "cms_test_key.pem", help="private key the CMS signs with")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("localhost", args.port), Handler)
    server.args = args
    print(f"stand-in server on http://localhost:{server.args.port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
