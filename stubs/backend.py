#!/usr/bin/env python3
"""Stand-in for the driver app's web service and for Google's Directions service.

Written for local runs only; this is NOT the real server. It keeps its state in memory,
seeded from backend_seed.json beside this script, and forgets everything when it stops.

    python3 stubs/backend.py [port] [seed.json]     (port 8080 by default, bound to 127.0.0.1)

App paths take a form-encoded POST and answer HTTP 200 with
{"status": <int>, "message": "...", "data": ...}; the app reads "status".
GET /maps/api/directions/json?origin=lat,lng&destination=lat,lng answers a straight-line route
shaped like Google's JSON. Python 3 standard library only.
"""
import copy
import json
import math
import os
import sys
import threading
from collections import defaultdict
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

SPEED_KMH = 30          # the one driving speed behind every duration
ROUTE_POINTS = 10       # points on each straight-line route
EARTH_RADIUS_M = 6371000.0

# State, all guarded by LOCK. Orders keep only the fields the app sees; bookkeeping lives apart.
LOCK = threading.Lock()
DRIVERS = {}     # u_id -> driver (password included; never sent back)
COMPANIES = {}   # fleetCompanyId -> fleet company
ORDERS = []      # orders in seed order; getOrder serves the first one that fits
HOLDER = {}      # order_id -> u_id of the driver holding it (None or absent: free)
DECLINED = {}    # order_id -> set of u_ids that declined or moved it
DELIVERED = set()  # order_ids delivered (never served again)
PLACES = {}      # u_id -> (lat, lng) of the driver's last liveTracking fix


def load_seed(path):
    with open(path, encoding="utf-8") as f:
        seed = json.load(f)
    for d in seed["drivers"]:
        DRIVERS[d["u_id"]] = d
    for c in seed["fleet_companies"]:
        COMPANIES[c["fleetCompanyId"]] = c
    for o in seed["orders"]:
        o.setdefault("last_move_driver_details", [])
        o.setdefault("product_status", "0")
        o.setdefault("extended_minutes", 0)
        ORDERS.append(o)


# ---- geometry ---------------------------------------------------------------------------------
def haversine_m(a, b):
    (lat1, lng1), (lat2, lng2) = [(math.radians(p[0]), math.radians(p[1])) for p in (a, b)]
    h = (math.sin((lat2 - lat1) / 2) ** 2
         + math.cos(lat1) * math.cos(lat2) * math.sin((lng2 - lng1) / 2) ** 2)
    return 2 * EARTH_RADIUS_M * math.asin(min(1.0, math.sqrt(h)))


def drive_minutes(metres):
    """Whole minutes at SPEED_KMH, rounded up, at least 1 (so a zero leg reads "1 mins")."""
    return max(1, math.ceil(metres / 1000.0 / SPEED_KMH * 60 - 1e-9))


def minutes_text(m):
    """The forms the screens parse: "M mins" under an hour, else "H hours M mins"."""
    return "%d mins" % m if m < 60 else "%d hours %d mins" % (m // 60, m % 60)


def leg_text(a, b):
    return minutes_text(drive_minutes(haversine_m(a, b)))


def parse_point(lat, lng):
    """(lat, lng) as floats, or None when either is not a valid coordinate."""
    try:
        p = (float(lat), float(lng))
    except (TypeError, ValueError):
        return None
    return p if all(map(math.isfinite, p)) and abs(p[0]) <= 90 and abs(p[1]) <= 180 else None


def encode_polyline(points):
    """Encoded polyline algorithm format: E5 rounding, deltas, zig-zag, 5-bit chunks, +63."""
    out, prev = [], (0, 0)
    for lat, lng in points:
        cur = (int(math.floor(lat * 1e5 + 0.5)), int(math.floor(lng * 1e5 + 0.5)))
        for delta in (cur[0] - prev[0], cur[1] - prev[1]):
            v = delta << 1
            if delta < 0:
                v = ~v
            while v >= 0x20:
                out.append(chr((0x20 | (v & 0x1F)) + 63))
                v >>= 5
            out.append(chr(v + 63))
        prev = cur
    return "".join(out)


# ---- orders -----------------------------------------------------------------------------------
def find_order(order_id):
    return next((o for o in ORDERS if o["order_id"] == order_id), None)


def pickup_of(order):
    moves = order["last_move_driver_details"]
    if moves:
        return parse_point(moves[0]["new_pickUp_latitude"], moves[0]["new_pickUp_longitude"])
    return parse_point(order["pickUp_latitude"], order["pickUp_longitude"])


def order_view(order, driver_id):
    """A copy of the order with both durations worked out now for this driver."""
    view = copy.deepcopy(order)
    view["driver_to_pickup_duration"] = view["pickup_to_dropoff_duration"] = ""
    pickup = pickup_of(order)
    dropoff = parse_point(order["dropOff_latitude"], order["dropOff_longitude"])
    if pickup and dropoff:
        view["driver_to_pickup_duration"] = leg_text(PLACES.get(driver_id, pickup), pickup)
        view["pickup_to_dropoff_duration"] = leg_text(pickup, dropoff)
    return view


# ---- app paths: each takes the form fields and returns (status, message, data) ----------------
def public_driver(d):
    return {k: v for k, v in d.items() if k != "password"}


def login(f):
    d = next((d for d in DRIVERS.values()
              if f["mobile"] and d["mobile"] == f["mobile"] and d["password"] == f["password"]), None)
    return (200, "Login successful", public_driver(d)) if d else (401, "Wrong mobile or password", None)


def auto_login(f):
    d = DRIVERS.get(f["u_id"])
    return (200, "Welcome back", public_driver(d)) if d else (401, "Unknown user", None)


def get_order(f):
    me = f["driver_id"]
    if me not in DRIVERS:
        return 404, "Unknown driver", None
    for o in ORDERS:
        oid = o["order_id"]
        if (o.get("fleetCompanyId") == f["fleetCompanyId"] and HOLDER.get(oid) is None
                and oid not in DELIVERED and me not in DECLINED.get(oid, set())):
            return 200, "New order", order_view(o, me)
    return 404, "No order", None


def accept_or_decline(f):
    me, o = f["driver_id"], find_order(f["order_id"])
    if me not in DRIVERS or o is None:
        return 404, "Unknown driver or order", None
    oid, holder = o["order_id"], HOLDER.get(o["order_id"])
    if holder not in (None, me) or (oid in DELIVERED and holder != me):
        return 412, "Order already accepted by another driver", None
    if f["order_accept"] == "0":
        HOLDER[oid] = me
        return 200, "Order accepted", order_view(o, me)
    if f["order_accept"] != "1":
        return 400, "order_accept must be 0 or 1", None
    if f["is_move"] == "1":
        new_pickup = parse_point(f["new_pickUp_latitude"], f["new_pickUp_longitude"])
        dropoff = parse_point(o["dropOff_latitude"], o["dropOff_longitude"])
        if not (new_pickup and dropoff):
            return 400, "Bad new pick-up coordinates", None
        o["last_move_driver_details"].insert(0, {
            "new_pickUp_latitude": f["new_pickUp_latitude"],
            "new_pickUp_longitude": f["new_pickUp_longitude"],
            "new_pickUp_arear": f["new_pickUp_arear"],
            "new_driver_to_pickup_duration": leg_text(new_pickup, new_pickup),
            "new_pickup_to_dropoff_duration": leg_text(new_pickup, dropoff)})
    HOLDER[oid] = None
    DECLINED.setdefault(oid, set()).add(me)
    return 200, "Order moved" if f["is_move"] == "1" else "Order declined", None


def driver_status(f):
    d = DRIVERS.get(f["driver_id"])
    if d is None:
        return 404, "Unknown driver", None
    if f["status"] not in ("1", "2", "3"):
        return 400, "status must be 1, 2 or 3", None
    d["driverStatus"] = f["status"]
    return 200, "Status updated", public_driver(d)


def get_fleet(f):
    d, c = DRIVERS.get(f["driver_id"]), COMPANIES.get(f["fleetCompanyId"])
    if d is None or c is None or d["fleetCompanyId"] != c["fleetCompanyId"]:
        return 404, "Unknown driver or fleet", None
    return 200, "Fleet details", {"fleetCompanyDetails": [c], "driverDetails": [public_driver(d)]}


def update_product_status(f):
    o = find_order(f["order_id"])
    if o is None or not f["driver_id"] or HOLDER.get(o["order_id"]) != f["driver_id"]:
        return 403, "This driver does not hold the order", None
    if f["status"] not in ("1", "2"):
        return 400, "status must be 1 or 2", None
    o["product_status"] = f["status"]
    if f["status"] == "2":
        DELIVERED.add(o["order_id"])
    return 200, "Picked up" if f["status"] == "1" else "Delivered", None


def extend_time(f):
    o = find_order(f["order_id"])
    if o is None:
        return 404, "Unknown order", None
    try:
        minutes = int(f["extend_time"])
    except ValueError:
        return 400, "extend_time must be whole minutes", None
    o["extended_minutes"] += minutes
    return 200, "Time extended", {"order_id": o["order_id"], "extended_minutes": o["extended_minutes"]}


def live_tracking(f):
    place, o = parse_point(f["latitude"], f["longitude"]), find_order(f["order_id"])
    if f["driver_id"] not in DRIVERS or o is None:
        return 404, "Unknown driver or order", None
    if place is None:
        return 400, "Bad coordinates", None
    o.update(latitude=f["latitude"], longitude=f["longitude"], speed=f["speed"])
    PLACES[f["driver_id"]] = place
    return 200, "Location stored", None


ROUTES = {"Login": login, "AutoLogin": auto_login, "getOrder": get_order,
          "orderAcceptOrDecline": accept_or_decline, "DriverStatus": driver_status,
          "getFleet_url": get_fleet, "updateroductStatus": update_product_status,
          "ExtendTime_url": extend_time, "liveTracking": live_tracking}


# ---- directions -------------------------------------------------------------------------------
def directions(query):
    """One straight-line route from origin to destination, in the shape of Google's answer."""
    ends = [query.get(k, "").split(",") for k in ("origin", "destination")]
    a, b = [parse_point(*e) if len(e) == 2 else None for e in ends]
    if not (a and b):
        return {"status": "INVALID_REQUEST", "routes": []}
    metres = haversine_m(a, b)
    line = encode_polyline([(a[0] + (b[0] - a[0]) * i / (ROUTE_POINTS - 1),
                             a[1] + (b[1] - a[1]) * i / (ROUTE_POINTS - 1)) for i in range(ROUTE_POINTS)])
    leg = {"distance": {"value": int(round(metres))},
           "duration": {"value": int(round(metres / (SPEED_KMH / 3.6)))}}
    return {"status": "OK", "routes": [{"overview_polyline": {"points": line}, "legs": [leg]}]}


# ---- HTTP -------------------------------------------------------------------------------------
class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):  # the one line per request is printed in handle_any
        pass

    def handle_any(self):
        url = urlsplit(self.path)
        name, fields = url.path.strip("/"), {}
        try:
            length = int(self.headers.get("Content-Length") or 0)
            body = self.rfile.read(length).decode("utf-8", "replace") if length > 0 else ""
            for text in (url.query, body):  # body fields win over query fields
                fields.update({k: v[0] for k, v in parse_qs(text, keep_blank_values=True).items()})
            if name == "maps/api/directions/json":
                code, answer = 200, directions(fields)
                shown = answer["status"]
            elif name in ROUTES:
                with LOCK:  # serialised under the lock too, as data may be live state
                    status, message, data = ROUTES[name](defaultdict(str, fields))
                    answer = {"status": status, "message": message, "data": copy.deepcopy(data)}
                code, shown = 200, status
            else:
                code, answer, shown = 404, {"status": 404, "message": "Unknown path", "data": None}, 404
        except Exception as e:  # a stand-in should answer, not hang up
            code, answer, shown = 500, {"status": 500, "message": "Server error: %s" % e, "data": None}, 500
        print("%s %s %s -> %s" % (self.command, url.path, json.dumps(fields), shown), flush=True)
        raw = json.dumps(answer).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    do_GET = do_POST = handle_any


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    here = os.path.dirname(os.path.abspath(__file__))
    seed = sys.argv[2] if len(sys.argv) > 2 else os.path.join(here, "backend_seed.json")
    load_seed(seed)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("Stand-in backend on http://127.0.0.1:%d/ (seed %s, %d km/h)" % (port, seed, SPEED_KMH), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
