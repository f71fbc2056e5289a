#!/usr/bin/env python3
"""Stand-in for the satellite imagery tile server (online World Imagery can't be reached here).

Serves GET /tile/{z}/{y}/{x} as a 256x256 PNG of one solid colour computed from z, x and y, so
each tile is different and can be checked. Point the app at it with the Java system property
tortavan.satellite=http://127.0.0.1:PORT/tile/{z}/{y}/{x}.

    python3 stubs/imagery/server.py --port 8081
"""
import argparse
import struct
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def tile_png(z, x, y, size=256):
    colour = bytes(((x * 53 + 40) % 256, (y * 97 + 80) % 256, (z * 31 + 120) % 256))
    raw = (b"\x00" + colour * size) * size

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        parts = self.path.strip("/").split("/")
        try:
            if len(parts) != 4 or parts[0] != "tile":
                raise ValueError
            z, y, x = (int(p) for p in parts[1:])
            if not (0 <= z <= 22 and 0 <= x < 2 ** z and 0 <= y < 2 ** z):
                raise ValueError
        except ValueError:
            self.send_error(404)
            return
        body = tile_png(z, x, y)
        self.send_response(200)
        self.send_header("Content-Type", "image/png")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8081)
    port = ap.parse_args().port
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("imagery stand-in on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
