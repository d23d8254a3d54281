#!/usr/bin/env python3
"""Stand-in for the messenger's server: a small local server for running and testing the
client on this machine. It is not the real service.

It answers the client's own frames from the accounts in accounts.json (kept in memory, never
written back): FLAP over TCP, the same FLAP frames in HTTP bodies (POST /flap), an HTTP proxy
for the fixed addresses updates.example, service.example and www.service.example (the last
over TLS with a certificate made here with openssl), and SOCKS4/4a/5 and HTTP CONNECT tunnels
to this machine for the client's proxy transport.

    python3 stubs/server.py [--flap 5190] [--http 8080] [--socks 1080]
                            [--data stubs/accounts.json] [--certdir DIR]
"""

import argparse
import hashlib
import json
import os
import random
import secrets
import shutil
import socket
import socketserver
import ssl
import struct
import subprocess
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
LOCAL_HOSTS = ("127.0.0.1", "localhost")
LOCK = threading.RLock()        # guards all shared state below
IDLE_HTTP_SECONDS = 60


def log(*parts):
    print(*parts, file=sys.stderr, flush=True)


# ---------------------------------------------------------------- wire helpers (big-endian)

def word(v):
    return struct.pack(">H", v & 0xFFFF)


def dword(v):
    return struct.pack(">I", v & 0xFFFFFFFF)


def bstr(s):
    b = s.encode() if isinstance(s, str) else s
    return bytes([len(b)]) + b


def sstr(s):
    b = s.encode() if isinstance(s, str) else s
    return word(len(b)) + b


def tlv(t, v):
    return word(t) + word(len(v)) + v


def flap(channel, seq, payload):
    return struct.pack(">BBHH", 0x2A, channel, seq, len(payload)) + payload


class Reader:
    """Reads a SNAC body front to back; a short read raises ValueError."""

    def __init__(self, data):
        self.data, self.pos = data, 0

    def take(self, n):
        if self.pos + n > len(self.data):
            raise ValueError("short data")
        self.pos += n
        return self.data[self.pos - n:self.pos]

    def byte(self):
        return self.take(1)[0]

    def word(self):
        return struct.unpack(">H", self.take(2))[0]

    def bstr(self):
        return self.take(self.byte()).decode("utf-8", "replace")

    def sbytes(self):
        return self.take(self.word())

    def str(self):
        return self.sbytes().decode("utf-8", "replace")

    def left(self):
        return len(self.data) - self.pos

    def rest(self):
        return self.take(self.left())

    def tlvs(self, end=None):
        end = len(self.data) if end is None else end
        out = {}
        while self.pos + 4 <= end:
            t = self.word()
            out[t] = self.take(self.word())
        return out


# ---------------------------------------------------------------- registration code image

# 5x7 glyphs: seven rows of five bits, two hex digits a row
FONT = {
    "0": "0E11131519110E", "1": "040C040404040E", "2": "0E11010204081F",
    "3": "1F02040201110E", "4": "02060A121F0202", "5": "1F101E0101110E",
    "6": "0608101E11110E", "7": "1F010204080808", "8": "0E11110E11110E",
    "9": "0E11110F01020C", "A": "0E11111F111111", "B": "1E11111E11111E",
    "C": "0E11101010110E", "D": "1C12111111121C", "E": "1F10101E10101F",
    "F": "1F10101E101010", "G": "0E11101711110F", "H": "1111111F111111",
    "I": "0E04040404040E", "J": "0702020202120C", "K": "11121418141211",
    "L": "1010101010101F", "M": "111B1515111111", "N": "11111915131111",
    "O": "0E11111111110E", "P": "1E11111E101010", "Q": "0E11111115120D",
    "R": "1E11111E141211", "S": "0F10100E01011E", "T": "1F040404040404",
    "U": "1111111111110E", "V": "11111111110A04", "W": "1111111515150A",
    "X": "11110A040A1111", "Y": "1111110A040404", "Z": "1F01020408101F",
}
CODE_CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"     # no 0/O or 1/I to confuse


def code_png(code, scale=3, width=100, height=30):
    """A grayscale PNG with the code drawn in the bitmap font, with a little noise."""
    px = bytearray([255]) * (width * height)
    x = (width - len(code) * (5 * scale + 3) + 3) // 2
    for ch in code:
        rows, top = FONT[ch], 3 + random.randint(0, 3)
        for ry in range(7):
            bits = int(rows[2 * ry:2 * ry + 2], 16)
            for rx in range(5):
                if bits & (0x10 >> rx):
                    for dy in range(scale):
                        at = (top + ry * scale + dy) * width + x + rx * scale
                        px[at:at + scale] = bytes(scale)
        x += 5 * scale + 3
    for _ in range(80):
        px[random.randrange(width * height)] = 150
    raw = b"".join(b"\0" + px[y * width:(y + 1) * width] for y in range(height))

    def chunk(kind, data):
        return dword(len(data)) + kind + data + dword(zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 0, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


# ---------------------------------------------------------------- accounts

def item_from_json(j):
    tlvs = {}
    if j.get("nick"):
        tlvs[0x131] = j["nick"].encode()
    if j.get("awaiting"):
        tlvs[0x66] = b""
    return {"name": j.get("name", ""), "gid": j.get("gid", 0), "iid": j.get("iid", 0),
            "type": j.get("type", 0), "tlvs": tlvs}


def load_data(path):
    with open(path, encoding="utf-8") as f:
        data = json.load(f)
    accounts = {}
    for a in data["accounts"]:
        acct = {k: str(a.get(k, "")) for k in ("uin", "password", "nick", "first", "last", "email")}
        acct["privacy"] = int(a.get("privacy", 1))
        acct["roster"] = [item_from_json(i) for i in a.get("roster", [])]
        accounts[acct["uin"]] = acct
    return accounts, int(data.get("next_uin", 100010))


def settings_bytes(path):
    """The "settings" of the data file in the client's settings format (read on each call)."""
    with open(path, encoding="utf-8") as f:
        settings = json.load(f).get("settings", {})
    out = b""
    for key, value in settings.items():
        if isinstance(value, bool):
            out += b"\x03" + word(int(key)) + bytes([int(value)])
        elif isinstance(value, int):
            out += b"\x02" + word(int(key)) + struct.pack(">i", value)
        else:
            out += b"\x01" + word(int(key)) + sstr(str(value))
    return out


# ---------------------------------------------------------------- sessions and SNACs

class Session:
    """One client connection (TCP or HTTP); frames for it wait in `out`."""

    def __init__(self, sid):
        self.sid = sid
        self.cond = threading.Condition(LOCK)
        self.out, self.inbuf = [], b""
        self.seq = random.randrange(0x8000)
        self.uin, self.online, self.ended = None, False, False
        self.status, self.dc, self.caps = 0, bytes(37), b""
        self.seen, self.watch = set(), set()     # contacts told online; temporary contacts
        self.code = None                         # registration code shown to this connection
        self.last = time.time()

    def push(self, channel, payload):
        if self.ended:
            return
        self.seq = (self.seq + 1) & 0xFFFF
        self.out.append(flap(channel, self.seq, payload))
        self.cond.notify_all()

    def snac(self, family, subtype, request_id, data):
        self.push(2, struct.pack(">HHHI", family, subtype, 0, request_id) + data)


class Hub:
    """All server state and the SNAC handlers; every method runs with LOCK held."""

    def __init__(self, data_path):
        self.data_path = data_path
        self.accounts, self.next_uin = load_data(data_path)
        self.by_uin = {}        # signed-in sessions
        self.http = {}          # HTTP transport sessions by sid
        self.connector = {}     # connector.php session -> uin
        self.install_id = 1000
        self.handlers = {
            (0x17, 2): self.login, (1, 0x1E): self.set_status, (2, 4): self.set_caps,
            (0x13, 5): self.roster, (1, 2): self.ready,
            (0x13, 8): self.edit, (0x13, 9): self.edit, (0x13, 0x0A): self.edit,
            (0x13, 0x11): None, (0x13, 0x12): None, (0x13, 0x16): self.remove_me,
            (0x13, 0x18): self.auth_request, (0x13, 0x1A): self.auth_reply,
            (4, 6): self.message, (4, 0x0B): self.relay, (4, 0x14): self.relay,
            (3, 5): self.unwatch, (0x15, 2): self.search, (0x15, 4): self.set_nick,
            (0x17, 0x0C): self.reg_image, (0x17, 4): self.register,
        }

    def new_session(self, http=False):
        s = Session(secrets.token_hex(8))
        if http:
            self.http[s.sid] = s
        return s

    # -- frames

    def feed(self, s, data):
        s.inbuf += data
        while len(s.inbuf) >= 6 and not s.ended:
            if s.inbuf[0] != 0x2A:
                log("bad frame start, closing", s.sid)
                self.end(s)
                return
            channel, _, length = struct.unpack(">BHH", s.inbuf[1:6])
            if len(s.inbuf) < 6 + length:
                return
            payload, s.inbuf = s.inbuf[6:6 + length], s.inbuf[6 + length:]
            if channel == 2 and len(payload) >= 10:
                self.dispatch(s, payload)
            elif channel == 4:
                self.end(s)
            # channel 1 (hello) and 5 (keepalive) need nothing

    def dispatch(self, s, payload):
        family, subtype, _, request_id = struct.unpack(">HHHI", payload[:10])
        key = (family, subtype)
        if key not in self.handlers:
            log("unhandled SNAC %x/%x from %s" % (family, subtype, s.uin or s.sid))
            return
        handler = self.handlers[key]
        if handler is None or (s.uin is None and family != 0x17):
            return
        try:
            handler(s, request_id, Reader(payload[10:]), subtype)
        except (ValueError, IndexError, struct.error) as e:
            log("bad SNAC %x/%x: %s" % (family, subtype, e))

    def end(self, s, kick=False):
        if s.ended:
            return
        if kick:
            s.push(4, b"")
        s.ended, s.online = True, False
        s.cond.notify_all()
        if s.uin and self.by_uin.get(s.uin) is s:
            del self.by_uin[s.uin]
            log("signed off", s.uin)
            self.announce(s)

    # -- presence

    def listed(self, s):
        """Who session s gets presence for: buddies in its roster and temporary contacts."""
        roster = self.accounts[s.uin]["roster"]
        return {i["name"] for i in roster if i["type"] == 0} | s.watch

    def visible(self, owner, viewer_uin):
        acct = self.accounts[owner.uin]
        mode = 3 if owner.status & 0x100 else acct["privacy"]
        names = lambda t: {i["name"] for i in acct["roster"] if i["type"] == t}
        return (mode == 1 or (mode == 3 and viewer_uin in names(2))
                or (mode == 4 and viewer_uin not in names(3))
                or (mode == 5 and viewer_uin in names(0)))

    def presence(self, o):
        return (bstr(o.uin) + word(0) + word(3) + tlv(6, dword(o.status))
                + tlv(0x0C, o.dc) + tlv(0x0D, o.caps))

    def view(self, v, uin, force=False):
        """Tells viewer v the presence of uin if it changed (or always, with force)."""
        if not v.online:
            return
        o = self.by_uin.get(uin)
        shown = (o is not None and o.online and uin in self.listed(v)
                 and self.visible(o, v.uin))
        if shown and (force or uin not in v.seen):
            v.seen.add(uin)
            v.snac(3, 0x0B, 0, self.presence(o))
        elif not shown and uin in v.seen:
            v.seen.discard(uin)
            v.snac(3, 0x0C, 0, bstr(uin))

    def announce(self, o):
        """Sends o's presence (or its going offline) to everyone who lists it."""
        for v in list(self.by_uin.values()):
            if v is not o and v.online and (o.uin in v.seen or o.uin in self.listed(v)):
                self.view(v, o.uin, force=True)

    # -- sign-in, status, roster

    def login(self, s, rid, r, _):
        tlvs = r.tlvs()
        uin = tlvs.get(1, b"").decode("utf-8", "replace")
        acct = self.accounts.get(uin)
        if acct is None or tlvs.get(0x25) != hashlib.md5(acct["password"].encode()).digest():
            log("login refused", uin)
            s.snac(0x17, 3, rid, tlv(1, uin.encode()) + tlv(8, word(5)))
            return
        old = self.by_uin.get(uin)
        if old is not None and old is not s:
            log("second login of", uin, "- closing the older session")
            self.end(old, kick=True)
        s.uin = uin
        self.by_uin[uin] = s
        log("signed in", uin, s.sid)
        s.snac(0x17, 3, rid, tlv(1, uin.encode()) + tlv(6, os.urandom(8)))

    def set_status(self, s, rid, r, _):
        tlvs = r.tlvs()
        if 6 in tlvs and len(tlvs[6]) >= 4:
            s.status = struct.unpack(">I", tlvs[6][:4])[0]
        if 0x0C in tlvs:
            s.dc = tlvs[0x0C]
        if s.online:
            self.announce(s)

    def set_caps(self, s, rid, r, _):
        s.caps = r.rest()
        if s.online:
            self.announce(s)

    def encode_item(self, acct, item):
        tlvs = dict(item["tlvs"])
        if item["type"] == 4:
            tlvs[0xCA] = bytes([acct["privacy"]])
        body = b"".join(tlv(t, v) for t, v in tlvs.items())
        return (sstr(item["name"]) + word(item["gid"]) + word(item["iid"])
                + word(item["type"]) + word(len(body)) + body)

    def roster(self, s, rid, r, _):
        acct = self.accounts[s.uin]
        items = b"".join(self.encode_item(acct, i) for i in acct["roster"])
        s.snac(0x13, 6, rid, b"\0" + word(len(acct["roster"])) + items + dword(0))

    def ready(self, s, rid, r, _):
        s.online = True
        for uin in self.listed(s):
            self.view(s, uin)
        self.announce(s)

    # -- roster edits

    @staticmethod
    def same(cur, item, loose):
        """Whether roster entry cur is the one item names (loose: an update may move a buddy)."""
        t = item["type"]
        if cur["type"] != t:
            return False
        if t == 4:                      # the one privacy item
            return True
        if t == 1:
            return cur["gid"] == item["gid"]
        if t == 0:
            return cur["name"] == item["name"] and (
                cur["gid"] == item["gid"] or (loose and cur["iid"] == item["iid"]))
        if t in (2, 3, 14):             # visible, invisible and ignore lists
            return cur["name"] == item["name"]
        return (cur["gid"], cur["iid"]) == (item["gid"], item["iid"])

    def apply(self, acct, item, op, touched):
        """One item of 0x13/8 (add), 9 (update) or 0x0A (delete); returns its result word."""
        roster = acct["roster"]
        privacy = item["tlvs"].pop(0xCA, b"") if item["type"] == 4 else b""
        cur = next((c for c in roster if self.same(c, item, op == 9)), None)
        if item["type"] == 0:
            touched.add(item["name"])
        if op == 8:
            if cur is not None:
                return 3
            roster.append(item)
        elif cur is None:
            return 2
        elif op == 9:
            cur.update(item)
        else:
            roster.remove(cur)
            if cur["type"] == 1:        # a group goes with its buddies
                for buddy in [i for i in roster if i["type"] == 0 and i["gid"] == cur["gid"]]:
                    roster.remove(buddy)
                    touched.add(buddy["name"])
        if privacy and op != 0x0A:
            acct["privacy"] = privacy[0]
        return 0

    def edit(self, s, rid, r, op):
        acct, results, touched = self.accounts[s.uin], b"", set()
        while r.left() > 0:
            name = r.str()
            gid, iid, kind, length = struct.unpack(">HHHH", r.take(8))
            item = {"name": name, "gid": gid, "iid": iid, "type": kind,
                    "tlvs": Reader(r.take(length)).tlvs()}
            results += word(self.apply(acct, item, op, touched))
        s.snac(0x13, 0x0E, rid, results)
        for uin in touched:
            self.view(s, uin)
        if s.online:
            self.announce(s)   # the lists decide who sees this account

    def remove_me(self, s, rid, r, _):
        uin = r.bstr()
        acct = self.accounts.get(uin)
        if acct is not None:
            acct["roster"] = [i for i in acct["roster"] if not (i["type"] == 0 and i["name"] == s.uin)]
            if uin in self.by_uin:
                self.view(self.by_uin[uin], s.uin)

    def auth_request(self, s, rid, r, _):
        uin, reason = r.bstr(), r.sbytes()
        if uin in self.by_uin:
            self.by_uin[uin].snac(0x13, 0x19, 0, bstr(s.uin) + sstr(reason))

    def auth_reply(self, s, rid, r, _):
        uin, granted, reason = r.bstr(), r.byte(), r.sbytes()
        if granted and uin in self.accounts:
            for i in self.accounts[uin]["roster"]:
                if i["type"] == 0 and i["name"] == s.uin:
                    i["tlvs"].pop(0x66, None)
        if uin in self.by_uin:
            self.by_uin[uin].snac(0x13, 0x1B, 0, bstr(s.uin) + bytes([granted]) + sstr(reason))

    # -- messages

    def message(self, s, rid, r, _):
        cookie, channel, to, rest = r.take(8), r.word(), r.bstr(), r.rest()
        target = self.by_uin.get(to)
        if to not in self.listed(s):
            s.watch.add(to)
            self.view(s, to)
        if target is None:
            s.snac(4, 1, rid, word(4))
            return
        target.snac(4, 7, 0, cookie + word(channel) + bstr(s.uin) + rest)
        if s.uin not in self.listed(target):
            target.watch.add(s.uin)
            self.view(target, s.uin)

    def relay(self, s, rid, r, subtype):
        cookie, channel, to, rest = r.take(8), r.word(), r.bstr(), r.rest()
        if to in self.by_uin:
            self.by_uin[to].snac(4, subtype, 0, cookie + word(channel) + bstr(s.uin) + rest)

    def unwatch(self, s, rid, r, _):
        uin = r.bstr()
        s.watch.discard(uin)
        if uin not in self.listed(s):
            s.seen.discard(uin)

    # -- user info

    def search(self, s, rid, r, _):
        fields = [r.str().strip() for _ in range(r.word())][:5]
        fields += [""] * (5 - len(fields))
        found = []
        if any(fields):
            for acct in self.accounts.values():
                if fields[0] and acct["uin"] != fields[0]:
                    continue
                if all(f.lower() in acct[k].lower() for f, k in
                       zip(fields[1:], ("nick", "first", "last", "email")) if f):
                    found.append(acct)
        records = b""
        for acct in found:
            o = self.by_uin.get(acct["uin"])
            rec = [""] * 37
            rec[1:5] = [acct["nick"], acct["first"], acct["last"], acct["email"]]
            rec[5] = "1" if o is not None and o.online and self.visible(o, s.uin) else "0"
            rec[36] = acct["uin"]
            records += sstr("\t".join(rec))
        s.snac(0x15, 3, rid, word(len(found)) + records)

    def set_nick(self, s, rid, r, _):
        self.accounts[s.uin]["nick"] = r.str()
        s.snac(0x15, 5, rid, word(0))

    # -- registration

    def reg_image(self, s, rid, r, _):
        s.code = "".join(random.choice(CODE_CHARS) for _ in range(5))
        log("registration code", s.code)
        png = code_png(s.code)
        s.snac(0x17, 0x0D, rid, sstr("image/png") + word(len(png)) + png)

    def register(self, s, rid, r, _):
        data = r.rest()
        # password length (BE, counts a zero terminator) at 44, password at 46, the zero,
        # two dwords, then word 9 and the code length as a little-endian word, then the code
        plen = struct.unpack(">H", data[44:46])[0]
        password = data[46:46 + plen - 1].decode("utf-8", "replace")
        at = 46 + plen + 8
        if plen < 2 or struct.unpack(">H", data[at:at + 2])[0] != 9:
            raise ValueError("unexpected registration layout")
        clen = struct.unpack("<H", data[at + 2:at + 4])[0]
        code = data[at + 4:at + 4 + clen].decode("utf-8", "replace")
        if s.code is None or code.upper() != s.code.upper():
            log("registration refused: code", repr(code))
            s.snac(0x17, 5, rid, tlv(8, word(0x0E)))
            return
        uin = str(self.next_uin)
        self.next_uin += 1
        s.code = None
        self.accounts[uin] = {"uin": uin, "password": password, "nick": "", "first": "",
                              "last": "", "email": "", "privacy": 1,
                              "roster": [{"name": "", "gid": 0, "iid": 1, "type": 4, "tlvs": {}}]}
        log("registered", uin)
        s.snac(0x17, 5, rid, tlv(1, uin.encode()))

    # -- the HTTPS connector and the update check

    def connector_op(self, q):
        op, sid = q.get("opcode", ""), q.get("session_id", "")
        if op == "101":
            acct = self.accounts.get(q.get("uname", ""))
            if acct is None or acct["password"] != q.get("password"):
                return "ERROR:1001"
            sid = secrets.token_hex(8)
            self.connector[sid] = acct["uin"]
            return "OK:" + sid
        if sid not in self.connector:
            return "ERROR:1004"
        if op == "103":
            self.accounts[self.connector[sid]]["url"] = q.get("url", "")
            log("connector url for", self.connector[sid], q.get("url", ""))
            return "OK:"
        if op == "102":
            del self.connector[sid]
            return "OK:"
        return "ERROR:1000"

    def checkinstall(self, q):
        revision = zlib.crc32(settings_bytes(self.data_path))
        if q.get("nocache"):
            install = q["nocache"]
            head = ""
        else:
            self.install_id += 1
            install = str(self.install_id)
            head = install + "|"
        log("checkinstall user=%s install=%s" % (q.get("user", ""), install))
        return "%s|http://updates.example/settings.bin?id=%s|%d" % (head, install, revision)

    def reap(self):
        now = time.time()
        for sid, s in list(self.http.items()):
            if now - s.last > IDLE_HTTP_SECONDS:
                log("HTTP session idle, ended", s.uin or sid)
                self.end(s)
                del self.http[sid]


# ---------------------------------------------------------------- FLAP over TCP

class FlapHandler(socketserver.BaseRequestHandler):
    def handle(self):
        hub, sock = self.server.hub, self.request
        with LOCK:
            s = hub.new_session()
        writer = threading.Thread(target=self.write_loop, args=(s, sock), daemon=True)
        writer.start()
        try:
            while True:
                data = sock.recv(65536)
                if not data:
                    break
                with LOCK:
                    hub.feed(s, data)
                if s.ended:
                    break
        except OSError:
            pass
        with LOCK:
            hub.end(s)
        writer.join()

    @staticmethod
    def write_loop(s, sock):
        while True:
            with LOCK:
                while not s.out and not s.ended:
                    s.cond.wait()
                chunk, done = b"".join(s.out), s.ended
                s.out.clear()
            try:
                if chunk:
                    sock.sendall(chunk)
            except OSError:
                done = True
            if done:
                try:
                    sock.shutdown(socket.SHUT_RDWR)
                except OSError:
                    pass
                return


# ---------------------------------------------------------------- tunnels

def open_local(host, port):
    """A connection to host:port when host is this machine, else None."""
    if host.lower() not in LOCAL_HOSTS:
        return None
    try:
        return socket.create_connection(("127.0.0.1", port), timeout=10)
    except OSError:
        return None


def pump(read, dst):
    try:
        while True:
            data = read(65536)
            if not data:
                break
            dst.sendall(data)
    except OSError:
        pass
    try:
        dst.shutdown(socket.SHUT_WR)
    except OSError:
        pass


def tunnel(client, target, client_read=None):
    client.settimeout(None)
    target.settimeout(None)
    up = threading.Thread(target=pump, args=(client_read or client.recv, target), daemon=True)
    up.start()
    pump(target.recv, client)
    up.join()
    target.close()


class SocksHandler(socketserver.BaseRequestHandler):
    def recv_exact(self, n):
        data = b""
        while len(data) < n:
            more = self.request.recv(n - len(data))
            if not more:
                raise ConnectionError("closed")
            data += more
        return data

    def recv_until_zero(self):
        data = b""
        while not data.endswith(b"\0"):
            data += self.recv_exact(1)
        return data[:-1].decode("utf-8", "replace")

    def handle(self):
        try:
            version = self.recv_exact(1)[0]
            if version == 4:
                self.socks4()
            elif version == 5:
                self.socks5()
        except (OSError, ConnectionError):
            pass

    def socks4(self):
        cmd, port, ip = struct.unpack(">BH4s", self.recv_exact(7))
        self.recv_until_zero()                           # user id, ignored
        host = socket.inet_ntoa(ip)
        if ip[:3] == b"\0\0\0" and ip[3]:                # SOCKS4a: the name follows
            host = self.recv_until_zero()
        target = open_local(host, port) if cmd == 1 else None
        self.request.sendall(b"\0" + bytes([0x5A if target else 0x5B]) + bytes(6))
        if target:
            tunnel(self.request, target)

    def socks5(self):
        methods = self.recv_exact(self.recv_exact(1)[0])
        method = 2 if 2 in methods else 0 if 0 in methods else 0xFF
        self.request.sendall(bytes([5, method]))
        if method == 0xFF:
            return
        if method == 2:                                  # any user and password are accepted
            self.recv_exact(1)
            self.recv_exact(self.recv_exact(1)[0])
            self.recv_exact(self.recv_exact(1)[0])
            self.request.sendall(b"\x01\x00")
        _, cmd, _, atyp = self.recv_exact(4)
        if atyp == 1:
            host = socket.inet_ntoa(self.recv_exact(4))
        elif atyp == 3:
            host = self.recv_exact(self.recv_exact(1)[0]).decode("utf-8", "replace")
        else:
            self.request.sendall(b"\x05\x08\x00\x01" + bytes(6))
            return
        port = struct.unpack(">H", self.recv_exact(2))[0]
        target = open_local(host, port) if cmd == 1 else None
        code = 0 if target else (7 if cmd != 1 else 2)
        self.request.sendall(bytes([5, code, 0, 1]) + bytes(6))
        if target:
            tunnel(self.request, target)


# ---------------------------------------------------------------- HTTP: transport, proxy, connector

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    timeout = 120                       # an idle kept-alive connection is closed

    def log_message(self, fmt, *args):
        log("http", self.command, self.path, *(str(a) for a in args[1:2]))

    def reply(self, code, body, ctype="text/plain", headers=()):
        body = body.encode() if isinstance(body, str) else body
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def query(self, url):
        return {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}


class ProxyHandler(Handler):
    def do_POST(self):
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if url.path != "/flap":
            return self.reply(404, "not found")
        hub, sid = self.server.hub, self.query(url).get("sid", "")
        with LOCK:
            s = hub.new_session(http=True) if not sid else hub.http.get(sid)
            if s is None:
                frames = None
            else:
                s.last = time.time()
                hub.feed(s, body)
                frames = b"".join(s.out)
                s.out.clear()
                if s.ended:
                    hub.http.pop(s.sid, None)
        if frames is None:
            return self.reply(404, "unknown session")
        self.reply(200, frames, "application/octet-stream", [("X-Sid", s.sid)])

    def do_GET(self):
        url = urlsplit(self.path)
        host, hub = (url.hostname or "").lower(), self.server.hub
        if host == "updates.example" and url.path == "/checkinstall1.php":
            with LOCK:
                text = hub.checkinstall(self.query(url))
            return self.reply(200, text)
        if host == "updates.example" and url.path == "/settings.bin":
            return self.reply(200, settings_bytes(hub.data_path), "application/octet-stream")
        if host == "service.example":
            return self.reply(200, "ok")
        self.reply(404, "not found")

    def do_CONNECT(self):
        host, _, port = self.path.rpartition(":")
        self.close_connection = True
        if host.lower() == "www.service.example":
            self.reply_established()
            self.connection.settimeout(60)
            try:
                with self.server.tls.wrap_socket(self.connection, server_side=True) as tls:
                    ConnectorHandler(tls, self.client_address, self.server)
            except OSError as e:            # ssl.SSLError included
                log("connector TLS:", e)
            return
        target = open_local(host, int(port)) if port.isdigit() else None
        if target is None:        # Proxy-Authorization, if any, is accepted as it is
            return self.reply(403, "only this machine can be reached")
        self.reply_established()
        tunnel(self.connection, target, self.rfile.read1)

    def reply_established(self):
        self.wfile.write(b"HTTP/1.1 200 Connection established\r\n\r\n")
        self.wfile.flush()


class ConnectorHandler(Handler):
    """Requests inside the TLS tunnel to www.service.example."""

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != "/connector.php":
            return self.reply(404, "not found")
        with LOCK:
            text = self.server.hub.connector_op(self.query(url))
        self.reply(200, text)


# ---------------------------------------------------------------- start

def make_tls(certdir):
    """Makes the www.service.example certificate (and a Java trust store) once, in certdir."""
    os.makedirs(certdir, exist_ok=True)
    cert, key = os.path.join(certdir, "cert.pem"), os.path.join(certdir, "key.pem")
    if not (os.path.exists(cert) and os.path.exists(key)):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365",
                        "-subj", "/CN=www.service.example",
                        "-addext", "subjectAltName=DNS:www.service.example",
                        "-keyout", key, "-out", cert], check=True, capture_output=True)
    store = os.path.join(certdir, "truststore.p12")
    if not os.path.exists(store):
        if shutil.which("keytool"):
            subprocess.run(["keytool", "-importcert", "-noprompt", "-storetype", "PKCS12",
                            "-storepass", "changeit", "-alias", "standin", "-file", cert,
                            "-keystore", store], check=True, capture_output=True)
        else:
            log("keytool not found: no", store)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    return context


class TCPServer(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


class HTTPServer(ThreadingHTTPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    p = argparse.ArgumentParser(description="Stand-in messenger server (local testing only).")
    p.add_argument("--flap", type=int, default=5190)
    p.add_argument("--http", type=int, default=8080)
    p.add_argument("--socks", type=int, default=1080)
    p.add_argument("--data", default=os.path.join(HERE, "accounts.json"))
    p.add_argument("--certdir", default=os.path.join(HERE, ".cert"))
    args = p.parse_args()

    hub = Hub(args.data)
    tls = make_tls(args.certdir)
    servers = [TCPServer(("127.0.0.1", args.flap), FlapHandler),
               HTTPServer(("127.0.0.1", args.http), ProxyHandler),
               TCPServer(("127.0.0.1", args.socks), SocksHandler)]
    for server in servers:
        server.hub, server.tls = hub, tls
        threading.Thread(target=server.serve_forever, daemon=True).start()

    def reaper():
        while True:
            time.sleep(5)
            with LOCK:
                hub.reap()
    threading.Thread(target=reaper, daemon=True).start()
    print("stand-in ready", flush=True)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
