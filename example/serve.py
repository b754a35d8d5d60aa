#!/usr/bin/env python3
"""The servers that the example's network calls talk to, on this machine: serves example/site over
https on localhost with the build's test certificate (target/feed.p12, which the start's JVM
trusts), and answers a POST with the body that it got.  Usage: python3 example/serve.py [port]"""
import http.server
import ssl
import subprocess
import sys

port = int(sys.argv[1]) if len(sys.argv) > 1 else 8443
subprocess.run(["openssl", "pkcs12", "-in", "target/feed.p12", "-nodes", "-passin", "pass:solvara",
                "-out", "target/feed.pem"], check=True)


class Handler(http.server.SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory="example/site", **kwargs)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


server = http.server.ThreadingHTTPServer(("localhost", port), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain("target/feed.pem")
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
