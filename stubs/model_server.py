#!/usr/bin/env python3
"""A stand-in for an OpenAI-compatible chat-completions server, for trying the example here.

It is not a model: started with a port and a JSON file of turns, it answers each request to
/v1/chat/completions with the next turn, in order, and prints to standard error the tool results
each request carried. A turn is {"text": "..."} or {"calls": [{"name": ..., "arguments": {...}}]}.
When the turns run out it answers an error.

    python3 stubs/model_server.py 8765 stubs/direct-turns.json
"""
import json
import sys
import time
from http.server import BaseHTTPRequestHandler, HTTPServer


def reply(turn, number, model):
    """The chat completion that speaks this turn."""
    calls = [
        {"id": f"call-{number}-{i}", "type": "function",
         "function": {"name": call["name"], "arguments": json.dumps(call.get("arguments", {}))}}
        for i, call in enumerate(turn.get("calls", []))
    ]
    message = {"role": "assistant", "content": turn.get("text")}
    if calls:
        message["tool_calls"] = calls
    return {
        "id": f"stub-{number}", "object": "chat.completion", "created": int(time.time()), "model": model,
        "choices": [{"index": 0, "message": message, "finish_reason": "tool_calls" if calls else "stop"}],
        "usage": {"prompt_tokens": 0, "completion_tokens": 0, "total_tokens": 0},
    }


class Handler(BaseHTTPRequestHandler):
    turns = []
    served = 0

    def do_POST(self):
        if not self.path.rstrip("/").endswith("/chat/completions"):
            return self.answer(404, {"error": {"message": f"no such path {self.path}"}})
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        # The tool results this request sends back: the tool messages after the last assistant turn.
        sent = []
        for message in reversed(request.get("messages", [])):
            if message.get("role") != "tool":
                break
            sent.insert(0, message)
        for message in sent:
            print(f"--- tool result {message.get('tool_call_id')}:\n{message.get('content')}", file=sys.stderr)
        if Handler.served >= len(Handler.turns):
            return self.answer(500, {"error": {"message": "the stand-in has no turns left"}})
        Handler.served += 1
        self.answer(200, reply(Handler.turns[Handler.served - 1], Handler.served, request.get("model", "stub")))

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port, turns = int(sys.argv[1]), sys.argv[2]
    with open(turns) as file:
        Handler.turns = json.load(file)
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
