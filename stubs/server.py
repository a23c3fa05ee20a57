#!/usr/bin/env python3
# Stand-in for the remote host that serves the app's audio: serves this folder on
# http://localhost:8631/, so the track URLs of src/main/res/values/arrays.xml
# (http://localhost:8631/audio/trackN.wav) get the placeholder silent WAV files in audio/.
import functools
import http.server
import os

handler = functools.partial(http.server.SimpleHTTPRequestHandler,
                            directory=os.path.dirname(os.path.abspath(__file__)))
http.server.ThreadingHTTPServer(("127.0.0.1", 8631), handler).serve_forever()
