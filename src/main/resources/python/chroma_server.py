#!/usr/bin/env python3
"""Local vector store for the Zaldaren plug-in.

Started by PythonVectorDB as:

    <python> chroma_server.py <dataFolder>/chromadb

It keeps ChromaDB collections on disk under the given folder and computes the
embeddings locally with sentence-transformers, so no embedding API is needed.

Protocol: one JSON object per line on stdin, one JSON reply per line on stdout,
in the same order. Every reply has a boolean "success"; a failed one also has
"error". Nothing else is ever written to stdout (logs go to stderr), and
nothing is written before the first request.

    {"action": "ping"}
        -> {"success": true, "message": "pong"}
    {"action": "add", "collection": c, "documents": [..], "ids": [..], "metadatas": [..]}
        -> {"success": true, "added": n, "count": total}
    {"action": "search", "collection": c, "query": q, "n_results": k}
        -> {"success": true, "results": [{"id", "document", "distance", "metadata"}, ..]}
           (nearest first; distance is the cosine distance, 1 - cosine similarity)
    {"action": "delete", "collection": c, "ids": [..]}
        -> {"success": true, "deleted": n, "count": total}
    {"action": "info", "collection": c}
        -> {"success": true, "collection": c, "count": n}
    {"action": "clear", "collection": c}
        -> {"success": true, "count": 0}

Blank lines are ignored. A line that is not a JSON object, or names an unknown
action, gets {"success": false, "error": ...}. The process ends at end of input.
"""

import json
import logging
import math
import os
import signal
import sys

# Keep anything that libraries print away from the reply channel: replies go to a
# private copy of the original stdout, and file descriptor 1 (used by print() and
# by native code) is pointed at stderr from here on.
_reply_out = os.fdopen(os.dup(1), "w", encoding="utf-8", newline="\n")
os.dup2(2, 1)
sys.stdout = sys.stderr

try:
    sys.stdin.reconfigure(encoding="utf-8", errors="replace")
except (AttributeError, ValueError):
    pass

os.environ.setdefault("ANONYMIZED_TELEMETRY", "False")
os.environ.setdefault("TOKENIZERS_PARALLELISM", "false")

logging.basicConfig(
    stream=sys.stderr,
    level=logging.INFO,
    format="%(asctime)s %(levelname)s %(name)s: %(message)s",
)
# sentence-transformers shows a progress bar per encode() when its logger is at INFO.
logging.getLogger("sentence_transformers").setLevel(logging.WARNING)
log = logging.getLogger("chroma_server")

MODEL_NAME = "all-MiniLM-L6-v2"
COLLECTION_METADATA = {"hnsw:space": "cosine"}
# ChromaDB limits how many records one add() may carry; large uploads are split.
ADD_BATCH_SIZE = 500
INT64_MIN, INT64_MAX = -(2 ** 63), 2 ** 63 - 1


class RequestError(Exception):
    """A request that cannot be served as sent (reported without a traceback)."""


class Server:
    def __init__(self, folder):
        self.folder = folder
        self.client = None
        self.client_error = None
        self.model = None
        self.model_error = None

    # ---- start-up ---------------------------------------------------------

    def open_client(self):
        try:
            import chromadb

            os.makedirs(self.folder, exist_ok=True)
            self.client = chromadb.PersistentClient(path=self.folder)
            log.info("ChromaDB opened at %s", self.folder)
        except Exception as e:  # reported on every request until fixed
            self.client_error = "%s: %s" % (type(e).__name__, e)
            log.exception("Could not open ChromaDB at %s", self.folder)

    def load_model(self):
        """Loads the embedding model; on failure the next request that needs it retries."""
        if self.model is not None:
            return self.model
        try:
            from sentence_transformers import SentenceTransformer

            log.info("Loading embedding model %s ...", MODEL_NAME)
            self.model = SentenceTransformer(MODEL_NAME)
            self.model_error = None
            log.info("Embedding model ready")
        except Exception as e:
            self.model_error = "%s: %s" % (type(e).__name__, e)
            log.exception("Could not load embedding model %s", MODEL_NAME)
            raise RequestError("embedding model unavailable: " + self.model_error)
        return self.model

    # ---- helpers ----------------------------------------------------------

    def require_client(self):
        if self.client is None:
            raise RequestError("ChromaDB is not available: %s" % self.client_error)
        return self.client

    def collection(self, request):
        name = request.get("collection")
        if not isinstance(name, str) or not name:
            raise RequestError("'collection' must be a non-empty string")
        return self.require_client().get_or_create_collection(
            name, metadata=dict(COLLECTION_METADATA)
        )

    def embed(self, texts):
        vectors = self.load_model().encode(texts)
        # The real model returns a numpy array; make plain lists of floats either way.
        vectors = getattr(vectors, "tolist", lambda: vectors)()
        return [[float(x) for x in getattr(v, "tolist", lambda: v)()] for v in vectors]

    # ---- actions ----------------------------------------------------------

    def do_ping(self, request):
        self.require_client()
        return {"success": True, "message": "pong"}

    def do_add(self, request):
        documents = request.get("documents")
        ids = request.get("ids")
        metadatas = request.get("metadatas")
        if not isinstance(documents, list) or not isinstance(ids, list):
            raise RequestError("'documents' and 'ids' must be lists")
        if len(documents) != len(ids):
            raise RequestError(
                "'documents' has %d entries but 'ids' has %d" % (len(documents), len(ids))
            )
        if metadatas is None:
            metadatas = [None] * len(ids)
        if not isinstance(metadatas, list) or len(metadatas) != len(ids):
            raise RequestError("'metadatas' must be a list as long as 'ids'")

        ids = [str_id(i) for i in ids]
        documents = [as_text(d) for d in documents]
        metadatas = [clean_metadata(m) for m in metadatas]

        coll = self.collection(request)
        if not ids:
            return {"success": True, "added": 0, "count": coll.count()}
        if len(set(ids)) != len(ids):
            raise RequestError("'ids' contains duplicates")

        for start in range(0, len(ids), ADD_BATCH_SIZE):
            b_ids = ids[start:start + ADD_BATCH_SIZE]
            b_docs = documents[start:start + ADD_BATCH_SIZE]
            b_meta = metadatas[start:start + ADD_BATCH_SIZE]
            b_emb = self.embed(b_docs)
            # ChromaDB rejects an empty metadata dict, so records without metadata
            # are added in a call of their own without the metadatas argument.
            with_meta = [i for i, m in enumerate(b_meta) if m]
            without = [i for i, m in enumerate(b_meta) if not m]
            if with_meta:
                coll.add(
                    ids=[b_ids[i] for i in with_meta],
                    documents=[b_docs[i] for i in with_meta],
                    metadatas=[b_meta[i] for i in with_meta],
                    embeddings=[b_emb[i] for i in with_meta],
                )
            if without:
                coll.add(
                    ids=[b_ids[i] for i in without],
                    documents=[b_docs[i] for i in without],
                    embeddings=[b_emb[i] for i in without],
                )
        return {"success": True, "added": len(ids), "count": coll.count()}

    def do_search(self, request):
        query = request.get("query")
        if not isinstance(query, str):
            raise RequestError("'query' must be a string")
        n_results = request.get("n_results", 5)
        if isinstance(n_results, bool) or not isinstance(n_results, (int, float)):
            raise RequestError("'n_results' must be a number")
        n_results = int(n_results)

        coll = self.collection(request)
        count = coll.count()
        # Some ChromaDB versions fail when asked for more results than they hold.
        n = min(n_results, count)
        if n <= 0:
            return {"success": True, "results": []}

        found = coll.query(query_embeddings=self.embed([query]), n_results=n)
        ids = first_row(found.get("ids"))
        documents = first_row(found.get("documents"))
        distances = first_row(found.get("distances"))
        metadatas = first_row(found.get("metadatas"))

        results = []
        for i, doc_id in enumerate(ids):
            distance = float(distances[i]) if i < len(distances) else 1.0
            if not math.isfinite(distance):
                distance = 1.0
            document = documents[i] if i < len(documents) else None
            metadata = metadatas[i] if i < len(metadatas) else None
            results.append({
                "id": str(doc_id),
                "document": document if isinstance(document, str) else "",
                "distance": distance,
                "metadata": json_safe_metadata(metadata),
            })
        return {"success": True, "results": results}

    def do_delete(self, request):
        ids = request.get("ids")
        if not isinstance(ids, list):
            raise RequestError("'ids' must be a list")
        coll = self.collection(request)
        before = coll.count()
        # Never call delete(ids=[]): some ChromaDB versions then delete everything.
        if ids:
            coll.delete(ids=[str_id(i) for i in ids])
        after = coll.count()
        return {"success": True, "deleted": before - after, "count": after}

    def do_info(self, request):
        coll = self.collection(request)
        return {"success": True, "collection": request["collection"], "count": coll.count()}

    def do_clear(self, request):
        name = request.get("collection")
        if not isinstance(name, str) or not name:
            raise RequestError("'collection' must be a non-empty string")
        client = self.require_client()
        try:
            client.delete_collection(name)
        except Exception as e:  # a collection that does not exist yet is already clear
            log.info("delete_collection(%s): %s", name, e)
        coll = client.get_or_create_collection(name, metadata=dict(COLLECTION_METADATA))
        return {"success": True, "count": coll.count()}

    ACTIONS = {
        "ping": do_ping,
        "add": do_add,
        "search": do_search,
        "delete": do_delete,
        "info": do_info,
        "clear": do_clear,
    }

    def handle_line(self, line):
        try:
            request = json.loads(line)
        except ValueError as e:
            return failure("Invalid JSON: %s" % e)
        if not isinstance(request, dict):
            return failure("Request must be a JSON object")
        action = request.get("action")
        handler = self.ACTIONS.get(action) if isinstance(action, str) else None
        if handler is None:
            return failure("Unknown action: %r" % (action,))
        try:
            return handler(self, request)
        except RequestError as e:
            return failure(str(e))
        except Exception as e:
            log.exception("Action %s failed", action)
            return failure("%s: %s" % (type(e).__name__, e))


# ---- value helpers -----------------------------------------------------------

def failure(message):
    return {"success": False, "error": message}


def str_id(value):
    if value is None:
        raise RequestError("ids must not be null")
    return value if isinstance(value, str) else json.dumps(value)


def as_text(value):
    if value is None:
        return ""
    return value if isinstance(value, str) else str(value)


def clean_metadata(metadata):
    """Keeps only what ChromaDB accepts: str keys, str/int/float/bool values, no None."""
    if not isinstance(metadata, dict):
        return {}
    out = {}
    for key, value in metadata.items():
        if value is None:
            continue
        key = str(key)
        if isinstance(value, bool) or isinstance(value, str):
            out[key] = value
        elif isinstance(value, int):
            out[key] = value if INT64_MIN <= value <= INT64_MAX else str(value)
        elif isinstance(value, float):
            out[key] = value if math.isfinite(value) else str(value)
        elif isinstance(value, (list, dict)):
            out[key] = json.dumps(value, ensure_ascii=False)
        else:
            out[key] = str(value)
    return out


def json_safe_metadata(metadata):
    if not isinstance(metadata, dict):
        return {}
    out = {}
    for key, value in metadata.items():
        if isinstance(value, float) and not math.isfinite(value):
            value = str(value)
        out[str(key)] = value
    return out


def first_row(rows):
    """query() answers lists of lists (one list per query embedding)."""
    if not rows:
        return []
    row = rows[0]
    return list(row) if row is not None else []


def send(reply):
    try:
        text = json.dumps(reply, ensure_ascii=True, allow_nan=False)
    except (TypeError, ValueError) as e:
        text = json.dumps(failure("Could not encode reply: %s" % e))
    _reply_out.write(text + "\n")
    _reply_out.flush()


def main(argv):
    if len(argv) != 2:
        sys.stderr.write("usage: chroma_server.py <database folder>\n")
        return 2

    def on_term(signum, frame):
        raise SystemExit(0)

    signal.signal(signal.SIGTERM, on_term)

    server = Server(os.path.abspath(argv[1]))
    server.open_client()
    if server.client is not None:
        try:
            server.load_model()  # early, so the first upload is not slowed by it
        except RequestError:
            pass  # logged; retried on the first request that needs it

    log.info("Ready, reading requests on stdin")
    while True:
        line = sys.stdin.readline()
        if not line:
            break
        if not line.strip():
            continue
        send(server.handle_line(line))
    log.info("End of input, exiting")
    return 0


if __name__ == "__main__":
    try:
        sys.exit(main(sys.argv))
    except KeyboardInterrupt:
        sys.exit(0)
