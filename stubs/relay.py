#!/usr/bin/env python3
"""Remote-help relay server stand-in. Takes the device's connection (AdbBounceService) on one port
and the counterpart's (a technician's adb) on the other, on 127.0.0.1, and copies bytes between them
until either side closes; then it waits for the next pair. Prints "ready" once listening.
Usage: relay.py DEVICE_PORT COUNTERPART_PORT"""
import socket
import sys
import threading


def listen(port):
    server = socket.socket()
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind(('127.0.0.1', port))
    server.listen(1)
    return server


def pipe(source, target):
    try:
        while True:
            data = source.recv(65536)
            if not data:
                break
            target.sendall(data)
    except OSError:
        pass
    for side in (source, target):
        try:
            side.shutdown(socket.SHUT_RDWR)
        except OSError:
            pass


def main():
    devices, counterparts = (listen(int(port)) for port in sys.argv[1:3])
    print('ready', flush=True)
    while True:
        device, _ = devices.accept()
        counterpart, _ = counterparts.accept()
        back = threading.Thread(target=pipe, args=(device, counterpart))
        back.start()
        pipe(counterpart, device)
        back.join()
        device.close()
        counterpart.close()


if __name__ == '__main__':
    main()
