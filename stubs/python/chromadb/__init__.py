# Stand-in for the real chromadb package, used for this project's runs and tests (PyPI is not reachable here).
"""Only what chroma_server.py calls:

    client = PersistentClient(path=folder)
    coll = client.get_or_create_collection(name, metadata={"hnsw:space": "cosine"})
    coll.add(ids=, documents=, metadatas=, embeddings=)
    coll.query(query_embeddings=, n_results=)  -> {"ids": [[..]], "documents": [[..]],
                                                   "metadatas": [[..]], "distances": [[..]], ...}
    coll.delete(ids=), coll.count()
    client.delete_collection(name)

Each collection is kept on disk as <folder>/<name>.json (rewritten atomically after
every change), so it survives a restart. Search is exact (no index): distances are
cosine distances (1 - cosine similarity, the "hnsw:space" the script asks for), results
sorted ascending.
"""

import json
import math
import os
import sys


def _distance(a, b):
    na = math.sqrt(sum(x * x for x in a))
    nb = math.sqrt(sum(x * x for x in b))
    if na == 0 or nb == 0:
        return 1.0
    return 1.0 - sum(x * y for x, y in zip(a, b)) / (na * nb)


class Collection:
    def __init__(self, client, name, metadata, records=None):
        self._client = client
        self.name = name
        self.metadata = metadata
        self._records = records if records is not None else []  # dicts: id, document, metadata, embedding

    def count(self):
        return len(self._records)

    def add(self, ids, embeddings, documents, metadatas=None):
        if metadatas is None:
            metadatas = [None] * len(ids)
        existing = {r["id"] for r in self._records}
        for i, v, m, d in zip(ids, embeddings, metadatas, documents):
            if i in existing:
                sys.stderr.write("chromadb stand-in: Add of existing embedding ID: %s (ignored)\n" % i)
                continue
            self._records.append({"id": i, "document": d, "metadata": dict(m) if m else None, "embedding": v})
        self._client._save(self)

    def query(self, query_embeddings, n_results=10):
        out = {"ids": [], "documents": [], "metadatas": [], "distances": [], "embeddings": None}
        for q in query_embeddings:
            scored = sorted(
                ((_distance(q, r["embedding"]), n, r) for n, r in enumerate(self._records)),
                key=lambda t: (t[0], t[1]),
            )[:n_results]
            out["ids"].append([r["id"] for _, _, r in scored])
            out["documents"].append([r["document"] for _, _, r in scored])
            out["metadatas"].append([dict(r["metadata"]) if r["metadata"] else None for _, _, r in scored])
            out["distances"].append([d for d, _, _ in scored])
        return out

    def delete(self, ids):
        gone = set(ids)
        self._records = [r for r in self._records if r["id"] not in gone]
        self._client._save(self)


class PersistentClient:
    def __init__(self, path="./chroma"):
        self.path = os.path.abspath(str(path))
        os.makedirs(self.path, exist_ok=True)
        self._collections = {}

    def _file(self, name):
        return os.path.join(self.path, name + ".json")

    def _save(self, collection):
        data = {"name": collection.name, "metadata": collection.metadata, "records": collection._records}
        target = self._file(collection.name)
        tmp = target + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(data, f)
        os.replace(tmp, target)

    def _load(self, name):
        if name in self._collections:
            return self._collections[name]
        path = self._file(name)
        if not os.path.exists(path):
            return None
        with open(path, encoding="utf-8") as f:
            data = json.load(f)
        coll = Collection(self, name, data.get("metadata"), data.get("records", []))
        self._collections[name] = coll
        return coll

    def get_or_create_collection(self, name, metadata=None):
        coll = self._load(name)
        if coll is None:
            coll = Collection(self, name, dict(metadata) if metadata else None)
            self._collections[name] = coll
            self._save(coll)
        return coll

    def delete_collection(self, name):
        if self._load(name) is None:
            raise ValueError("Collection %s does not exist." % name)
        del self._collections[name]
        os.remove(self._file(name))
