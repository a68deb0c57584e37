#!/usr/bin/env python3
"""Stand-in for the servers the libraries talk to, which can't be had here.

One process on localhost, port 80 by default (the libraries keep only scheme and host of their URLs):
- GET /cms/config: the CMS. Signs the configuration in cms_config.json with the test key (RS256,
  through openssl) and answers {"configfile": "<JWT>"}; the file is read on every request.
"""
import argparse
import base64
import json
import secrets
import gzip
import subprocess
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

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

    def handle_any(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            body = self.read_chunks()
        if self.headers.get("Content-Encoding", "").lower() == "gzip":
            body = gzip.decompress(body)
        url = urlsplit(self.path)
        if self.command == "GET" and url.path == "/cms/config":
            claims = json.loads(Path(self.server.args.config).read_text())
            return self.answer(200, {"configfile": sign_jwt(claims, self.server.args.key)})
        if self.command == "POST" and url.path == "/logger/auth":
            if self.server.args.auth_secret and json.loads(body or "{}").get("secret") == self.server.args.auth_secret:
                token = secrets.token_hex(16)
                self.server.tokens.add(token)
                return self.answer(200, {"token": token})
            return self.answer(401, {"error": "wrong secret"})
        if self.command == "POST" and url.path == "/logger/logs":
            auth = self.headers.get("Authorization", "")
            if not auth.startswith("Bearer ") or auth[7:] not in self.server.tokens:
                return self.answer(401, {"error": "unknown token"})
            print(json.dumps(json.loads(body)), flush=True)
            return self.answer(200, {})
        self.answer(200, {"method": self.command, "path": url.path, "query": parse_qs(url.query),
                          "headers": dict(self.headers), "body": body.decode(errors="replace")})

    def read_chunks(self):
        body = b""
        while size := int(self.rfile.readline().split(b";")[0], 16):
            body += self.rfile.read(size)
            self.rfile.readline()
        self.rfile.readline()
        return body

    do_GET = do_POST = do_PUT = do_DELETE = handle_any


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=80)
    parser.add_argument("--config", default=HERE / "cms_config.json", help="configuration the CMS signs")
    parser.add_argument("--key", default=HERE / "cms_test_key.pem", help="private key the CMS signs with")
    parser.add_argument("--auth-secret", help="secret the logger's auth server accepts (none: it refuses all)")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("localhost", args.port), Handler)
    server.args = args
    server.tokens = set()
    print(f"stand-in server on http://localhost:{server.args.port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
