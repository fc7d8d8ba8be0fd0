#!/usr/bin/env python3
"""Stand-in, on this machine, for the licence server api.licensing.example and the IP-location
service ipapi.co: one HTTPS server on port 443. Licences: every key is refused, none is made.
Checkout: each call makes a new session that nothing can pay. IP location: the caller's address
looked up in the table file (one `address latitude longitude` a line).
Usage: server.py CERT KEY TABLE"""
import json, ssl, sys, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

cert, key, table = sys.argv[1:4]
places = {line.split()[0]: line.split()[1:3] for line in open(table) if line.split()}
sessions = set()
LICENSES = '/v1/licenses/'


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        address = self.client_address[0]
        session = self.path.rsplit('/', 1)[-1]
        if self.headers.get('Host', '').split(':')[0] == 'ipapi.co' and self.path == '/json/':
            if address not in places:
                return self.answer(200, {'ip': address, 'error': True, 'reason': 'Not in the table'})
            lat, lon = places[address]
            self.answer(200, {'ip': address, 'latitude': float(lat), 'longitude': float(lon)})
        elif self.path.startswith(LICENSES + 'checkout/') and session in sessions:
            self.answer(200, {'id': session, 'status': 'unpaid'})
        else:
            self.answer(404, {'error': 'Not found'})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if self.path == LICENSES + 'stripe/create-checkout-session':
            session = uuid.uuid4().hex
            sessions.add(session)
            url = 'https://api.licensing.example' + LICENSES + 'checkout/' + session
            self.answer(200, {'id': session, 'checkoutUrl': url})
        elif self.path in (LICENSES + 'activate', LICENSES + 'validate'):
            try:
                licence_key = json.loads(body).get('licenseKey')
            except (ValueError, AttributeError):
                licence_key = None
            if licence_key:
                self.answer(404, {'error': 'Unknown licence key'})
            else:
                self.answer(400, {'error': 'licenseKey missing'})
        else:
            self.answer(404, {'error': 'Not found'})


server = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(cert, key)
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
