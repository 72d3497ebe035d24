// Stand-in for the keyserver that SignalBridgeModule talks to (the real one is not part of this project).
// Keeps each device's public keys in memory and hands out prekey bundles, one one-time prekey each.
// Run: node stubs/keyserver.js PORT KEYSTORE.p12 PASSPHRASE   (HTTPS on 127.0.0.1 with the keystore's key;
// the build makes target/keyserver.p12, and the tests trust it)
'use strict';
const fs = require('fs');
const https = require('https');

const peers = new Map(); // peerId -> { devices: Map<transportDeviceId, signalDeviceId>, keys: Map<signalDeviceId, keys> }

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function register(peerId, transportDeviceId, keys) {
  if (!peers.has(peerId)) peers.set(peerId, { devices: new Map(), keys: new Map() });
  const peer = peers.get(peerId);
  if (!peer.devices.has(transportDeviceId)) peer.devices.set(transportDeviceId, peer.devices.size + 1);
  const signalDeviceId = peer.devices.get(transportDeviceId);
  peer.keys.set(signalDeviceId, {
    registrationId: keys.registrationId,
    identityKey: keys.identityKey,
    signedPreKey: keys.signedPreKey,
    kyberPreKey: keys.kyberPreKey,
    preKeys: Array.isArray(keys.preKeys) ? keys.preKeys.slice() : [],
  });
  return signalDeviceId;
}

function bundle(peerId, signalDeviceId) {
  const peer = peers.get(peerId);
  const keys = peer && peer.keys.get(signalDeviceId);
  if (!keys) return null;
  const { preKeys, ...rest } = keys;
  return { ...rest, preKey: preKeys.shift() || null };
}

const server = https.createServer({ pfx: fs.readFileSync(process.argv[3]), passphrase: process.argv[4] }, (req, res) => {
  const parts = req.url.split('/').map(decodeURIComponent);
  if (req.method === 'POST' && parts[1] === 'keys' && parts[2] === 'register' && parts.length === 5) {
    let data = '';
    req.setEncoding('utf8');
    req.on('data', (chunk) => { data += chunk; });
    req.on('end', () => {
      let keys;
      try {
        keys = JSON.parse(data);
      } catch (e) {
        return send(res, 400, { error: 'invalid JSON' });
      }
      send(res, 200, { signalDeviceId: register(parts[3], parts[4], keys) });
    });
  } else if (req.method === 'GET' && parts[1] === 'keys' && parts[2] === 'bundle' && parts.length === 5) {
    const found = bundle(parts[3], Number(parts[4]));
    if (found) send(res, 200, found);
    else send(res, 404, { error: 'no keys' });
  } else {
    send(res, 404, { error: 'not found' });
  }
});

server.listen(Number(process.argv[2]), '127.0.0.1', () => {
  console.log(`keyserver listening on 127.0.0.1:${server.address().port}`);
});
