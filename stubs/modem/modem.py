#!/usr/bin/env python3
# Stand-in for the GSM modem that service.ModemThread drives with AT commands on a serial port.
# "python3 stubs/modem/modem.py COM200 [outbox]" makes with socat a pseudo terminal linked as COM200
# in the working directory and answers on it: AT, ATE, ATZ, ATH, AT+CMGF=0|1 -> OK; ATD<number>;
# rings a while, then NO ANSWER; ATD<number> (data call) -> CONNECT 9600 and returns what it is
# sent until "+++"; AT+CMGS in text or PDU mode -> "> ", the message up to Ctrl-Z is checked and
# written to the outbox file (default modem.outbox), one line each, then +CMGS: n and OK.
# A malformed number or PDU -> ERROR / +CMS ERROR: 304. No echo.
import os
import re
import sys
import time

NUMBER = re.compile(r'\+?\d{3,20}$')
RING = 3


def serve(outbox):
    pdu_mode = False
    sent = 0

    def put(s):
        os.write(1, ('\r\n' + s + '\r\n').encode())

    def read_until(stop):
        data = b''
        while True:
            c = os.read(0, 1)
            if not c or c == stop or c == b'\x1b':
                return data, c == stop
            data += c

    while True:
        line, ok = read_until(b'\r')
        if not ok:
            return
        cmd = line.decode('latin-1').strip().upper()
        if cmd in ('AT', 'ATE0', 'ATE1', 'ATZ', 'ATH', 'ATH0', 'AT+CMGF=0', 'AT+CMGF=1'):
            if cmd.startswith('AT+CMGF'):
                pdu_mode = cmd.endswith('0')
            put('OK')
        elif cmd.startswith('ATD') and cmd.endswith(';'):
            if NUMBER.match(cmd[3:-1]):
                time.sleep(RING)
                put('NO ANSWER')
            else:
                put('ERROR')
        elif cmd.startswith('ATD'):
            if not NUMBER.match(cmd[3:]):
                put('NO CARRIER')
                continue
            put('CONNECT 9600')
            tail = b''
            while not tail.endswith(b'+++'):
                c = os.read(0, 1)
                if not c:
                    return
                os.write(1, c)
                tail = (tail + c)[-3:]
            put('OK')
        elif cmd.startswith('AT+CMGS='):
            arg = cmd[8:]
            if (not pdu_mode and not re.match(r'"\+?\d{3,20}"$', arg)) or (pdu_mode and not arg.isdigit()):
                put('+CMS ERROR: 304')
                continue
            os.write(1, b'\r\n> ')
            body, ok = read_until(b'\x1a')
            if not ok:
                put('OK')
                continue
            body = body.decode('latin-1')
            if pdu_mode:
                good = re.match(r'([0-9A-Fa-f]{2})+$', body) is not None
                good = good and len(body) // 2 - 1 - int(body[:2], 16) == int(arg)
                entry = 'PDU ' + body
            else:
                good = True
                entry = 'SMS ' + arg.strip('"') + ' ' + body.replace('\n', ' ').replace('\r', ' ')
            if not good:
                put('+CMS ERROR: 304')
                continue
            with open(outbox, 'a') as f:
                f.write(entry + '\n')
            sent += 1
            put('+CMGS: %d' % sent)
            put('OK')
        else:
            put('ERROR')


if __name__ == '__main__':
    if len(sys.argv) > 2 and sys.argv[1] == '--serve':
        serve(sys.argv[2])
    elif len(sys.argv) > 1:
        outbox = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else 'modem.outbox')
        os.execvp('socat', ['socat', 'pty,raw,echo=0,link=' + sys.argv[1],
                            'EXEC:python3 ' + os.path.abspath(__file__) + ' --serve ' + outbox])
    else:
        print('usage: modem.py COMn [outbox]')
