"""Stand-in for the game's letter server (the game's servers are not rebuilt here).

python3 stubs/letter_server.py LETTERS.json [NEXT_PULL_SECONDS]

Listens on 127.0.0.1:9010 and answers POST /api/compensation/letter/letters with the letters of
LETTERS.json ({"PrivateLetters": [...], "PublicLetters": [...]}) whose CreatedTime is above the
request's LastReadTime, and NextPullTime (default 20).
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PATH = "/api/compensation/letter/letters"


class LetterHandler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != PATH:
            self.send_error(404)
            return
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        last_read = request.get("LastReadTime", 0)
        with open(self.server.letters_file, encoding="utf-8") as f:
            letters = json.load(f)
        answer = {kind: [letter for letter in letters.get(kind, []) if letter["CreatedTime"] > last_read]
                  for kind in ("PrivateLetters", "PublicLetters")}
        answer["NextPullTime"] = self.server.next_pull
        print("user %s, LastReadTime %s: %d letters" % (request.get("UserID"), last_read,
              len(answer["PrivateLetters"]) + len(answer["PublicLetters"])), flush=True)
        body = json.dumps(answer).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", 9010), LetterHandler)
    server.letters_file = sys.argv[1]
    server.next_pull = int(sys.argv[2]) if len(sys.argv) > 2 else 20
    print("letter server on 127.0.0.1:9010", flush=True)
    server.serve_forever()
