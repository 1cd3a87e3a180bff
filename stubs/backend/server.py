#!/usr/bin/env python3
"""Stand-in for the taxi drivers' backend server, which can't be had here.

    python3 server.py PORT DATA.json

Serves on 127.0.0.1:PORT, from the drivers, trips, recharges and places of DATA.json (example.json
beside this file shows the shape), what the app asks of its server:
  POST /v2/api/driver/<action> and /v2/api/traveler/placesearch, JSON in and out;
  GET  /maps/api/directions/json?origin=LAT,LNG&destination=LAT,LNG, the straight-line route;
  GET  /pictures/NAME, the drivers' pictures, from this folder.
A sign-in issues a session token; any other call that does not carry it is answered 401.
"""
import json
import math
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

HERE = Path(__file__).resolve().parent
CITY_SPEED = 30 / 3.6  # m/s, for the duration of a route
AVAILABLE, UNAVAILABLE, BUSY = 111, 222, 333
TRIP_FIELDS = ('tripId', 'pickup', 'destination', 'passengers', 'price', 'reservation', 'privateCar', 'prepaid')


def meters(lat1, lng1, lat2, lng2):
    """Great-circle distance."""
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(a))


def amount(value):
    return ('%d' % value) if value == int(value) else ('%.2f' % value)


class Unauthorized(Exception):
    pass


class Backend:
    def __init__(self, data):
        self.min_version = data.get('minVersion', 0)
        self.drivers = {d['id']: d for d in data['drivers']}
        self.trips = {t['tripId']: t for t in data.get('trips', [])}
        self.places = data.get('places', [])
        self.sessions = {}
        self.lock = threading.Lock()
        for driver in self.drivers.values():
            driver.setdefault('status', AVAILABLE)
            driver.setdefault('refused', [])
            driver.setdefault('history', [])
            driver.setdefault('recharges', [])

    # --- answers -------------------------------------------------------------------------------

    def user(self, driver, version, host):
        picture = driver.get('picture')
        return {'id': driver['id'], 'sessiontoken': self.sessions.get(driver['id'], ''), 'tel': driver['tel'],
                'firstName': driver['firstName'], 'lastName': driver['lastName'],
                'arabicfn': driver['arabicfn'], 'arabicln': driver['arabicln'],
                'blocked': driver.get('blocked', False), 'tokens': amount(driver['tokens']),
                'carBrand': driver['carBrand'], 'carModel': driver['carModel'], 'taxiNumber': driver['taxiNumber'],
                'carPlate': driver['carPlate'], 'pictureUrl': 'http://%s/pictures/%s' % (host, picture) if picture else '',
                'upgradeNeeded': version < self.min_version}

    @staticmethod
    def trip(trip, forced=False):
        answer = {'trip': {k: trip[k] for k in TRIP_FIELDS if k in trip}}
        if forced:
            answer['trip']['traveler'] = trip['traveler']
            answer['forced'] = True
        return answer

    def sign_in(self, driver, body, host):
        if driver is None:
            return {'id': -1}
        if not driver.get('blocked'):
            self.sessions[driver['id']] = secrets.token_hex(16)
            driver['regId'] = body.get('regId')
        return self.user(driver, body.get('version', 0), host)

    def assigned(self, driver):
        """A trip the data gives this driver, handed over once, as forced."""
        for trip in self.trips.values():
            if trip.get('driver') == driver['id'] and trip.get('status', 'open') == 'open':
                trip['status'], trip['takenBy'] = 'accepted', driver['id']
                return self.trip(trip, forced=True)
        return None

    # --- actions -------------------------------------------------------------------------------

    def handle(self, action, body, host):
        if action == 'driver/login':
            found = [d for d in self.drivers.values()
                     if d['login'] == body.get('login') and d['password'] == body.get('password')]
            return self.sign_in(found[0] if found else None, body, host)
        if action == 'driver/loginMAC':
            found = [d for d in self.drivers.values() if body.get('regId') and d.get('regId') == body.get('regId')]
            return self.sign_in(found[0] if found else None, body, host)

        driver = self.drivers.get(body.get('id'))
        if driver is None or not self.sessions.get(driver['id']) or \
                self.sessions[driver['id']] != body.get('sessionToken'):
            raise Unauthorized()

        status = {'driver/available': AVAILABLE, 'driver/unavailable': UNAVAILABLE, 'driver/busy': BUSY}
        if action in status:
            driver['status'] = status[action]
            return {'ok': True}
        if action in ('driver/availableTrips', 'driver/locationUpdate', 'driver/roadPickup'):
            driver['lat'], driver['lng'] = body.get('lat', 0), body.get('lng', 0)
        if action == 'driver/availableTrips':
            forced = self.assigned(driver)
            if forced or driver['status'] != AVAILABLE:
                return forced or {}
            open_trips = [t for t in self.trips.values() if t.get('status', 'open') == 'open'
                          and t.get('driver') is None and t['tripId'] not in driver['refused']]
            if not open_trips:
                return {}
            nearest = min(open_trips, key=lambda t: meters(driver['lat'], driver['lng'],
                                                           t['pickup']['lat'], t['pickup']['lng']))
            return self.trip(nearest)
        if action == 'driver/locationUpdate':
            return self.assigned(driver) or {}
        if action == 'driver/acceptTrip':
            trip = self.trips.get(body.get('tripId'))
            if trip is None or trip.get('status', 'open') == 'cancelled':
                return {'ok': False, 'taken': False, 'expired': False}
            if trip.get('takenBy', driver['id']) != driver['id']:
                return {'ok': False, 'taken': True, 'expired': False}
            if trip.get('expires') and trip['expires'] < time.time():
                return {'ok': False, 'taken': False, 'expired': True}
            trip['status'], trip['takenBy'] = 'accepted', driver['id']
            traveler = trip['traveler']
            return {'ok': True, 'firstName': traveler['firstName'], 'lady': traveler['lady'], 'phone': traveler['phone']}
        if action == 'driver/refuseTrip':
            driver['refused'].append(body.get('tripId'))
            return {'ok': True}
        if action == 'driver/delayTrip':
            driver['status'] = BUSY
            return {'ok': True}
        if action == 'driver/roadPickup':
            trip_id = max(self.trips, default=0) + 1
            point = {'title': '', 'address': '', 'lat': driver['lat'], 'lng': driver['lng']}
            self.trips[trip_id] = trip = {
                'tripId': trip_id, 'pickup': point, 'destination': dict(point, lat=0, lng=0), 'passengers': 1,
                'price': {'total': 0, 'driver': 0, 'itaxi': 0}, 'status': 'in_car', 'takenBy': driver['id'],
                'traveler': {'firstName': '', 'phone': '', 'lady': False}}
            return self.trip(trip, forced=True)
        ride = {'driver/travelerInCar': 'in_car', 'driver/travelerNoShow': 'no_show', 'driver/tripFinished': 'finished'}
        if action in ride:
            trip = self.trips.get(body.get('tripId'))
            if trip is None or trip.get('takenBy') != driver['id']:
                return {'ok': False}
            trip['status'] = ride[action]
            if action == 'driver/tripFinished':
                shown = self.trip(trip)['trip']
                shown['price'] = dict(trip['price'], total=body.get('price', 0))
                driver['history'].insert(0, {'trip': shown, 'completed': True,
                                             'date': time.strftime('%Y-%m-%d'), 'time': time.strftime('%H:%M')})
                driver['tokens'] -= trip['price']['itaxi']
            return {'ok': True}
        if action == 'driver/myTrips':
            skip = body.get('skip', 0)
            return {'trips': driver['history'][skip:skip + 10]}
        if action == 'driver/myRefills':
            skip = body.get('skip', 0)
            return {'recharges': driver['recharges'][skip:skip + 10]}
        if action == 'driver/profile':
            return {'mark': str(driver['mark'])}
        if action == 'driver/tokens':
            return {'tokens': amount(driver['tokens'])}
        if action == 'traveler/placesearch':
            text = body.get('input', '').strip().lower()
            found = [p for p in self.places if text in p['name'].lower()]
            found.sort(key=lambda p: meters(body.get('lat', 0), body.get('lng', 0), p['lat'], p['lng']))
            return {'places': found}
        return None

    @staticmethod
    def directions(origin, destination):
        (lat1, lng1), (lat2, lng2) = origin, destination
        length = meters(lat1, lng1, lat2, lng2)
        minutes = max(1, round(length / CITY_SPEED / 60))
        return {'status': 'OK', 'routes': [{'legs': [{
            'distance': {'text': '%.1f km' % (length / 1000), 'value': round(length)},
            'duration': {'text': '%d min%s' % (minutes, '' if minutes == 1 else 's'), 'value': round(length / CITY_SPEED)},
            'steps': [{'start_location': {'lat': lat1, 'lng': lng1}, 'end_location': {'lat': lat2, 'lng': lng2}}]}]}]}


class Handler(BaseHTTPRequestHandler):
    backend = None

    def answer(self, code, body, kind='application/json; charset=UTF-8'):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        path = urlparse(self.path).path
        body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        if not path.startswith('/v2/api/'):
            return self.answer(404, {'error': 'unknown path'})
        try:
            with self.backend.lock:
                result = self.backend.handle(path[len('/v2/api/'):], body, self.headers.get('Host', ''))
        except Unauthorized:
            return self.answer(401, {'error': 'session'})
        if result is None:
            return self.answer(404, {'error': 'unknown action'})
        self.answer(200, result)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == '/maps/api/directions/json':
            query = parse_qs(url.query)
            try:
                points = [tuple(float(v) for v in query[k][0].split(',')) for k in ('origin', 'destination')]
            except (KeyError, ValueError):
                return self.answer(200, {'status': 'INVALID_REQUEST', 'routes': []})
            return self.answer(200, Backend.directions(*points))
        if url.path.startswith('/pictures/'):
            picture = HERE / Path(url.path).name
            if picture.suffix == '.png' and picture.is_file():
                return self.answer(200, picture.read_bytes(), 'image/png')
        self.answer(404, {'error': 'unknown path'})


def main():
    port, data = int(sys.argv[1]), json.loads(Path(sys.argv[2]).read_text(encoding='utf-8'))
    Handler.backend = Backend(data)
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('backend stand-in on http://127.0.0.1:%d' % port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
