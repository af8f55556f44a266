#!/usr/bin/env python3
"""Stand-in for the scale's WiFi dongle (a device, not rebuilt here).

A TCP server on 127.0.0.1 that speaks the app's side of the wire as SocketManager reads it:
from the moment it accepts it sends the display every 250 ms (main message and annunciators),
answers key commands, queries and changes, and prints every request it gets.

    python3 stubs/dongle.py [--port 5527] [--weight 1234]
"""
import argparse
import socket
import threading
import time

ESC, EOT, KEY, QUERY, END, ENQ = "\x1b", "\x04", "\x1a", "\x10", "\x17", "\x05"

# Annunciator bits, as Constants.ANN_Bit_*.
ANN_OFF, GROSS, NET, KG, MOTION = 0x404040, 0x404044, 0x424040, 0x404041, 0x414040
VERSION_PREFIX = "ZaltaVan Wifi - "  # what processVersionMac looks for after <VER=>


class Scale:
    """The indicator's state: what it shows and what it answers."""

    def __init__(self, weight):
        self.gross = weight
        self.tare = 0
        self.net_mode = False
        self.country = "NZ"
        self.ssid = ""
        self.mac = "02:00:00:00:55:27"
        self.version = "1.0"
        self.ticket = 0

    def shown(self):
        return self.gross - self.tare if self.net_mode else self.gross

    def frames(self):
        mode = NET if self.net_mode else GROSS
        steady = ANN_OFF | mode | KG
        return (ESC + "Om02" + "0" + "%06d" % self.shown() + EOT
                + ESC + "Oa" + chars3(steady | MOTION) + chars3(steady) + EOT)

    def print_block(self):
        """Three lines shaped as processPrintMessages' pattern wants; the last one ends with a space,
        where onProgressUpdate ends the record, and the block is long enough for its rule."""
        self.ticket += 1
        now = time.localtime()
        label = "NET" if self.net_mode else "GROSS"
        return ("%06d,%s,%s\r\n" % (self.ticket, time.strftime("%m/%d/%Y", now), time.strftime("%H:%M", now))
                + "PEN 01,01,%07d,kg\r\n" % self.shown()
                + ("%s %07d kg" % (label, self.shown())).ljust(26) + "\r\n")


def chars3(bits):
    return "".join(chr((bits >> shift) & 0xFF) for shift in (16, 8, 0))


class Connection:
    def __init__(self, sock, scale):
        self.sock = sock
        self.scale = scale
        self.lock = threading.Lock()
        self.buffer = ""

    def send(self, text):
        with self.lock:
            self.sock.sendall(text.encode("latin-1"))

    def display_loop(self):
        try:
            while True:
                self.send(self.scale.frames())
                time.sleep(0.25)
        except OSError:
            pass

    def read_loop(self):
        try:
            while True:
                data = self.sock.recv(1024)
                if not data:
                    break
                self.buffer += data.decode("latin-1")
                self.handle()
        except OSError:
            pass
        print("disconnected", flush=True)
        self.sock.close()

    def handle(self):
        while self.buffer:
            first = self.buffer[0]
            if first == ENQ:
                print("keep-alive", flush=True)
                self.buffer = self.buffer[1:]
            elif first == KEY:
                if len(self.buffer) < 5:
                    return
                code, counter = self.buffer[1:3], self.buffer[3:5]
                self.buffer = self.buffer[5:]
                self.key(code, counter)
            elif first == QUERY:
                end = self.buffer.find(END)
                if end < 0:
                    return
                request, self.buffer = self.buffer[1:end], self.buffer[end + 1:]
                self.query(request)
            else:
                print("ignored %r" % first, flush=True)
                self.buffer = self.buffer[1:]

    def key(self, code, counter):
        scale = self.scale
        names = {"10": "gross/net", "40": "tare", "05": "zero", "23": "print", "20": "pause", "33": "enter"}
        print("key %s (%s) counter %s" % (code, names.get(code, "unknown"), counter), flush=True)
        if code == "10":
            scale.net_mode = not scale.net_mode
        elif code == "40":
            scale.tare = scale.gross
            scale.net_mode = True
        elif code == "05":
            scale.gross = 0
        elif code == "23":
            self.send(scale.print_block())

    def query(self, request):
        scale = self.scale
        print("query %s" % request, flush=True)
        if request == "<MAC?>":
            self.send("<MAC=>" + scale.mac + END)
        elif request == "<VER?>":
            self.send("<VER=>" + VERSION_PREFIX + scale.version + END)
        elif request == "<COUNTRY?>":
            self.send("<COUNTRY?>" + scale.country + END)
        elif request.startswith("<COUNTRY=>"):
            scale.country = request[len("<COUNTRY=>"):]
        elif request.startswith("<SSID=>"):
            scale.ssid = request[len("<SSID=>"):]
            print("ssid kept: %s" % scale.ssid, flush=True)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=5527)
    parser.add_argument("--weight", type=int, default=1234, help="the gross weight it starts from")
    args = parser.parse_args()
    scale = Scale(args.weight)
    server = socket.create_server(("127.0.0.1", args.port))
    print("dongle on 127.0.0.1:%d" % args.port, flush=True)
    while True:
        sock, peer = server.accept()
        print("connected from %s:%d" % peer, flush=True)
        connection = Connection(sock, scale)
        threading.Thread(target=connection.display_loop, daemon=True).start()
        threading.Thread(target=connection.read_loop, daemon=True).start()


if __name__ == "__main__":
    main()
