// Stand-in for Amazon SNS/SQS: runs the npm package fauxqs and serves it on localhost:4566.
// The AWS SDK for Java posts each SQS call (JSON protocol) to the queue URL's path, while fauxqs serves SQS
// only at "/": requests with Content-Type application/x-amz-json-1.0 are passed on with the path "/".
import http from "node:http";
import { startFauxqs } from "fauxqs";

const PORT = 4566;
const fauxqs = await startFauxqs({ port: 0, logger: false });

function forward(request, response) {
  const json = (request.headers["content-type"] || "").startsWith("application/x-amz-json-1.0");
  const upstream = http.request(
    { host: "127.0.0.1", port: fauxqs.port, method: request.method, path: json ? "/" : request.url, headers: request.headers },
    (answer) => {
      response.writeHead(answer.statusCode, answer.headers);
      answer.pipe(response);
    },
  );
  upstream.on("error", (error) => {
    response.writeHead(502);
    response.end(String(error));
  });
  request.pipe(upstream);
}

for (const host of ["127.0.0.1", "::1"]) {
  http.createServer(forward).listen(PORT, host);
}
console.log(`SNS/SQS stand-in (fauxqs ${fauxqs.port}) on localhost:${PORT}`);
