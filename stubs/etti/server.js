// Stand-in for the full ETTI gateway that the Hub bundles and Termux runs: a small Node server on
// 127.0.0.1:4096 that answers GET /health and serves the Hub-served PWA page at /. Not project code.
const http = require("http");

const page = `<!doctype html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
<title>ETTI</title></head>
<body><h1>ETTI</h1><p>Served by the local ETTI gateway on port 4096.</p></body></html>
`;

http.createServer((request, response) => {
  if (request.method === "GET" && request.url === "/health") {
    response.writeHead(200, { "Content-Type": "application/json" });
    response.end(JSON.stringify({ ok: true, pid: process.pid }) + "\n");
  } else if (request.method === "GET" && request.url === "/") {
    response.writeHead(200, { "Content-Type": "text/html; charset=utf-8" });
    response.end(page);
  } else {
    response.writeHead(404, { "Content-Type": "text/plain" });
    response.end("not found\n");
  }
}).listen(4096, "127.0.0.1");
